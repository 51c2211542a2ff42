/*
 * Exercises the History screen and Fmt's day helpers under Robolectric. The UI tests put entries
 * straight into ExpenseDb, launch MainActivity, find Compose nodes by their visible text, and then
 * check both the screen and the rows stored for a day. The last test calls only the helpers, under
 * a time zone that it restores afterwards.
 */
package com.zallevo.expensecounter

import android.content.Context
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HistoryTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val db = ExpenseDb(ApplicationProvider.getApplicationContext<Context>())
    private val day = 86_400_000L
    private val now = System.currentTimeMillis()
    /**
     * Finds one node whose text includes every given string, so row("Today", "1 entry", "₹120")
     * means hasText("Today") and hasText("1 entry") and hasText("₹120"); reduce throws when no
     * string is given.
     */
    private fun row(vararg t: String) = compose.onNode(t.map { hasText(it) }.reduce(SemanticsMatcher::and))
    private fun launch(block: () -> Unit) = ActivityScenario.launch(MainActivity::class.java).use { block() }

    @Test
    fun historyListsDaysAndAddsToAPastDay() {
        val old = Fmt.dayKey(now - 3 * day)
        db.add(12000, "Coffee", now)
        db.add(4550, "Lunch", Fmt.timestampOnDay(old))
        launch {
            compose.onNodeWithText("History").performClick()
            // A smaller top is higher on screen, so today's row (12000 paise shown as ₹120) must
            // sit above the older day's row (4550 shown as ₹45.50).
            val top = row("Today", "1 entry", "₹120").getBoundsInRoot().top
            assertTrue(top < row(Fmt.prettyDay(old), "1 entry", "₹45.50").getBoundsInRoot().top)
            row(Fmt.prettyDay(old)).performClick()
            compose.onNodeWithText("Lunch").assertIsDisplayed()
            compose.onNodeWithText("Coffee").assertDoesNotExist()
            compose.onNodeWithText("Add entry").performClick()
            compose.onNodeWithText("Amount").performTextInput("75")
            compose.onNodeWithText("Note (optional)").performTextInput("Tea")
            compose.onNodeWithText("Save").performClick()
            compose.onNodeWithText("Tea").assertIsDisplayed()
            // The typed 75 became 7500 paise and was stored on the opened past day rather than
            // today, listed ahead of the older Lunch entry.
            assertEquals(listOf(7500L, 4550L), db.entriesForDay(old).map { it.amountPaise })
            compose.onNodeWithText("‹ History").performClick()
            // The row now sums 7500 + 4550 = 12050 paise, shown as ₹120.50, over 2 entries.
            row(Fmt.prettyDay(old), "2 entries", "₹120.50").assertIsDisplayed()
        }
    }

    @Test
    fun titleOpensPickedPastDay() {
        val past = Fmt.dayKey(now - 40 * day)
        db.add(999, "Books", Fmt.timestampOnDay(past))
        // "2024-03-05" becomes "03" + "05" + "2024", that is "03052024", the digits the picker's
        // text field takes.
        val typed = { k: String -> k.substring(5, 7) + k.substring(8) + k.take(4) } // en-US MMddyyyy
        launch {
            compose.onNodeWithText("Expense Counter").performClick()
            compose.onNodeWithContentDescription("Switch to text input mode").performClick()
            // Tomorrow is tried first and the dialog must stay open on it; only the past day then
            // opens, landing on the History tab.
            for (k in listOf(Fmt.dayKey(now + day), past)) {
                compose.onNodeWithText("Date").performTextReplacement(typed(k))
                compose.onNodeWithText("Open").performClick()
                if (k != past) compose.onNodeWithText("Select date").assertIsDisplayed()
            }
            compose.onNodeWithText(Fmt.prettyDay(past)).assertIsDisplayed()
            compose.onNodeWithText("Books").assertIsDisplayed()
            compose.onNode(hasText("History") and isSelected()).assertExists()
        }
    }

    @Test
    fun dayKeysAndTimestampsCrossMonthAndYear() {
        val tz = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
        try {
            for (k in listOf("2024-12-31", "2025-01-01", "2024-02-29")) {
                assertEquals(0L, Fmt.utcMillisOfDay(k) % day)
                assertEquals(k, Fmt.keyFromUtcMillis(Fmt.utcMillisOfDay(k)))
            }
            assertEquals("2025-01-01", Fmt.keyFromUtcMillis(Fmt.utcMillisOfDay("2024-12-31") + day))
            assertEquals("2024-03-01", Fmt.keyFromUtcMillis(Fmt.utcMillisOfDay("2024-02-29") + day))
            val hms = SimpleDateFormat("HH:mm:ss", Locale.US)
            // Calendar months count from 0, so these are 1 January 2025 00:00:30 and 1 March 2024
            // 23:59:59, each seconds from midnight and on a day other than its key.
            for ((k, t) in listOf("2024-12-31" to listOf(2025, 0, 1, 0, 0, 30), "2024-02-29" to listOf(2024, 2, 1, 23, 59, 59))) {
                val at = Calendar.getInstance().apply { clear(); set(t[0], t[1], t[2], t[3], t[4], t[5]) }.timeInMillis
                val ts = Fmt.timestampOnDay(k, at)
                assertEquals(k, Fmt.dayKey(ts))
                // hms is built after the zone change, so both print New York time: moving at onto
                // day k keeps its time of day.
                assertEquals(hms.format(at), hms.format(ts))
            }
        } finally { TimeZone.setDefault(tz) }
    }
}
