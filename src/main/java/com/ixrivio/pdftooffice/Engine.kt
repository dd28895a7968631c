package com.ixrivio.pdftooffice

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.OpenableColumns
import androidx.core.content.FileProvider
import com.chaquo.python.Python
import com.chaquo.python.android.AndroidPlatform
import java.io.File
import org.json.JSONObject

object Engine {

    const val DOWNLOADS_FOLDER = "PDF to Office"

    data class Result(
        val ok: Boolean,
        val saved: List<Saved>,
        val error: String?,
        val log: String,
    )

    /**
     * Both convert and preview can reach this, so the lock stops two threads from extracting
     * models at once or starting Python twice. Models are extracted before Python starts, so the
     * Python side can read them from filesDir.
     */
    @Synchronized
    fun start(ctx: Context) {
        models(ctx)
        if (!Python.isStarted()) Python.start(AndroidPlatform(ctx.applicationContext))
    }

    // Extracts the bundled model files unless the version stamp matches and every file is present.
    private fun models(ctx: Context) {
        val dir = File(ctx.filesDir, "paddle").apply { mkdirs() }
        val names = ctx.assets.list("paddle") ?: emptyArray()
        val stamp = File(dir, ".version")
        if (stamp.exists() && stamp.readText() == "16" &&
            names.all { File(dir, it).length() > 0 }
        ) return
        for (name in names) {
            // Each asset is written to a ".part" file and then renamed, so a half-copied file
            // never carries its final name. The stamp is written only after the loop, so an
            // interrupted extraction is redone on the next start.
            val part = File(dir, "$name.part")
            ctx.assets.open("paddle/$name").use { input ->
                part.outputStream().use { out -> input.copyTo(out) }
            }
            part.renameTo(File(dir, name))
        }
        stamp.writeText("16")
    }

    /**
     * Prefers the provider's display name, then the last URI path segment, and falls back to
     * "document.pdf" when neither is available.
     */
    fun nameOf(ctx: Context, uri: Uri): String {
        ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor ->
                if (cursor.moveToFirst()) {
                    cursor.getString(0)?.let { return it }
                }
            }
        return uri.lastPathSegment?.substringAfterLast('/') ?: "document.pdf"
    }

    fun convert(
        ctx: Context,
        file: Picked,
        formats: String,
        options: JSONObject,
        tree: Uri?,
        progress: Progress,
    ): Result {
        start(ctx)

        val work = File(ctx.cacheDir, "convert")
        // Clearing this folder first means leftovers from an earlier or aborted conversion never
        // sit beside the new input.
        work.deleteRecursively()
        work.mkdirs()
        // Replaces characters that are not allowed in file names, so "a/b:c.pdf" becomes
        // "a_b_c.pdf".
        var name = file.name.replace(Regex("""[\\/:*?"<>|]"""), "_")
        // Names ending in .pdf or .ai are kept as they are, while "scan" becomes "scan.pdf".
        if (!name.lowercase().endsWith(".pdf") && !name.lowercase().endsWith(".ai")) {
            name += ".pdf"
        }
        val pdf = File(work, name)
        // If the provider returns no stream, the method fails with "unreadable" before Python is
        // called.
        ctx.contentResolver.openInputStream(file.uri)?.use { input ->
            pdf.outputStream().use { out -> input.copyTo(out) }
        } ?: return Result(false, emptyList(), "unreadable", "")

        // The nanoTime folder gives every call its own output directory, which outlives the work
        // cleanup until clearResults deletes it.
        val results = File(ctx.cacheDir, "results/${System.nanoTime()}").apply { mkdirs() }
        val raw = Python.getInstance().getModule("android_entry").callAttr(
            "convert",
            ctx.filesDir.path,
            pdf.path,
            results.path,
            formats,
            options.toString(),
            progress,
        ).toString()
        // The reply is read as JSON with the keys ok, written (a list of paths), error and log.
        val reported = JSONObject(raw)

        val saved = arrayListOf<Saved>()
        // With no tree, the files go to Downloads, and otherwise they go into the chosen document
        // tree.
        if (reported.optBoolean("ok") && tree == null) {
            val paths = reported.optJSONArray("written")
            for (i in 0 until (paths?.length() ?: 0)) {
                val created = File(paths!!.getString(i))
                if (created.extension == "idml") {
                    // An IDML package comes with sibling assets; export the whole folder.
                    val folder = created.parentFile ?: continue
                    val assets = folder.walkTopDown().filter { it.isFile }.sortedBy { it.path }.toList()
                    for (asset in assets) {
                        // The path is relative to the IDML folder's parent, so the folder name is
                        // kept. For example, results/123/book/Resources/a.xml gives
                        // "book/Resources".
                        val inside = asset.parentFile!!.relativeTo(folder.parentFile!!).path
                        val uri = toDownloads(ctx, asset, inside)
                        // Every asset is exported, but only the .idml file itself is reported in
                        // saved.
                        if (asset == created && uri != null) {
                            saved += Saved(asset.name, uri, mimeOf(asset.name), asset.path)
                        }
                    }
                } else {
                    val uri = toDownloads(ctx, created, "")
                    if (uri != null) saved += Saved(created.name, uri, mimeOf(created.name), created.path)
                }
            }
        } else if (reported.optBoolean("ok") && tree != null) {
            val paths = reported.optJSONArray("written")
            for (i in 0 until (paths?.length() ?: 0)) {
                val created = File(paths!!.getString(i))
                if (created.extension == "idml") {
                    val folder = created.parentFile ?: continue
                    val rootId = DocumentsContract.getTreeDocumentId(tree)
                    val inner = makeDir(ctx, tree, rootId, folder.name)
                    copyFolder(ctx, tree, inner, folder, created, saved)
                } else {
                    val rootId = DocumentsContract.getTreeDocumentId(tree)
                    val uri = copyInto(ctx, tree, rootId, created)
                    if (uri != null) saved += Saved(created.name, uri, mimeOf(created.name), created.path)
                }
            }
        }

        work.deleteRecursively()

        return Result(
            ok = reported.optBoolean("ok"),
            saved = saved,
            error = reported.optString("error").let { if (it.isNotEmpty() && it != "null") it else null },
            log = reported.optString("log"),
        )
    }

    fun clearResults(ctx: Context) {
        File(ctx.cacheDir, "results").deleteRecursively()
    }

    fun preview(ctx: Context, local: String): File {
        start(ctx)
        // The view folder is emptied on every call, so only the latest preview HTML remains.
        val out = File(ctx.cacheDir, "view").apply { deleteRecursively(); mkdirs() }
        val html = File(out, "view-${System.nanoTime()}.html")
        Python.getInstance().getModule("android_entry").callAttr(
            "preview", ctx.filesDir.path, local, html.path,
        )
        return html
    }

    private fun toDownloads(ctx: Context, f: File, sub: String): Uri? {
        val folder = Environment.DIRECTORY_DOWNLOADS + "/" + DOWNLOADS_FOLDER +
                if (sub.isNotEmpty()) "/$sub" else ""
        // On Android Q and later, the entry is inserted with IS_PENDING=1 and set back to 0 after
        // writing, so other apps see it only once its content is complete.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, f.name)
                put(MediaStore.MediaColumns.MIME_TYPE, mimeOf(f.name))
                put(MediaStore.MediaColumns.RELATIVE_PATH, folder)
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
            val uri = ctx.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                ?: return null
            ctx.contentResolver.openOutputStream(uri)?.use { out ->
                f.inputStream().use { it.copyTo(out) }
            } ?: run {
                values.clear(); values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                ctx.contentResolver.update(uri, values, null, null)
                return uri
            }
            values.clear()
            values.put(MediaStore.MediaColumns.IS_PENDING, 0)
            ctx.contentResolver.update(uri, values, null, null)
            return uri
        }
        // On older versions, the file is copied straight into the public Downloads folder, with
        // sub as a nested folder when it is not empty.
        val base = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            "$DOWNLOADS_FOLDER/$sub",
        ).apply { mkdirs() }
        var target = File(base, f.name)
        var n = 1
        // An existing name gets a counter, so "out.docx" becomes "out (1).docx", then "out
        // (2).docx".
        while (target.exists()) { target = File(base, "${f.nameWithoutExtension} ($n).${f.extension}"); n++ }
        f.copyTo(target)
        // FileProvider throws if no provider with this authority is configured for the app.
        return FileProvider.getUriForFile(
            ctx, ctx.packageName + ".files", target,
        )
    }

    private fun copyFolder(
        ctx: Context, tree: Uri, parentId: String, dir: File, main: File, saved: MutableList<Saved>,
    ) {
        // Mirrors the local folder inside the tree depth-first in name order. A null listing
        // counts as empty, and only main is added to saved.
        for (child in dir.listFiles().orEmpty().sortedBy { it.name }) {
            if (child.isDirectory) {
                val made = makeDir(ctx, tree, parentId, child.name)
                copyFolder(ctx, tree, made, child, main, saved)
            } else {
                val uri = copyInto(ctx, tree, parentId, child)
                if (uri != null && child == main) {
                    saved += Saved(child.name, uri, mimeOf(child.name), child.path)
                }
            }
        }
    }

    private fun makeDir(ctx: Context, tree: Uri, parentId: String, name: String): String {
        val parent = DocumentsContract.buildDocumentUriUsingTree(tree, parentId)
        val made = DocumentsContract.createDocument(
            ctx.contentResolver, parent, DocumentsContract.Document.MIME_TYPE_DIR, name,
        )
        // When createDocument returns null, the parent's id is returned, so the children are
        // written into the parent folder.
        return DocumentsContract.getDocumentId(made ?: parent)
    }

    private fun copyInto(ctx: Context, tree: Uri, parentId: String, f: File): Uri? {
        val parent = DocumentsContract.buildDocumentUriUsingTree(tree, parentId)
        val uri = DocumentsContract.createDocument(
            ctx.contentResolver, parent, mimeOf(f.name), f.name,
        ) ?: return null
        // A null output stream leaves an empty document, and its URI is still returned.
        ctx.contentResolver.openOutputStream(uri)?.use { out ->
            f.inputStream().use { it.copyTo(out) }
        }
        return uri
    }

    /**
     * The extension is taken after the last dot. A name with no dot is compared as a whole and
     * usually maps to octet-stream.
     */
    fun mimeOf(name: String): String = when (name.substringAfterLast('.').lowercase()) {
        "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
        "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
        "pptx" -> "application/vnd.openxmlformats-officedocument.presentationml.presentation"
        "idml" -> "application/vnd.adobe.indesign-idml-package"
        "png" -> "image/png"
        "jpg", "jpeg" -> "image/jpeg"
        else -> "application/octet-stream"
    }

    fun folderLabel(tree: Uri): String {
        val id = DocumentsContract.getTreeDocumentId(tree)
        // Keeps the part after the first colon, so "primary:Download" gives "Download" and
        // "primary:" gives "/".
        val name = id.substringAfter(':')
        return if (name.isEmpty()) "/" else name
    }
}
