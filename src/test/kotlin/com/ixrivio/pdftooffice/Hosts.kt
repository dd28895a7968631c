/*
 * These content providers stand in for the phone's storage during Robolectric tests. Each keeps
 * its files on disk under a root named after its class and opens a file by mapping a uri to a
 * path. HostMedia remembers the uri it returns for each insert in memory. HostDocuments instead
 * reads the file's path straight from the document id. Tests register them with
 * Robolectric.setupContentProvider under the MediaStore and external storage authorities. Apart
 * from insert, openFile and call, every operation returns a fixed answer.
 */
package com.ixrivio.pdftooffice

import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.MediaStore
import java.io.File

/** The phone's side of saving, which Robolectric's host lacks: files land under [root]/<authority>. */
abstract class HostStore : ContentProvider() {
    /**
     * The root is the app data folder's parent plus host/<class name>, worked out again on each
     * access.
     */
    val root get() = File(context!!.filesDir.parentFile, "host/${javaClass.simpleName}")
    abstract fun fileOf(uri: Uri): File
    override fun onCreate() = true
    /**
     * Mode strings such as "w" or "rwt" are parsed into ParcelFileDescriptor flags.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.parseMode(mode))
    /**
     * No rows are ever returned, and no type is known.
     */
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    /**
     * Updates report one row changed without changing anything; deletes report none.
     */
    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<out String>?) = 1
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
}

/** MediaStore's Downloads: an insert makes RELATIVE_PATH/DISPLAY_NAME. */
class HostMedia : HostStore() {
    /**
     * Maps each uri handed out by insert to its file; it lives only as long as this provider
     * object.
     */
    private val files = HashMap<Uri, File>()
    /**
     * getValue throws for any uri that this provider did not insert.
     */
    override fun fileOf(uri: Uri) = files.getValue(uri)
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        // RELATIVE_PATH "Download/PDF to Office" with DISPLAY_NAME "a.docx" gives
        // root/Download/PDF to Office/a.docx.
        val f = File(root, values!!.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) + "/" + values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        f.parentFile!!.mkdirs()
        // An existing file of that name is reused rather than renamed.
        f.createNewFile()
        // The id is the map's size before adding, so inserts get 0, 1, 2 and so on.
        return Uri.withAppendedPath(uri, "${files.size}").also { files[it] = f }
    }
}

/** A documents app holding the trees the user picks; a document's id is its path. */
class HostDocuments : HostStore() {
    /**
     * The document id is the path under root, for example "primary:Reports/c.docx".
     */
    override fun fileOf(uri: Uri) = File(root, DocumentsContract.getDocumentId(uri))
    /**
     * Every call is handled as creating a document; method and arg are not read.
     */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        val parent = extras!!.getParcelable(DocumentsContract.EXTRA_URI, Uri::class.java)!!
        // The new id is the parent's id plus "/" plus the display name, so a repeated name reuses
        // the same path.
        val id = DocumentsContract.getDocumentId(parent) + "/" + extras.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME)
        val f = File(root, id).apply { parentFile!!.mkdirs() }
        // The directory MIME type makes a folder; any other type makes an empty file.
        if (extras.getString(DocumentsContract.Document.COLUMN_MIME_TYPE) == DocumentsContract.Document.MIME_TYPE_DIR) f.mkdirs() else f.createNewFile()
        // Returns the new document's uri, built on the parent's tree uri, in EXTRA_URI.
        return Bundle().apply { putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(parent, id)) }
    }
}
