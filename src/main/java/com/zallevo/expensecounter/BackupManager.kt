/*
 * Writes dated JSON backups into a folder chosen through the Storage Access Framework and keeps
 * the folder and backup status in the "settings" SharedPreferences. setFolder must run first,
 * because runIfNeeded returns false while no folder URI is stored. runIfNeeded hashes the
 * serialized data and skips the write when the hash matches the last good one. Otherwise it
 * replaces today's file and prunes the older ones. share writes a copy into the cache and opens a
 * chooser through a FileProvider URI. Failures show up only as the stored last_error text, which a
 * success or a folder change clears.
 */
package com.zallevo.expensecounter

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import androidx.core.content.FileProvider
import java.io.File

/**
 * Backup of the data as dated JSON snapshots.
 *
 * The user picks a folder once (via the system folder picker). Each day gets
 * its own file: ExpenseCounter-<day>.json, and only the newest few are kept.
 * A copy of today's backup can also be handed to the share sheet.
 */
object BackupManager {

    private const val PREFS = "settings"
    /**
     * Pruning sorts file names in descending order, so which files survive depends on how
     * Fmt.dayKey strings sort.
     */
    private const val KEEP_FILES = 7
    private const val FILE_PREFIX = "ExpenseCounter-"

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun folderUri(ctx: Context): Uri? =
        prefs(ctx).getString("folder_uri", null)?.let { Uri.parse(it) }

    /**
     * Empty when no folder has been chosen.
     */
    fun folderName(ctx: Context): String = prefs(ctx).getString("folder_name", "") ?: ""

    /**
     * Stays 0 until runIfNeeded completes a folder write, because only that path stores it.
     */
    fun lastBackupAt(ctx: Context): Long = prefs(ctx).getLong("last_backup_at", 0L)

    fun lastError(ctx: Context): String = prefs(ctx).getString("last_error", "") ?: ""

    /** True once a backup has been handed to the share sheet today. */
    fun sharedToday(ctx: Context): Boolean =
        prefs(ctx).getString("last_share_day", "") == Fmt.dayKey(System.currentTimeMillis())

    /** Hand today's backup to Android's share sheet. */
    fun share(ctx: Context, db: ExpenseDb) {
        val now = System.currentTimeMillis()
        val dir = File(ctx.cacheDir, "backups").apply { mkdirs() }
        // Clear previous share files to avoid filling cache.
        dir.listFiles()?.forEach { it.delete() }
        val file = File(dir, "$FILE_PREFIX${Fmt.dayKey(now)}.json")
        file.writeText(Backup.toJson(db.all(), db.customLabels()), Charsets.UTF_8)

        // The authority must match a FileProvider declared for this package whose paths cover the
        // cache backups directory. Otherwise getUriForFile throws.
        val uri = FileProvider.getUriForFile(
            ctx, ctx.packageName + ".fileprovider", file
        )
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "application/json"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, "Expense Counter backup")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // Recorded before the chooser opens, so sharedToday turns true even if the user cancels.
        prefs(ctx).edit()
            .putString("last_share_day", Fmt.dayKey(now))
            .putLong("last_share_at", now)
            .apply()
        ctx.startActivity(
            Intent.createChooser(send, "Back up to…")
        )
    }

    fun setFolder(ctx: Context, tree: Uri) {
        try {
            // A failure to persist the permission is ignored. The folder is saved anyway, and a
            // later failed write reports through last_error.
            ctx.contentResolver.takePersistableUriPermission(
                tree,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
        } catch (_: Exception) {
        }
        // Removing last_hash makes the next runIfNeeded write into the new folder even when the
        // data is unchanged.
        prefs(ctx).edit()
            .putString("folder_uri", tree.toString())
            .putString("folder_name", displayName(ctx, tree))
            .remove("last_hash")
            .putString("last_error", "")
            .apply()
    }

    fun clearFolder(ctx: Context) {
        folderUri(ctx)?.let {
            try {
                ctx.contentResolver.releasePersistableUriPermission(
                    it,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                )
            } catch (_: Exception) {
            }
        }
        prefs(ctx).edit()
            .remove("folder_uri").remove("folder_name").remove("last_hash")
            .putString("last_error", "").apply()
    }

    /**
     * Writes today's dated backup, skipping if the data is unchanged since the
     * last good backup (unless forced). Returns true on success.
     * Returns false until a folder is chosen.
     */
    @Synchronized
    fun runIfNeeded(ctx: Context, db: ExpenseDb, force: Boolean = false): Boolean {
        val folderUri = folderUri(ctx) ?: return false
        val json = Backup.toJson(db.all(), db.customLabels())
        // last_hash is the decimal String.hashCode of the entire JSON, so any change to entries or
        // labels changes it unless the two hashes collide.
        val hash = json.hashCode().toString()
        val p = prefs(ctx)
        // Unchanged data counts as success without touching the folder. force skips this check.
        if (!force && p.getString("last_hash", "") == hash) return true

        return try {
            val resolver = ctx.contentResolver
            // The tree's root document is the parent used both for creating and for listing backup
            // files.
            val treeDocId = DocumentsContract.getTreeDocumentId(folderUri)
            val parentDoc = DocumentsContract.buildDocumentUriUsingTree(folderUri, treeDocId)
            val fileName = FILE_PREFIX + Fmt.dayKey(System.currentTimeMillis()) + ".json"

            // Remove today's existing backup so the write replaces it cleanly.
            listBackups(resolver, folderUri, treeDocId).forEach {
                // Only the file carrying today's name is deleted, so earlier days stay until
                // pruning.
                if (it.second == fileName) {
                    DocumentsContract.deleteDocument(
                        resolver,
                        DocumentsContract.buildDocumentUriUsingTree(folderUri, it.first)
                    )
                }
            }

            val newDocUri = DocumentsContract.createDocument(
                resolver, parentDoc, "application/json", fileName
            ) ?: throw IllegalStateException("create failed")

            // Mode "wt" truncates. A null stream is turned into an exception so it reaches the
            // catch.
            resolver.openOutputStream(newDocUri, "wt")?.use {
                it.write(json.toByteArray(Charsets.UTF_8))
            } ?: throw IllegalStateException("open failed")

            // Keep only the newest KEEP_FILES in the folder.
            val all = listBackups(resolver, folderUri, treeDocId)
                .sortedByDescending { it.second }
            // With 9 backup files after the write, the 7 highest names are kept and the remaining
            // 2 are deleted.
            all.drop(KEEP_FILES).forEach {
                DocumentsContract.deleteDocument(
                    resolver,
                    DocumentsContract.buildDocumentUriUsingTree(folderUri, it.first)
                )
            }

            // The hash is stored only after the write and the pruning both succeed, so a failed
            // run writes again next time.
            p.edit()
                .putString("last_hash", hash)
                .putLong("last_backup_at", System.currentTimeMillis())
                .putString("last_error", "")
                .apply()
            true
        } catch (e: Exception) {
            // last_hash is left alone here, so the same data is retried on the next call.
            p.edit().putString("last_error", "Could not save to that folder. Try choosing it again.").apply()
            false
        }
    }

    /** (documentId, fileName) pairs for our dated backup files in the tree. */
    private fun listBackups(
        resolver: ContentResolver, treeUri: Uri, parentDocId: String
    ): List<Pair<String, String>> {
        val childrenUri =
            DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, parentDocId)
        val out = ArrayList<Pair<String, String>>()
        resolver.query(
            childrenUri,
            arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME),
            null, null, null
        )?.use { c ->
            while (c.moveToNext()) {
                // Rows without a display name are skipped.
                val name = c.getString(1) ?: continue
                // Only files matching the backup prefix and the .json suffix are returned, so
                // other files in the folder are never deleted.
                if (name.startsWith(FILE_PREFIX) && name.endsWith(".json")) {
                    out.add(c.getString(0) to name)
                }
            }
        }
        return out
    }

    private fun displayName(ctx: Context, tree: Uri): String {
        return try {
            val doc = DocumentsContract.buildDocumentUriUsingTree(
                tree, DocumentsContract.getTreeDocumentId(tree)
            )
            // Falls back to "Selected folder" when the cursor is null or empty, the name is null,
            // or the lookup throws.
            ctx.contentResolver.query(
                doc, arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME), null, null, null
            )?.use { c -> if (c.moveToFirst()) c.getString(0) else null } ?: "Selected folder"
        } catch (e: Exception) {
            "Selected folder"
        }
    }
}
