/*
 * Tests the Today screen's adding, editing and deleting, Fmt's amount parsing and formatting, the
 * order of ExpenseDb's queries, and the upgrade of a version 1 database file. The UI tests launch
 * MainActivity and then read back what ExpenseDb stored.
 */
package com.zallevo.expensecounter

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TodayTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val db = ExpenseDb(ctx)
    private val today = Fmt.dayKey(System.currentTimeMillis())

    /**
     * The amount field's placeholder is "0". Once the note field holds text it is found by that
     * text, as field("Tea") does below.
     */
    private fun field(placeholder: String) = compose.onNode(hasSetTextAction() and hasText(placeholder))

    @Test
    fun addsAnEntryWithTheButtonAndTheDoneKey() {
        ActivityScenario.launch(MainActivity::class.java).use {
            field("0").performTextInput("12a")
            compose.onNodeWithText("Add").assertIsNotEnabled()
            field("0").performTextInput("1,250.5")
            field("Note (optional)").performTextInput("Lunch")
            compose.onNodeWithText("Eating Out").performClick()
            compose.onNodeWithText("Add").assertIsEnabled().performClick()
            // 1,250.5 became 125050 paise, shown twice as ₹1,250.50.
            compose.onAllNodesWithText("₹1,250.50").assertCountEquals(2)
            compose.onNodeWithText("1 entry").assertIsDisplayed()

            field("0").performTextInput("30")
            field("Note (optional)").performTextInput("Tea")
            // The keyboard's done action on the note adds the entry just as the Add button does:
            // 125050 + 3000 = 128050 paise, shown as ₹1,280.50.
            field("Tea").performImeAction()
            compose.onNodeWithText("₹1,280.50").assertIsDisplayed()
        }
        // Entries come newest first. The second entry has no category, so the chip picked for the
        // first did not carry over.
        assertEquals(
            listOf(Triple(3000L, "Tea", ""), Triple(125050L, "Lunch", "Eating Out")),
            db.entriesForDay(today).map { Triple(it.amountPaise, it.note, it.category) },
        )
    }

    @Test
    fun editsAndDeletesAnEntry() {
        val id = db.add(4050, "Bus", System.currentTimeMillis(), "Travel")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Bus").performClick()
            // The edit field shows 4050 paise as 40.50.
            compose.onNode(hasSetTextAction() and hasText("40.50")).performTextReplacement("45")
            compose.onNodeWithText("Save").performClick()
            compose.onAllNodesWithText("₹45").assertCountEquals(2)
            // createdAt is read back from the stored row, so this checks that only the amount
            // changed, to 4500, while id, note, day and category stayed.
            assertEquals(Entry(id, 4500, "Bus", db.all()[0].createdAt, today, "Travel"), db.all().single())

            compose.onNodeWithText("Bus").performClick()
            compose.onNodeWithText("Delete").performClick()
            compose.onNodeWithText("Bus").assertDoesNotExist()
        }
        assertEquals(0, db.count())
    }

    @Test
    fun versionOneDatabaseKeepsItsEntries() {
        // The open database is closed and its file deleted, so the file can be rebuilt by hand
        // with the older schema, which has no category column, at version 1.
        db.close()
        ctx.getDatabasePath("expenses.db").delete()
        SQLiteDatabase.openOrCreateDatabase(ctx.getDatabasePath("expenses.db"), null).use {
            it.execSQL(
                "CREATE TABLE entries (id INTEGER PRIMARY KEY AUTOINCREMENT, amount_paise INTEGER NOT NULL, " +
                    "note TEXT NOT NULL DEFAULT '', created_at INTEGER NOT NULL, day TEXT NOT NULL)"
            )
            it.execSQL(
                "INSERT INTO entries (amount_paise, note, created_at, day) VALUES (2500, 'Old tea', ?, ?)",
                arrayOf(System.currentTimeMillis(), today),
            )
            it.version = 1
        }
        // Opening the app upgrades that file. The old entry survives and, having no label, counts
        // as Others.
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Old tea").assertIsDisplayed()
            compose.onNodeWithText("Insights").performClick()
            compose.onNodeWithText("Others").assertIsDisplayed()
        }
        assertEquals(listOf("Others"), ExpenseDb(ctx).categoryTotals(today).map { it.name })
    }

    @Test
    fun parsesAndFormatsAmounts() {
        assertEquals(123450L, Fmt.parseAmount(" 1,234.5 "))
        // Extra decimals become whole paise: 12.345 rupees is 1234.5 paise, kept as 1235.
        assertEquals(1235L, Fmt.parseAmount("12.345"))
        // Empty, zero, negative and malformed text all give null.
        for (bad in listOf("", "0", "0.00", "-5", "abc", "1.2.3")) assertNull(bad, Fmt.parseAmount(bad))
        // Whole rupees drop the paise, small sums keep the leading 0, and the minus sign goes
        // before the ₹.
        assertEquals("₹1,234", Fmt.rupees(123400))
        assertEquals("₹0.05", Fmt.rupees(5))
        assertEquals("-₹12.50", Fmt.rupees(-1250))
    }

    @Test
    fun daysAndEntriesComeNewestFirst() {
        val t = Fmt.timestampOnDay("2024-03-05")
        db.add(100, "a", t)
        db.add(200, "b", t + 60_000)
        db.add(300, "c", t)
        db.add(400, "d", Fmt.timestampOnDay("2024-02-28"))
        db.add(500, "e", Fmt.timestampOnDay("2023-12-31"))
        // b, a minute later, comes first; a and c share a timestamp, and c, added later, comes
        // before a.
        assertEquals(listOf("b", "c", "a"), db.entriesForDay("2024-03-05").map { it.note })
        // Days come newest first, and 2024-03-05 sums 100 + 200 + 300 = 600 over 3 entries.
        assertEquals(
            listOf(DayTotal("2024-03-05", 600, 3), DayTotal("2024-02-28", 400, 1), DayTotal("2023-12-31", 500, 1)),
            db.dayTotals(),
        )
    }
}
