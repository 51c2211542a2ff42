/*
 * Stand-in for the storage provider behind the system folder picker, which no package serves:
 * a DocumentsProvider over one local folder. The picked tree is the folder itself (document "root");
 * its files are "root/<name>". It offers only what BackupManager reaches: the tree's document and
 * display name, its children, create, open for writing, delete, and isChildDocument.
 */
package stubs

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.provider.DocumentsProvider
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowContentResolver
import androidx.test.core.app.ApplicationProvider
import java.io.File

class FolderDocumentsProvider : DocumentsProvider() {
    companion object {
        const val AUTHORITY = "stubs.documents"
        private const val ROOT = "root"
        private lateinit var folder: File

        /** Registers the provider over dir; returns the tree URI that the folder picker hands back. */
        fun register(dir: File): Uri {
            folder = dir.apply { mkdirs() }
            val info = ProviderInfo().apply {
                authority = AUTHORITY
                exported = true
                grantUriPermissions = true
                readPermission = Manifest.permission.MANAGE_DOCUMENTS
                writePermission = Manifest.permission.MANAGE_DOCUMENTS
            }
            val docs = Robolectric.buildContentProvider(FolderDocumentsProvider::class.java).create(info).get()
            // Robolectric hands ContentResolver.query(uri, projection, selection, args, sort) to the
            // provider's pre-O query, which DocumentsProvider refuses (final); a device uses the Bundle form.
            val front = object : ContentProvider() {
                override fun onCreate() = true
                override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
                    docs.query(uri, p, null as Bundle?, null)
                override fun call(method: String, arg: String?, extras: Bundle?) = docs.call(method, arg, extras)
                override fun openFile(uri: Uri, mode: String) = docs.openFile(uri, mode)
                override fun getType(uri: Uri) = docs.getType(uri)
                override fun insert(uri: Uri, values: ContentValues?): Uri? = null
                override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
                override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
            }
            front.attachInfo(ApplicationProvider.getApplicationContext(), info)
            ShadowContentResolver.registerProviderInternal(AUTHORITY, front)
            return DocumentsContract.buildTreeDocumentUri(AUTHORITY, ROOT)
        }
    }

    private fun file(id: String) = if (id == ROOT) folder else File(folder, id.removePrefix("$ROOT/"))

    private fun cursor(projection: Array<String>?, ids: List<String>) =
        MatrixCursor(projection ?: arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME)).apply {
            // Every file is reported as application/json, whatever its content or the MIME type it
            // was created with.
            for (id in ids) newRow()
                .add(Document.COLUMN_DOCUMENT_ID, id)
                .add(Document.COLUMN_DISPLAY_NAME, file(id).name)
                .add(Document.COLUMN_MIME_TYPE, if (id == ROOT) Document.MIME_TYPE_DIR else "application/json")
        }

    override fun onCreate() = true

    /**
     * This lists no roots at all, unlike the system's storage provider, which reports each volume
     * it serves.
     */
    override fun queryRoots(projection: Array<String>?): Cursor = MatrixCursor(projection ?: arrayOf())

    override fun queryDocument(documentId: String, projection: Array<String>?): Cursor =
        cursor(projection, listOf(documentId))

    override fun queryChildDocuments(parentDocumentId: String, projection: Array<String>?, sortOrder: String?): Cursor =
        cursor(projection, file(parentDocumentId).list().orEmpty().map { "$parentDocumentId/$it" })

    /**
     * mimeType is ignored, and a name already present is reused as it is, whereas the system's
     * storage provider would make the name unique.
     */
    override fun createDocument(parentDocumentId: String, mimeType: String, displayName: String): String {
        File(file(parentDocumentId), displayName).createNewFile()
        return "$parentDocumentId/$displayName"
    }

    override fun openDocument(documentId: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode))

    override fun deleteDocument(documentId: String) {
        file(documentId).delete()
    }

    override fun isChildDocument(parentDocumentId: String, documentId: String) =
        documentId.startsWith("$parentDocumentId/")
}
