package com.zallevo.expensecounter

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The Backup screen: share today's backup, the automatic folder backup, and import. */
@Composable
fun BackupContent(db: ExpenseDb, changed: () -> Unit, version: Int) {
    val ctx = LocalContext.current
    // Bumped after anything that changes what BackupManager reports, so the items read it again.
    val refresh = remember { mutableIntStateOf(0) }
    val folderLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { tree ->
        if (tree != null) {
            BackupManager.setFolder(ctx, tree)
            BackupManager.runIfNeeded(ctx, db)
            refresh.intValue++
        }
    }
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        val data = try {
            ctx.contentResolver.openInputStream(uri)?.use { Backup.fromJson(it.readBytes().toString(Charsets.UTF_8)) }
        } catch (e: Exception) {
            null
        }
        val msg = if (data == null) "That file is not an Expense Counter backup" else {
            db.importLabels(data.labels)
            val added = db.importEntries(data.entries)
            changed()
            "Imported ${Fmt.entriesLabel(added)}"
        }
        Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
    }
    val r = refresh.intValue
    val folderItem = remember(r, version) {
        BackupScreenFolderItem(
            BackupManager.folderUri(ctx), folderLauncher, BackupManager.folderName(ctx),
            BackupManager.lastBackupAt(ctx), BackupManager.lastError(ctx), ctx, refresh,
        )
    }
    val sharedToday = remember(r) { BackupManager.sharedToday(ctx) }

    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { Text("Backup", style = TextStyle(fontFamily = SerifFont, fontSize = 26.sp, brush = goldBrush)) }
        item {
            Column(
                Modifier.fillMaxWidth().glass(RoundedCornerShape(20.dp), 8.dp).padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                SpacedLabel("Today's backup")
                Text(
                    if (sharedToday) "Shared today" else "Not shared today",
                    color = Pal.textMain, fontSize = 18.sp,
                )
                GoldButton("Share backup", { BackupManager.share(ctx, db); refresh.intValue++ }, Modifier.fillMaxWidth())
            }
        }
        item { with(folderItem) { invoke() } }
        item { with(BackupScreenImportItem(importLauncher)) { invoke() } }
    }
}
