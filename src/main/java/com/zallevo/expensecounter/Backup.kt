/*
 * Turns expense entries and category labels into an indented JSON document tagged with an app
 * marker and version, and parses such text back into a BackupData. Ids and day keys are not
 * written; the importer rebuilds them. Any parse error returns null instead of throwing, including
 * a missing entries array.
 */
package com.zallevo.expensecounter

import org.json.JSONArray
import org.json.JSONObject

/** Export/import the whole history as a small JSON file. Pure logic, no UI. */
object Backup {

    fun toJson(entries: List<Entry>, labels: List<String>): String {
        val arr = JSONArray()
        for (e in entries) {
            arr.put(
                JSONObject()
                    .put("amountPaise", e.amountPaise)
                    .put("note", e.note)
                    .put("category", e.category)
                    .put("createdAt", e.createdAt)
            )
        }
        val labelArr = JSONArray()
        for (l in labels) labelArr.put(l)
        return JSONObject()
            .put("app", "expensecounter")
            .put("version", 2)
            .put("labels", labelArr)
            .put("entries", arr)
            .toString(2)
    }

    /** Returns null if the text isn't a valid backup. */
    fun fromJson(text: String): BackupData? {
        return try {
            val root = JSONObject(text)
            // A missing or different app marker rejects the text. The version field is never
            // checked.
            if (root.optString("app") != "expensecounter") return null
            val arr = root.getJSONArray("entries")
            val out = ArrayList<Entry>()
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // Ids become 0 and day is recomputed from createdAt. A missing note or category
                // becomes empty, but a missing amount or timestamp throws and rejects the whole
                // backup.
                val createdAt = o.getLong("createdAt")
                out.add(
                    Entry(
                        id = 0L,
                        amountPaise = o.getLong("amountPaise"),
                        note = o.optString("note", ""),
                        createdAt = createdAt,
                        day = Fmt.dayKey(createdAt),
                        category = o.optString("category", "")
                    )
                )
            }
            val labels = ArrayList<String>()
            // A file without a labels array still loads, with an empty label list.
            root.optJSONArray("labels")?.let { la ->
                for (i in 0 until la.length()) labels.add(la.getString(i))
            }
            BackupData(out, labels)
        } catch (e: Exception) {
            null
        }
    }
}
