/*
 * Drives MainActivity under Robolectric through picking PDFs, converting, stopping and using the
 * results, with the real Engine doing the work. Before each test, the HostMedia and HostDocuments
 * providers are registered under the MediaStore and external storage authorities, so saved files
 * land on disk where the test can read them. Each test taps nodes by their visible text and
 * answers the system pickers through shadowed activity results. It then waits on the activity's
 * busy flag or status text. Input PDFs are generated by running /usr/bin/python3 with PyMuPDF, so
 * the host must have both.
 */
package com.ixrivio.pdftooffice

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Convert, Stop and Results, tapped in the running app with the real engine behind them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class ConvertTest {
    /**
     * The rule launches MainActivity before each test and gives access to its Compose nodes and
     * its activity scenario.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private lateinit var media: HostMedia
    private lateinit var documents: HostDocuments
    /**
     * This is a getter, so after recreate() it reads the new activity rather than keeping the
     * first one.
     */
    private val app get() = rule.activity

    @Before
    fun hosts() {
        // "media" is MediaStore's authority, so the app's saves to Downloads go into this
        // provider.
        media = Robolectric.setupContentProvider(HostMedia::class.java, "media")
        // This authority matches the tree uri chosen in the folder test, so documents created
        // under that tree land in HostDocuments.
        documents = Robolectric.setupContentProvider(HostDocuments::class.java, "com.android.externalstorage.documents")
    }

    /**
     * Takes the i-th node with this text and scrolls to it before clicking, since a node below the
     * visible area cannot be clicked.
     */
    private fun tap(text: String, i: Int = 0) = rule.onAllNodesWithText(text)[i].performScrollTo().performClick()
    /**
     * onNodeWithText expects exactly one match, so this fails both when the text is absent and
     * when it appears twice.
     */
    private fun shown(text: String) = rule.onNodeWithText(text).assertExists()

    // A PDF of [pages] pages, each saying "Hello <name>", made by PyMuPDF.
    private fun pdf(name: String, pages: Int = 1) = File(app.cacheDir, name).also {
        // The page count and name are templated into the script, and the output path arrives as
        // argv[1]; a 3-page "x.pdf" gives three pages, each reading "Hello x.pdf".
        val script = "import fitz,sys\nd=fitz.open()\nfor i in range($pages): d.new_page().insert_text((72,72),'Hello $name',fontsize=14)\nd.save(sys.argv[1])"
        // inheritIO sends Python's errors to the test output, and a non-zero exit fails the test
        // here.
        assertEquals(0, ProcessBuilder("/usr/bin/python3", "-c", script, it.path).inheritIO().start().waitFor())
    }

    private fun answer(data: Intent) {
        // Answers the last activity started for a result, so the tap just before must have opened
        // a picker.
        val started = shadowOf(app).nextStartedActivityForResult
        shadowOf(app).receiveResult(started.intent, Activity.RESULT_OK, data)
        rule.waitForIdle()
    }

    private fun pick(vararg files: File) {
        tap("Choose PDF files")
        // The first file seeds the clip and the rest are added as items, so at least one file is
        // required.
        val clip = ClipData.newRawUri(null, Uri.fromFile(files[0])).apply { files.drop(1).forEach { addItem(ClipData.Item(Uri.fromFile(it))) } }
        answer(Intent().apply { clipData = clip })
    }

    private fun convert() {
        tap("Convert")
        // Waits up to 120 s for the run to end.
        rule.waitUntil(120_000) { !app.busy }
    }

    @Test
    fun convertsEachFileIntoEachFormatInDownloads() {
        // Excel joins whatever format is on at launch; the expected .docx names show that Word
        // starts on.
        tap("Excel")
        pick(pdf("a.pdf"), pdf("b.pdf"))
        convert()
        shown("Saved in Downloads › PDF to Office")
        for (name in listOf("a.docx", "a.xlsx", "b.docx", "b.xlsx")) {
            shown(name)
            // HostMedia stores each insert at RELATIVE_PATH/DISPLAY_NAME, so the Downloads
            // subfolder appears in this path.
            assertTrue(name, File(media.root, "Download/PDF to Office/$name").length() > 0)
        }
        // Recreating the activity checks that the results list, with its four entries and four
        // View buttons, survives a restart.
        rule.activityRule.scenario.recreate()
        rule.waitForIdle()
        shown("4 files")
        rule.onAllNodesWithText("View").assertCountEquals(4)
    }

    @Test
    fun resultsInAChosenFolderOpenShareViewAndClear() {
        tap("Change")
        // Picks the tree "primary:Reports"; HostDocuments then files c.docx under the document id
        // "primary:Reports/c.docx".
        answer(Intent().setData(DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Reports")))
        pick(pdf("c.pdf"))
        convert()
        shown("Saved in Reports")
        assertTrue(File(documents.root, "primary:Reports/c.docx").length() > 0)

        tap("Open")
        val view = shadowOf(app).nextStartedActivity
        // Checks the action and the MIME type together as one pair.
        assertEquals(Intent.ACTION_VIEW to Engine.mimeOf("c.docx"), view.action to view.type)
        // The viewing app must be granted read access to the saved uri.
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        tap("Share")
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.action)
        // From here on, startActivity throws when no app resolves the intent, so the next Open
        // shows the no-app message.
        shadowOf(app.application).checkActivities(true)
        tap("Open")
        shown("No app on this phone opens this file.")

        tap("View")
        // Waits until a preview file in cache/view contains the text drawn into c.pdf, which
        // proves the text went through conversion and preview.
        rule.waitUntil(60_000) { File(app.cacheDir, "view").listFiles().orEmpty().any { it.readText().contains("Hello c.pdf") } }
        rule.onAllNodesWithText("Could not show this file.").assertCountEquals(0)
        // Clicks the last ✕ on screen, taken to be the viewer's close button.
        rule.onAllNodesWithText("✕").run { get(fetchSemanticsNodes().size - 1).performClick() }
        assertEquals(null, app.viewing)

        tap("Clear list")
        rule.onAllNodesWithText("Results").assertCountEquals(0)
        // Clear list also deletes the cached results folder.
        assertTrue(!File(app.cacheDir, "results").exists())
    }

    @Test
    fun stopEndsARunningConversion() {
        // Three hundred pages keep the first file converting long enough to stop it partway
        // through.
        pick(pdf("long.pdf", 300), pdf("next.pdf"))
        tap("Convert")
        // A status starting with "Page" means the conversion has started on pages.
        rule.waitUntil(60_000) { app.status.startsWith("Page") }
        tap("Stop")
        rule.waitUntil(60_000) { !app.busy }
        shown("Stopped.")
        // Nothing is listed after the stop, not even for next.pdf, which comes later in the queue.
        rule.onAllNodesWithText("Results").assertCountEquals(0)
    }

    @Test
    fun refusalsAndFailuresAreSaid() {
        tap("Word")
        // This tap turns Word off, which leaves no format chosen, so Convert is refused. The next
        // Word tap turns it back on.
        pick(File(app.cacheDir, "bad.pdf").apply { writeText("not a pdf") })
        tap("Convert")
        shown("Choose at least one format.")
        tap("Word")
        convert()
        shown("Could not convert bad.pdf.")
        // Calls view directly on the bad PDF posing as a .docx, so the preview fails and shows its
        // error.
        app.view(Saved("bad.docx", Uri.fromFile(File(app.cacheDir, "bad.pdf")), Engine.mimeOf("bad.docx"), File(app.cacheDir, "bad.pdf").path))
        rule.waitUntil(60_000) { rule.onAllNodesWithText("Could not show this file.").fetchSemanticsNodes().isNotEmpty() }
    }
}
