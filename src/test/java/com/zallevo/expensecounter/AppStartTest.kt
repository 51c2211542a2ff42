package com.zallevo.expensecounter

import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun launcherIntentOpensToday() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        ActivityScenario.launch<MainActivity>(intent).use {
            compose.onNodeWithText("Expense Counter").assertIsDisplayed()
            compose.onNodeWithText(Fmt.longDate(System.currentTimeMillis())).assertIsDisplayed()
            compose.onNodeWithText("Note (optional)").assertIsDisplayed()
            compose.onNodeWithText("Add").assertIsNotEnabled()
            for (tab in listOf("Today", "History", "Insights")) compose.onNodeWithText(tab).assertIsDisplayed()
        }
    }
}
