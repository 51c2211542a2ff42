/*
 * Stores expense entries and user-defined category labels in a local SQLite database, and answers
 * the queries the app needs: entries for one day, per-day and per-category totals, and full lists
 * for backup and restore. Amounts are whole paise. Each row also keeps a day key, worked out by
 * Fmt.dayKey from its timestamp when the row is written, and every day-based query filters or
 * groups on that key rather than on the timestamp. Custom labels live in their own table and are
 * listed after Labels.preset. Renaming or deleting a label rewrites the category of matching
 * entries inside one transaction.
 */
package com.zallevo.expensecounter

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Schema version 2: a database created at version 1 is migrated by onUpgrade, not recreated.
 */
class ExpenseDb(context: Context) :
    SQLiteOpenHelper(context, "expenses.db", null, 2) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE entries (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    amount_paise INTEGER NOT NULL,
    note TEXT NOT NULL DEFAULT '',
    created_at INTEGER NOT NULL,
    day TEXT NOT NULL,
    category TEXT NOT NULL DEFAULT ''
)"""
        )
        // This index backs the day = ? filter in entriesForDay and the grouping in dayTotals.
        db.execSQL("CREATE INDEX idx_entries_day ON entries(day)")
        db.execSQL(
            "CREATE TABLE labels (name TEXT PRIMARY KEY, sort_order INTEGER NOT NULL)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // A version-1 database lacks the category column and the labels table. The ALTER fills
        // existing rows with '' so they read as uncategorised, and IF NOT EXISTS keeps the table
        // creation harmless if the table is already there.
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE entries ADD COLUMN category TEXT NOT NULL DEFAULT ''")
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS labels (name TEXT PRIMARY KEY, sort_order INTEGER NOT NULL)"
            )
        }
    }

    /**
     * The column order must match the indexes read in Cursor.read: id is 0 and category is 5.
     */
    private val cols = "id, amount_paise, note, created_at, day, category"

    private fun Cursor.read(): Entry = Entry(
        id = getLong(0),
        amountPaise = getLong(1),
        note = getString(2),
        createdAt = getLong(3),
        day = getString(4),
        category = getString(5)
    )

    fun add(amountPaise: Long, note: String, now: Long, category: String = ""): Long {
        val cv = ContentValues().apply {
            put("amount_paise", amountPaise)
            put("note", note)
            put("created_at", now)
            put("day", Fmt.dayKey(now))
            put("category", category)
        }
        // insert returns the new row id, or -1 if the row could not be written.
        return writableDatabase.insert("entries", null, cv)
    }

    /**
     * Only amount, note and category change, while created_at and day keep their insert values, so
     * an edited entry stays on its original day. An id that matches nothing updates zero rows
     * without error.
     */
    fun update(id: Long, amountPaise: Long, note: String, category: String) {
        val cv = ContentValues().apply {
            put("amount_paise", amountPaise)
            put("note", note)
            put("category", category)
        }
        writableDatabase.update("entries", cv, "id = ?", arrayOf(id.toString()))
    }

    fun delete(id: Long) {
        writableDatabase.delete("entries", "id = ?", arrayOf(id.toString()))
    }

    fun entriesForDay(day: String): List<Entry> {
        val out = mutableListOf<Entry>()
        // Newest first; id DESC orders entries that share the same created_at.
        readableDatabase.rawQuery(
            "SELECT $cols FROM entries WHERE day = ? ORDER BY created_at DESC, id DESC",
            arrayOf(day)
        ).use { c -> while (c.moveToNext()) out.add(c.read()) }
        return out
    }

    fun all(): List<Entry> {
        val out = mutableListOf<Entry>()
        // Oldest first, with id breaking ties between equal timestamps.
        readableDatabase.rawQuery(
            "SELECT $cols FROM entries ORDER BY created_at ASC, id ASC", null
        ).use { c -> while (c.moveToNext()) out.add(c.read()) }
        return out
    }

    fun dayTotals(): List<DayTotal> {
        val out = mutableListOf<DayTotal>()
        // Day keys are yyyy-MM-dd, so sorting them as text sorts by date, newest day first.
        readableDatabase.rawQuery(
            "SELECT day, SUM(amount_paise), COUNT(*) FROM entries " +
                "GROUP BY day ORDER BY day DESC", null
        ).use { c ->
            while (c.moveToNext()) out.add(DayTotal(c.getString(0), c.getLong(1), c.getInt(2)))
        }
        return out
    }

    fun categoryTotals(prefix: String): List<CategoryTotal> {
        val out = mutableListOf<CategoryTotal>()
        // The prefix picks a period by the start of the day key: a yyyy-MM prefix gives one month
        // and an empty prefix matches every entry. Blank categories are reported as Others, and
        // because grouping uses that alias, they merge into one row with entries tagged with the
        // preset label Others.
        readableDatabase.rawQuery(
            "SELECT CASE WHEN category = '' THEN 'Others' ELSE category END AS c, " +
                "SUM(amount_paise), COUNT(*) FROM entries WHERE day LIKE ? " +
                "GROUP BY c ORDER BY SUM(amount_paise) DESC",
            arrayOf("$prefix%")
        ).use { c ->
            while (c.moveToNext()) out.add(CategoryTotal(c.getString(0), c.getLong(1), c.getInt(2)))
        }
        return out
    }

    fun count(): Int = readableDatabase.rawQuery(
        "SELECT COUNT(*) FROM entries", null
    ).use { if (it.moveToFirst()) it.getInt(0) else 0 }

    // ---- custom labels ----

    fun customLabels(): List<String> {
        // sort_order is the count of custom labels at the time each was added, so labels come back
        // in the order they were added, with name breaking ties.
        val out = mutableListOf<String>()
        readableDatabase.rawQuery(
            "SELECT name FROM labels ORDER BY sort_order, name", null
        ).use { c -> while (c.moveToNext()) out.add(c.getString(0)) }
        return out
    }

    /**
     * Presets come first, then custom labels.
     */
    fun allLabels(): List<String> = Labels.preset + customLabels()

    /**
     * The match ignores case, so "grocery" counts as taken by the preset "Grocery".
     */
    private fun nameTaken(name: String): Boolean =
        allLabels().any { it.equals(name, ignoreCase = true) }

    fun addLabel(raw: String): Boolean {
        val name = raw.trim()
        // Rejects a name that is blank or longer than 24 characters after trimming, or that any
        // preset or custom label already uses in any case.
        if (name.isEmpty() || name.length > 24 || nameTaken(name)) return false
        val cv = ContentValues().apply {
            put("name", name)
            put("sort_order", customLabels().size)
        }
        // Returns true only if the row was inserted; the primary key on name makes an exact
        // duplicate fail with -1.
        return writableDatabase.insert("labels", null, cv) != -1L
    }

    // Renames a label and re-tags every entry that used it, atomically.
    fun renameLabel(old: String, raw: String): Boolean {
        val name = raw.trim()
        if (name.isEmpty() || name.length > 24) return false
        // The taken check is skipped when the new name differs from old only in case, so a custom
        // label "tea" can become "Tea" even though "tea" is itself in the list.
        if (!name.equals(old, ignoreCase = true) && nameTaken(name)) return false
        val db = writableDatabase
        // Both updates commit together. If either throws, endTransaction runs without
        // setTransactionSuccessful and both are rolled back. Once validation passes the result is
        // true, whether or not any row matched old.
        db.beginTransaction()
        try {
            db.execSQL("UPDATE labels SET name = ? WHERE name = ?", arrayOf(name, old))
            db.execSQL("UPDATE entries SET category = ? WHERE category = ?", arrayOf(name, old))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        return true
    }

    // Removes a label; entries that used it get an empty category.
    fun deleteLabel(name: String) {
        val db = writableDatabase
        // The label delete and the clearing of matching entries commit or roll back together;
        // cleared entries then count under Others in categoryTotals.
        db.beginTransaction()
        try {
            db.execSQL("DELETE FROM labels WHERE name = ?", arrayOf(name))
            db.execSQL("UPDATE entries SET category = '' WHERE category = ?", arrayOf(name))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    fun importLabels(list: List<String>) {
        // Each name goes through addLabel's trimming and checks, so blank, over-long and duplicate
        // names, including repeats within the list, are skipped without notice.
        for (n in list) addLabel(n)
    }

    // ---- backup / restore ----

    // Merges entries, skipping anything that looks like an already-seen entry
    // (same timestamp + amount + note). Returns how many were added, so restoring
    // the same backup twice never doubles the data.
    fun importEntries(list: List<Entry>): Int {
        val db = writableDatabase
        var added = 0
        db.beginTransaction()
        try {
            for (e in list) {
                // Category and id play no part in the match, so an entry whose category changed
                // after the backup still counts as present. Rows inserted earlier in this loop are
                // visible to later checks in the same transaction, so repeats inside the list are
                // added once.
                val exists = db.rawQuery(
                    "SELECT 1 FROM entries WHERE created_at = ? AND amount_paise = ? AND note = ? LIMIT 1",
                    arrayOf(e.createdAt.toString(), e.amountPaise.toString(), e.note)
                ).use { it.moveToFirst() }
                if (!exists) {
                    val cv = ContentValues().apply {
                        put("amount_paise", e.amountPaise)
                        put("note", e.note)
                        put("created_at", e.createdAt)
                        // The day is recomputed from createdAt in the device's current time zone
                        // rather than taken from the backup entry, and SQLite assigns a new id.
                        put("day", Fmt.dayKey(e.createdAt))
                        put("category", e.category)
                    }
                    db.insert("entries", null, cv)
                    added++
                }
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        return added
    }
}
