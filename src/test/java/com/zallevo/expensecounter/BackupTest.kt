package com.zallevo.expensecounter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.FolderDocumentsProvider
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BackupTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val db = ExpenseDb(ctx)
    private val now = System.currentTimeMillis()
    private val today = "ExpenseCounter-${Fmt.dayKey(now)}.json"

    @After fun closeDb() = db.close()

    private fun backupScreen() = ActivityScenario.launch(MainActivity::class.java)
        .also { compose.onNodeWithText("Backup").performClick() }

    private fun ActivityScenario<MainActivity>.pick(button: String, uri: Uri) {
        compose.onNodeWithText(button).performClick()
        onActivity { val a = shadowOf(it); a.receiveResult(a.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri)) }
        compose.waitForIdle()
    }

    private fun entriesIn(f: File) = runCatching { Backup.fromJson(f.readText())!!.entries }.getOrNull()
    private fun List<Entry>.noIds() = map { it.copy(id = 0) }

    @Test fun shareHandsTodaysBackupToTheShareSheet() {
        db.add(4550, "tea", now, "Pets"); db.addLabel("Pets")
        backupScreen().use { s ->
            compose.onNodeWithText("Not shared today").assertExists()
            compose.onNodeWithText("Share backup").performClick()
            var chooser: Intent? = null
            s.onActivity { chooser = shadowOf(it).nextStartedActivity }
            val send = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
            val text = ctx.contentResolver.openInputStream(uri)!!.use { it.readBytes().decodeToString() }
            assertEquals(BackupData(db.all().noIds(), listOf("Pets")), Backup.fromJson(text))
            compose.onNodeWithText("Shared today").assertExists()
        }
    }

    @Test fun folderBackupWritesOnStopKeepsSevenAndTurnsOff() {
        val dir = tmp.newFolder("Drive")
        val old = (1..9).map { "ExpenseCounter-2020-01-0$it.json" }
        old.forEach { File(dir, it).writeText("{}") }
        backupScreen().use { s ->
            s.pick("Choose folder", FolderDocumentsProvider.register(dir))
            compose.onNodeWithText("On  ·  Drive").assertExists()
            assertEquals(old.drop(3) + today, dir.list()!!.sorted())
            db.add(1200, "bus", now)
            s.moveToState(Lifecycle.State.CREATED)
            val f = File(dir, today)
            val deadline = System.currentTimeMillis() + 5000
            while (entriesIn(f)?.size != 1 && System.currentTimeMillis() < deadline) Thread.sleep(20)
            assertEquals(db.all().noIds(), entriesIn(f))
            s.moveToState(Lifecycle.State.RESUMED)
            compose.onNodeWithText("Turn off").performClick()
            compose.onNodeWithText("Off").assertExists()
        }
    }

    @Test fun importMergesOnceAndRefusesForeignFiles() {
        val e = Entry(0, 9900, "lunch", now - 86_400_000, Fmt.dayKey(now - 86_400_000), "Pets")
        val good = tmp.newFile("b.json").apply { writeText(Backup.toJson(listOf(e), listOf("Pets"))) }
        val foreign = tmp.newFile("o.json").apply { writeText("""{"app":"other"}""") }
        backupScreen().use { s ->
            s.pick("Import backup", Uri.fromFile(good))
            assertEquals("Imported 1 entry", ShadowToast.getTextOfLatestToast())
            assertEquals(listOf(e), db.all().noIds())
            assertEquals(listOf("Pets"), db.customLabels())
            s.pick("Import backup", Uri.fromFile(good))
            assertEquals("Imported 0 entries", ShadowToast.getTextOfLatestToast())
            s.pick("Import backup", Uri.fromFile(foreign))
            assertEquals("That file is not an Expense Counter backup", ShadowToast.getTextOfLatestToast())
            assertEquals(listOf(e), db.all().noIds())
        }
    }

    @Test fun fromJsonRefusesForeignAndBrokenTextAndAllowsMissingLabels() {
        assertNull(Backup.fromJson("""{"app":"other","entries":[]}"""))
        assertNull(Backup.fromJson("""{"app":"expensecounter","entries":["""))
        assertEquals(emptyList<String>(), Backup.fromJson("""{"app":"expensecounter","entries":[]}""")!!.labels)
    }

    @Test fun runIfNeededNeedsFolderSkipsUnchangedDataAndKeepsHashOnFailure() {
        assertFalse(BackupManager.runIfNeeded(ctx, db))
        val dir = tmp.newFolder()
        BackupManager.setFolder(ctx, FolderDocumentsProvider.register(dir))
        db.add(700, "milk", now)
        assertTrue(BackupManager.runIfNeeded(ctx, db))
        assertTrue(File(dir, today).delete())
        assertTrue(BackupManager.runIfNeeded(ctx, db))
        assertFalse(File(dir, today).exists())
        val prefs = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE)
        val hash = prefs.getString("last_hash", null)!!
        dir.deleteRecursively()
        db.add(300, "bread", now)
        assertFalse(BackupManager.runIfNeeded(ctx, db))
        assertTrue(BackupManager.lastError(ctx).isNotBlank())
        assertEquals(hash, prefs.getString("last_hash", null))
    }
}
