/*
 * These tests check MainActivity's own screen work without converting anything. They cover the
 * language, the about text, the picked-file list, the option switches and their dependencies,
 * presets, and the save folder. Pickers are answered through shadowed activity results, with the
 * expected action asserted first. Each piece of state is checked again after restart(), which
 * recreates the activity. switch(i) addresses toggles by their index in semantics order; the
 * comment in the options test gives that order.
 */
package com.ixrivio.pdftooffice

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The screen's own jobs, tapped in the running app; a restart is the activity created anew. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class ScreenTest {
    /**
     * The rule launches MainActivity for each test and gives node finders and the activity
     * scenario.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun tap(text: String, i: Int = 0) = rule.onAllNodesWithText(text)[i].performScrollTo().performClick()
    private fun shown(text: String) = rule.onNodeWithText(text).assertExists()
    private fun gone(text: String) = rule.onNodeWithText(text).assertDoesNotExist()
    /**
     * Indexes every toggleable node on screen, so adding or moving a switch shifts these indexes.
     */
    private fun switch(i: Int) = rule.onAllNodes(isToggleable())[i]
    /**
     * Waits for idle so the recreated screen is composed before the next check.
     */
    private fun restart() = rule.activityRule.scenario.recreate().also { rule.waitForIdle() }

    // The system picker answers the last request with these uris.
    private fun answer(action: String, data: Intent) {
        // Checking the action makes a wrong picker fail here rather than at a later assertion.
        val started = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(action, started.intent.action)
        shadowOf(rule.activity).receiveResult(started.intent, Activity.RESULT_OK, data)
        rule.waitForIdle()
    }

    @Test
    fun startsWithTheWholeScreen() {
        // Every one of these must appear exactly once on the first screen.
        for (t in listOf("PDF to Office", "العربية", "i", "Choose PDF files", "Presets", "Microsoft Office", "InDesign", "Fonts and styles", "Save to", "Convert")) shown(t)
    }

    @Test
    fun languageSwitchesAndIsKept() {
        // Switches to Arabic; the language button then reads "English".
        tap("العربية")
        shown("اختر ملفات PDF"); shown("English"); gone("Choose PDF files")
        restart()
        shown("اختر ملفات PDF")
        tap("English")
        shown("Choose PDF files")
    }

    @Test
    fun infoButtonShowsAndHidesAbout() {
        tap("i")
        shown("Runs on your phone. Nothing is sent anywhere.")
        tap("i")
        gone("Runs on your phone. Nothing is sent anywhere.")
    }

    @Test
    fun pickedFilesAreListedRemovedAndCleared() {
        // With no files picked, Convert opens the file picker instead.
        tap("Convert")
        // An .ai file is accepted next to a PDF and labelled "AI".
        val clip = ClipData.newRawUri(null, Uri.parse("file:///sdcard/a.pdf")).apply { addItem(ClipData.Item(Uri.parse("file:///sdcard/b.ai"))) }
        answer(Intent.ACTION_OPEN_DOCUMENT, Intent().apply { clipData = clip })
        shown("a.pdf"); shown("b.ai"); shown("AI"); shown("2 files")
        // Removes the first listed file, a.pdf.
        tap("✕")
        gone("a.pdf"); shown("1 file")
        tap("Choose PDF files")
        // A single pick comes back as data rather than clipData, and it adds to the list.
        answer(Intent.ACTION_OPEN_DOCUMENT, Intent().setData(Uri.parse("file:///sdcard/c.pdf")))
        shown("2 files")
        tap("Clear")
        // After clearing, the empty list shows its hint again.
        gone("b.ai"); shown("PDF or Illustrator (.ai)")
    }

    @Test
    fun optionsFollowTheirChainsAndAreRestored() {
        // editable, art, shapes, group, tables, ocr, ocrIdml, styles
        switch(3).assertIsNotEnabled()
        // Group (3) starts disabled. Choosing PowerPoint and turning on Editable shapes (2)
        // enables it.
        tap("PowerPoint"); tap("Editable shapes")
        switch(2).assertIsOn(); switch(3).assertIsEnabled()
        tap("Pictures and drawings")
        // Turning art (1) off also disables shapes and group beneath it.
        switch(1).assertIsOff(); switch(2).assertIsNotEnabled(); switch(3).assertIsNotEnabled()
        // Word and PowerPoint are turned off and InDesign on, leaving only idml, as the prefs
        // below confirm.
        tap("Sharp"); tap("Word"); tap("PowerPoint"); tap("InDesign (.idml)")
        // With only InDesign chosen, editable (0) is disabled while tables, ocrIdml and styles
        // stay available.
        switch(0).assertIsNotEnabled(); switch(4).assertIsEnabled(); switch(6).assertIsEnabled(); switch(7).assertIsEnabled()
        // Turns paragraph styles off and original fonts on.
        tap("Paragraph styles"); tap("Original fonts")
        restart()
        // After the restart, each switch is back as left, and shapes remains on even while
        // disabled.
        switch(0).assertIsNotEnabled(); switch(1).assertIsOff(); switch(2).assertIsOn(); switch(6).assertIsEnabled(); switch(7).assertIsOff()
        val prefs = rule.activity.prefs
        // The chosen formats are stored as a string set.
        assertEquals(setOf("idml"), prefs.getStringSet("fmts", null))
        // After the taps above, the stored dpi reads 300.
        assertEquals(300, prefs.getInt("dpi", 0))
        assertEquals(true, prefs.getBoolean("origFonts", false))
    }

    @Test
    fun presetsApplySaveReplaceAndDelete() {
        // This preset turns art (1) off.
        tap("Text only")
        switch(1).assertIsOff()
        tap("Save")
        // Saving without a name is refused with a message.
        shown("Type a name for these settings first.")
        rule.onNode(hasSetTextAction()).performTextInput("Mine, a name longer than forty characters in all")
        // Input is cut at 40 characters, ending at "character".
        rule.onNode(hasSetTextAction()).assertTextEquals("Mine, a name longer than forty character")
        tap("Save")
        shown("Saved as “Mine, a name longer than forty character”.")
        // This preset turns art back on.
        tap("Looks identical")
        switch(1).assertIsOn()
        restart()
        // The saved preset survives a restart and reapplies art off.
        tap("Mine, a name longer than forty character")
        switch(1).assertIsOff()
        // The ✕ beside the preset deletes it.
        tap("✕")
        gone("Mine, a name longer than forty character")
    }

    @Test
    fun saveToFolderIsKeptUntilBackToDownloads() {
        tap("Change")
        val tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Reports")
        // The tree id "primary:Reports" is shown by its folder name, Reports.
        answer(Intent.ACTION_OPEN_DOCUMENT_TREE, Intent().setData(tree))
        shown("Reports")
        restart()
        shown("Reports")
        tap("Back to Downloads")
        shown("Downloads › PDF to Office")
        restart()
        // After going back to Downloads and restarting, the folder button is gone, so that choice
        // was kept too.
        gone("Back to Downloads")
    }
}
