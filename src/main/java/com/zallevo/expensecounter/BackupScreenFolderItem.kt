/*
 * Draws the automatic-backup card for the Backup list and picks one of two layouts by whether a
 * folder Uri was passed in. When it is null, the card shows the off state and a button to choose a
 * folder. Otherwise it shows the folder name, when the last backup was saved, any stored error,
 * and buttons to change the folder or turn backups off. Both folder buttons only launch the
 * caller's launcher, so the picked folder is handled wherever that launcher was registered.
 */
package com.zallevo.expensecounter

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * All values are read-only snapshots taken when the item is built; only refresh is written back,
 * to make the caller rebuild the card after a change.
 */
internal class BackupScreenFolderItem(
    private val folder: Uri?,
    private val folderLauncher: ManagedActivityResultLauncher<Uri?, Uri?>,
    private val folderName: String,
    private val lastAt: Long,
    private val lastError: String,
    private val context: Context,
    private val refresh: MutableIntState,
) {
    /**
     * Automatic backup: the chosen backup folder, the time of the last saved backup,
     * any last error, and a way to change or clear the folder. Item of the Backup LazyColumn.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        // ----- Auto-backup: pick a folder once, backups are saved there automatically -----
        Column(
            Modifier
                .fillMaxWidth()
                .glass(RoundedCornerShape(20.dp), 8.dp)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            SpacedLabel("Automatic backup")
            // A null folder is the only signal for the off state; folderName, lastAt and lastError
            // are not shown in this branch.
            if (folder == null) {
                Text("Off", color = Pal.textMain, fontSize = 20.sp, fontWeight = FontWeight.Light)
                Text(
                    "Pick a folder once, such as one in Google Drive, or any folder on your phone. " +
                        "A fresh backup is saved there by itself whenever your data changes. " +
                        "The last 7 are kept.",
                    color = Pal.textDim, fontSize = 13.sp, lineHeight = 19.sp,
                )
                // Passes null as the launcher input, so no starting location is given to the
                // picker.
                OutlineGoldButton("Choose folder", { folderLauncher.launch(null) }, Modifier.fillMaxWidth())
            } else {
                Text("On  ·  $folderName", color = Pal.textMain, fontSize = 18.sp,
                    fontWeight = FontWeight.Light)
                // Zero is read as never saved; any other value is formatted by Fmt.dateTime.
                Text(
                    if (lastAt == 0L) "No backup saved yet" else "Last saved ${Fmt.dateTime(lastAt)}",
                    color = Pal.textDim, fontSize = 13.sp,
                )
                // Empty or whitespace-only errors are hidden.
                if (lastError.isNotBlank()) {
                    Text(lastError, color = Pal.danger, fontSize = 13.sp, lineHeight = 19.sp)
                }
                OutlineGoldButton("Change folder", { folderLauncher.launch(null) }, Modifier.fillMaxWidth())
                // After the folder is cleared, incrementing refresh changes the shared state so
                // anything reading it recomposes and sees backups turned off.
                TextButton(onClick = { BackupManager.clearFolder(context); refresh.intValue++ }) {
                    Text("Turn off", color = Pal.textDim, fontSize = 14.sp)
                }
            }
        }
    }
}
