/*
 * Checks per-label spending totals, first through the Insights screen for this month and for
 * today, then straight from ExpenseDb.categoryTotals with a day-key prefix.
 */
package com.zallevo.expensecounter

import android.content.Context
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InsightsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val db = ExpenseDb(ApplicationProvider.getApplicationContext<Context>())

    @Test
    fun showsTotalsPerLabelForTheChosenPeriod() {
        val today = Fmt.dayKey(System.currentTimeMillis())
        // Another day of this month: the 1st, or the 2nd when today is the 1st.
        val other = today.take(8) + if (today.endsWith("-01")) "02" else "01"
        db.add(10000, "", System.currentTimeMillis(), "Grocery")
        // This entry is unlabelled; together with the 2500 tagged Others below it, it makes the
        // ₹75 Others row.
        db.add(5000, "", System.currentTimeMillis())
        db.add(2500, "", System.currentTimeMillis(), "Others")
        // For today 2024-03-01, take(8) gives 2024-03- and other is 2024-03-02; this 100000-paise
        // Travel entry counts for the month but not for today.
        db.add(100000, "", Fmt.timestampOnDay(other), "Travel")
        ActivityScenario.launch(MainActivity::class.java).use {
            val list = compose.onNode(hasScrollToNodeAction())
            compose.onNodeWithText("Insights").performClick()
            compose.onNodeWithText("Spent this month").assertIsDisplayed()
            // The month total is 10000 + 5000 + 2500 + 100000 = 117500 paise, shown as ₹1,175.
            compose.onAllNodesWithText("₹1,175").assertCountEquals(2)
            for (row in listOf("Others", "₹75", "Travel")) list.performScrollToNode(hasText(row))

            // !isSelectable() skips the selectable node also labelled Today, so the click goes to
            // the other one.
            compose.onNode(hasText("Today") and !isSelectable()).performClick()
            list.performScrollToNode(hasText("Spent today"))
            // Only today's 10000 + 5000 + 2500 = 17500 paise count now, shown as ₹175.
            compose.onAllNodesWithText("₹175").assertCountEquals(2)
            compose.onNodeWithText("Travel").assertDoesNotExist()
        }
    }

    @Test
    fun categoryTotalsMergeOthersAndFilterByPrefix() {
        db.add(300, "", Fmt.timestampOnDay("2024-03-02"))
        db.add(200, "", Fmt.timestampOnDay("2024-03-09"), "Others")
        db.add(400, "", Fmt.timestampOnDay("2024-03-31"), "Rent")
        db.add(900, "", Fmt.timestampOnDay("2024-04-01"), "Rent")
        db.add(800, "", Fmt.timestampOnDay("2023-03-15"), "Petrol")
        // The 2024-03 prefix keeps only March 2024: 300 unlabelled plus 200 tagged Others give one
        // Others total of 500 over 2 entries, above Rent's 400.
        assertEquals(
            listOf(CategoryTotal("Others", 500, 2), CategoryTotal("Rent", 400, 1)),
            db.categoryTotals("2024-03"),
        )
        // An empty prefix takes every day, and Rent 1300, Petrol 800 and Others 500 come largest
        // first.
        assertEquals(listOf("Rent", "Petrol", "Others"), db.categoryTotals("").map { it.name })
    }
}
