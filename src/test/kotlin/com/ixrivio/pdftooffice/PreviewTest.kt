/*
 * These tests run Engine.preview on files converted from the report PDF and check the HTML it
 * writes. One helper converts the file and checks what every format's preview must show. This
 * covers a caption for each of the two pages, the heading's 24 pt bold inline style and the table
 * cell. Each test then counts embedded base64 PNG images or checks for SVG paths. The last test
 * shows a Python failure inside preview surfacing in Kotlin as PyException with the traceback
 * text.
 */
package com.ixrivio.pdftooffice

import com.chaquo.python.PyException
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PreviewTest : EngineCase() {
    // Converts the report to ext, previews it and checks what every preview shows: a captioned
    // part per page, the heading at its size and weight, the table as a table.
    private fun view(ext: String, part: String): String {
        // preview returns the written HTML file, which is read whole.
        val html = Engine.preview(ctx, convert(ext).local(ext)).readText()
        // Captions 1 and 2 are present and 3 is absent, so there are exactly two parts.
        assertTrue(html.contains(">$part 1<") && html.contains(">$part 2<") && !html.contains(">$part 3<"))
        assertTrue(Regex("font-size:[^;\"]*24[^;\"]*;font-weight:bold[^\"]*\">Quarterly Report<").containsMatchIn(html))
        // The optional comma accepts the Excel cell, which holds the number 1250, as well as the
        // text "1,250".
        assertTrue(Regex("<td[^>]*>(<[^>]+>)*1,?250<").containsMatchIn(html))
        return html
    }

    /**
     * Counts embedded PNG images by their data-uri prefix.
     */
    private fun String.pictures() = split("src=\"data:image/png;base64,").size - 1

    @Test
    fun wordShowsPagesWithTheirArtwork() = assertEquals(2, view("docx", "Page").pictures())

    @Test
    fun excelShowsEachSheet() {
        val html = view("xlsx", "Page")
        assertTrue(Regex("<td[^>]*>(<[^>]+>)*Sales grew in every region.<").containsMatchIn(html))
    }

    /**
     * Four pictures over two slides: two per slide.
     */
    @Test
    fun powerPointShowsSlidesWithArtworkAndImages() = assertEquals(4, view("pptx", "Slide").pictures())

    @Test
    fun inDesignShowsSpreadsWithLinkedImagesAndPaths() {
        val html = view("idml", "Spread")
        assertEquals(2, html.pictures())
        assertTrue(html.contains("<svg"))
    }

    @Test
    fun damagedFileRaisesPythonsErrorInKotlin() {
        val bad = File(ctx.cacheDir, "bad.docx").apply { writeText("not a zip") }
        // The zip error is raised inside Python while it reads the file.
        val e = assertThrows(PyException::class.java) { Engine.preview(ctx, bad.path) }
        // The message starts with Python's exception class and includes the traceback.
        assertTrue(e.message, e.message!!.startsWith("zipfile.BadZipFile") && e.message!!.contains("Traceback"))
    }
}
