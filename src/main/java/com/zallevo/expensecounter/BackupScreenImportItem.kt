package com.zallevo.expensecounter

import androidx.activity.compose.ManagedActivityResultLauncher
import android.net.Uri
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class BackupScreenImportItem(
    private val importLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
) {
    /**
     * Import button that opens a file picker for a backup file. Item of the Backup LazyColumn.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        // ----- Import -----
        OutlineGoldButton("Import backup", { importLauncher.launch(arrayOf("*/*")) }, Modifier.fillMaxWidth())
    }
}
