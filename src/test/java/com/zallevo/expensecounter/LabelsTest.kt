/*
 * Covers custom labels through the Labels screen, through the label chips on the Today screen and
 * through ExpenseDb directly. The tests check the name rules, check that renaming a label retags
 * the entries that carry it, and check that deleting a label leaves those entries unlabelled
 * instead of removing them.
 */
package com.zallevo.expensecounter

import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LabelsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val db = ExpenseDb(ApplicationProvider.getApplicationContext<Context>())

    /**
     * Only editable nodes match, so the name field is found by its placeholder or current text and
     * not by a row or chip showing the same words.
     */
    private fun nameField(text: String) = compose.onNode(hasSetTextAction() and hasText(text))

    @Test
    fun addsRenamesAndDeletesLabels() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Labels").performClick()
            compose.onNodeWithText("New label").performClick()
            nameField("Label name").performTextInput("Chai")
            compose.onNodeWithText("Save").performClick()
            compose.onNodeWithText("Chai").assertIsDisplayed()
            // add returns the new entry's id. This entry carries the label, so the rename and
            // delete below can be seen on it.
            val id = db.add(1000, "", System.currentTimeMillis(), "Chai")

            compose.onNodeWithText("New label").performClick()
            nameField("Label name").performTextInput("grocery")
            compose.onNodeWithText("Save").performClick()
            // grocery clashes with the built-in Grocery despite the different case, and it is not
            // stored.
            assertEquals("That label already exists", ShadowToast.getTextOfLatestToast())
            assertEquals(listOf("Chai"), db.customLabels())

            compose.onNodeWithText("Chai").performClick()
            nameField("Chai").performTextReplacement("Tea Time")
            compose.onNodeWithText("Save").performClick()
            compose.onNodeWithText("Tea Time").assertIsDisplayed()
            assertEquals("Tea Time", db.all().single { it.id == id }.category)

            compose.onNodeWithText("Tea Time").performClick()
            compose.onNodeWithText("Delete").performClick()
            compose.onNodeWithText("No custom labels yet.").assertIsDisplayed()
            // Deleting the label kept the entry but cleared its category to empty.
            assertEquals("", db.all().single().category)
        }
    }

    @Test
    fun todayChipsAddAndEditLabels() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("+ Label").performScrollTo().performClick()
            nameField("Label name").performTextInput("Chai")
            compose.onNodeWithText("Save").performClick()
            // A long press, not a click, opens the chip's label editor.
            compose.onNodeWithText("Chai").performScrollTo().performTouchInput { longClick() }
            compose.onNodeWithText("Edit label").assertIsDisplayed()
        }
        // This is read after the scenario closes, so it shows that the label added from Today was
        // stored.
        assertEquals(listOf("Chai"), db.customLabels())
    }

    @Test
    fun labelNamesAreCheckedAndRenamesRetag() {
        // Surrounding spaces are trimmed before the name is stored.
        assertTrue(db.addLabel("  Chai  "))
        assertEquals(listOf("Chai"), db.customLabels())
        // These are rejected: a blank name, 25 characters where 24 is the most, a built-in name in
        // another case, and a custom name that differs only in case.
        for (bad in listOf(" ", "x".repeat(25), "GROCERY", "chai")) assertFalse(bad, db.addLabel(bad))
        assertTrue(db.addLabel("y".repeat(24)))

        db.add(100, "", 1L, "Chai")
        assertFalse(db.renameLabel("Chai", "petrol"))
        assertFalse(db.renameLabel("Chai", "y".repeat(24)))
        // A case-only change of the label's own name passes, and the entry's category follows it.
        assertTrue(db.renameLabel("Chai", "CHAI"))
        assertEquals("CHAI", db.all().single().category)

        db.deleteLabel("CHAI")
        assertEquals(listOf("y".repeat(24)), db.customLabels())
        assertEquals("", db.all().single().category)
    }
}
