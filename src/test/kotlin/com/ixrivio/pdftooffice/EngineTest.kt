/*
 * EngineCase builds PDFs by running PyMuPDF scripts in python3. It passes them to Engine.convert
 * as the app does, with HostMedia registered for saving. Its helpers open each written Office file
 * as a zip and join the text of the named entries. EngineTest checks the structure of each output
 * format and the effect of each option. These options include editable, flow, art, shapes, group,
 * tables, styles, origFonts and ocr, along with stopping and damaged input. Most assertions count
 * or search markup substrings, so they depend on the exact XML the engine writes.
 */
package com.ixrivio.pdftooffice

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.zip.ZipFile
import javax.imageio.ImageIO
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The engine as the app calls it (saving through HostMedia), on PDFs made by PyMuPDF; outputs read at Saved.local. */
abstract class EngineCase {
    // Two pages of 400x500 pt: a 24 pt bold heading, an 11 pt body line, a ruled 2x2 table, a 24x16 px
    // image, two overlapping filled rectangles and a circle apart.
    private val report = """
    import fitz,sys
    d=fitz.open()
    for n in range(2):
        p=d.new_page(width=400,height=500)
        p.insert_text((40,60),"Quarterly Report",fontsize=24,fontname="hebo")
        p.insert_text((40,100),"Sales grew in every region.",fontsize=11,fontname="tiro")
        for y in (130,150,170): p.draw_line((40,y),(280,y))
        for x in (40,160,280): p.draw_line((x,130),(x,170))
        for i,w in enumerate(["North","South","Alpha","1,250"]): p.insert_text((45+120*(i%2),145+20*(i//2)),w,fontsize=10)
        pix=fitz.Pixmap(fitz.csRGB,(0,0,24,16),0); pix.set_rect(pix.irect,(200,30,30))
        p.insert_image((300,300,360,340),pixmap=pix)
        p.draw_rect((40,300,140,360),color=(0,0,1),fill=(1,1,0))
        p.draw_rect((120,340,200,400),color=(0,0,1),fill=(0,1,0))
        p.draw_circle((330,450),20,fill=(1,0,0))
    d.save(sys.argv[1])
    """

    // One page that is only a picture of printed words.
    protected val scan = """
    import fitz,sys
    t=fitz.open(); p=t.new_page(width=500,height=200)
    p.insert_text((40,90),"INVOICE TOTAL",fontsize=40)
    p.insert_text((40,160),"Printed words",fontsize=32)
    d=fitz.open(); d.new_page(width=500,height=200).insert_image((0,0,500,200),pixmap=p.get_pixmap(dpi=150))
    d.save(sys.argv[1])
    """

    /**
     * Looked up on every use, so it always gives the current test's application context.
     */
    protected val ctx get() = ApplicationProvider.getApplicationContext<android.content.Context>()

    /**
     * Writes to cache/in/<name>, creating the folder if needed; the default script is the two-page
     * report.
     */
    protected fun pdf(script: String = report, name: String = "report.pdf"): File {
        val f = File(ctx.cacheDir, "in/$name").apply { parentFile!!.mkdirs() }
        // stderr is merged into stdout so that a failing script's output becomes the check message
        // below.
        val p = ProcessBuilder("/usr/bin/python3", "-c", script.trimIndent(), f.path).redirectErrorStream(true).start()
        val out = p.inputStream.reader().readText()
        check(p.waitFor() == 0) { out }
        return f
    }

    /**
     * Each call registers HostMedia again, and the default argument generates a new report.pdf per
     * call. fmts is a comma list such as "docx,xlsx", and opts is a JSON object of option
     * switches.
     */
    protected fun convert(fmts: String, opts: String = "{}", file: File = pdf(), progress: Progress = Progress {}): Engine.Result {
        Robolectric.setupContentProvider(HostMedia::class.java, "media")
        return Engine.convert(ctx, Picked(Uri.fromFile(file), file.name), fmts, JSONObject(opts), null, progress)
    }

    /**
     * single() fails unless exactly one saved output ends with this extension.
     */
    protected fun Engine.Result.local(ext: String) = saved.single { it.name.endsWith(".$ext") }.local

    // The entries named by the regex part in the written file of this ext, and their text joined.
    protected fun Engine.Result.parts(ext: String, part: String) = ZipFile(local(ext)).use { z ->
        z.entries().toList().filter { it.name.matches(Regex(part)) }.sortedBy { it.name }.map { z.getInputStream(it).readBytes() }
    }

    /**
     * Joins the entries in name order, so a regex like "Spreads/.*" gives every spread's XML as
     * one string.
     */
    protected fun Engine.Result.xml(ext: String, part: String) = parts(ext, part).joinToString("\n") { String(it) }

    /**
     * Counts non-overlapping occurrences: "a<x>a".count("a") splits into 3 pieces, giving 2.
     */
    protected fun String.count(s: String) = split(s).size - 1
}

@RunWith(RobolectricTestRunner::class)
class EngineTest : EngineCase() {
    /**
     * The error text is the assertion message, so a failed conversion shows why.
     */
    private fun word(opts: String) = convert("docx", opts).also { assertTrue(it.error, it.ok) }.xml("docx", "word/document.xml")

    @Test
    fun wordPlacesEachLineWithStylesTableAndArtworkReportingPages() {
        val lines = mutableListOf<String>()
        // The progress callback collects every line the engine reports.
        val r = convert("docx", progress = Progress { lines += it })
        // One line is reported per page, followed by one for writing each format.
        assertEquals(listOf("page 1/2", "page 2/2", "writing docx"), lines)
        assertEquals("report.docx", r.saved.single().name)
        val doc = r.xml("docx", "word/document.xml")
        // One section per page of the two-page report.
        assertEquals(2, doc.count("<w:sectPr"))
        assertEquals(2, doc.count("<w:t>Quarterly Report</w:t>"))
        assertEquals(2, doc.count("<w:tbl>"))
        assertTrue(Regex("<w:tbl>.*<w:t>1,250</w:t>.*</w:tbl>").containsMatchIn(doc))
        // The text box sits at 508000 EMU, which is the 40 pt left edge times 12700 EMU per point.
        assertTrue(doc.contains("<wps:txbx>") && doc.contains("<wp:posOffset>508000</wp:posOffset>"))
        assertEquals(2, doc.count("""<w:pStyle w:val="Heading1"/>"""))
        // The PDF's bold Helvetica is written as Arial, and the Helvetica name is not carried
        // over.
        assertTrue(doc.contains("""w:ascii="Arial"""") && !doc.contains("Helvetica"))
        assertTrue(r.xml("docx", "word/styles.xml").contains("Times New Roman"))
        // behindDoc="1" places the artwork behind the text, and at least one media entry holds it.
        assertTrue(doc.contains("behindDoc=\"1\"") && r.xml("docx", "word/media/.*").isNotEmpty())
    }

    @Test
    fun excelHasASheetPerPageWithTableCellsAndRowsOfText() {
        val r = convert("xlsx")
        // One worksheet per page.
        assertEquals(2, r.xml("xlsx", "xl/workbook.xml").count("<sheet "))
        val sheet = r.xml("xlsx", "xl/worksheets/sheet1.xml")
        // Table word i goes to column A or B by i%2 and to row 3 or 4 by i//2, so "1,250" lands in
        // B4. It is stored as the number 1250 in <v>, while the others are inline strings.
        for (cell in listOf("A1\"[^>]*><is><t>Quarterly Report", "A2\"[^>]*><is><t>Sales", "A3\"[^>]*><is><t>North",
            "B3\"[^>]*><is><t>South", "B4\"[^>]*><v>1250<"))
            // Each pattern is anchored at the cell's r attribute.
            assertTrue(cell, Regex("r=\"$cell").containsMatchIn(sheet))
    }

    @Test
    fun powerPointHasASlidePerPageOfItsSizeWithTextTableAndPictures() {
        val r = convert("pptx")
        // 400 × 500 pt at 12700 EMU per point gives 5080000 × 6350000.
        assertTrue(r.xml("pptx", "ppt/presentation.xml").contains("""<p:sldSz cx="5080000" cy="6350000"/>"""))
        // The bracket is escaped because the part name is a regex and the entry is
        // "[Content_Types].xml".
        assertTrue(r.xml("pptx", "\\[Content_Types].xml").contains("/ppt/slides/slide2.xml"))
        val slide = r.xml("pptx", "ppt/slides/slide1.xml")
        // Run sizes are in hundredths of a point, so 2400 is the 24 pt heading.
        assertTrue(slide.contains("<a:t>Quarterly Report</a:t>") && slide.contains("""sz="2400" b="1""""))
        assertTrue(Regex("<a:tbl>.*<a:t>1,250</a:t>.*</a:tbl>").containsMatchIn(slide))
        // Slide one holds exactly two pictures.
        assertEquals(2, slide.count("<p:pic>"))
    }

    @Test
    fun inDesignFolderHoldsItsFramesAndLinksPlacedAtFullResolution() {
        val r = convert("idml")
        val idml = File(r.local("idml"))
        // The .idml is written inside a folder named after the input without its extension.
        assertEquals("report", idml.parentFile!!.name)
        val links = File(idml.parentFile, "Links").list().orEmpty().sorted()
        // Linked images are named image_<page>_<n>.png, with one per page here.
        assertEquals(listOf("image_1_1.png", "image_2_1.png"), links)
        // A width of 24 is the source pixmap's pixel width rather than its 60 pt placed width, so
        // the link keeps full resolution.
        assertEquals(24, ImageIO.read(File(idml.parentFile, "Links/image_1_1.png")).width)
        val spreads = r.xml("idml", "Spreads/.*")
        assertTrue(spreads.contains("LinkResourceURI=\"file:Links/image_1_1.png\""))
        // Bounds are top, left, bottom, right, so "0 0 500 400" is the whole 400 × 500 pt page.
        assertTrue(spreads.contains("GeometricBounds=\"0 0 500 400\"") && spreads.contains("<Polygon "))
        // The backreference with negative lookahead finds a path point whose LeftDirection differs
        // from its Anchor, that is, a curved point such as one on the circle.
        assertTrue(Regex("Anchor=\"([^\"]*)\" LeftDirection=\"(?!\\1\")").containsMatchIn(spreads))
        val stories = r.xml("idml", "Stories/.*")
        assertEquals(2, stories.count("<Content>Quarterly Report</Content>"))
        assertEquals(2, stories.count("<Table "))
        assertTrue(r.xml("idml", "designmap.xml").contains("<idPkg:Spread src="))
    }

    @Test
    fun editableOffMakesEachPageOnePictureAtTheDpi() {
        // At 72 dpi one point is one pixel, so the 400 pt page renders 400 px wide.
        val r = convert("docx", """{"editable":false,"dpi":72}""")
        val doc = r.xml("docx", "word/document.xml")
        assertFalse(doc.contains("Quarterly") || doc.contains("<w:tbl>"))
        // Two page pictures reference one media entry, so the identical pages share a single
        // stored image.
        assertEquals(2, doc.count("<pic:pic>"))
        assertEquals(400, ImageIO.read(r.parts("docx", "word/media/.*").single().inputStream()).width)
    }

    @Test
    fun flowWritesParagraphsInReadingOrder() {
        val doc = word("""{"flow":true}""")
        assertFalse(doc.contains("<wps:txbx>"))
        // Each position is found by the ">" before the text.
        val at = listOf("Quarterly Report", "Sales grew", "North", "1,250").map { doc.indexOf(">$it") }
        // For the list to be sorted after a first index of 0 or more, no later text may be missing
        // at -1. The words must therefore all appear, in page reading order.
        assertTrue(at.toString(), at[0] >= 0 && at == at.sorted())
    }

    @Test
    fun artOffIsTextOnlyAndShapesMakeRealShapes() {
        val none = convert("docx", """{"art":false}""")
        // With art off, no media entry is written at all.
        assertTrue(none.xml("docx", "word/media/.*").isEmpty())
        assertFalse(none.xml("docx", "word/document.xml").contains("<pic:pic>"))
        val doc = word("""{"shapes":true}""")
        // Two rectangles and one circle on each of two pages give 6 custom geometries.
        assertEquals(6, doc.count("<a:custGeom>"))
        // The first rectangle's fill (1,1,0) becomes FFFF00 and its stroke (0,0,1) becomes 0000FF.
        assertTrue(doc.contains("srgbClr val=\"FFFF00\"") && doc.contains("srgbClr val=\"0000FF\""))
        // The embedded image stays a picture on each page while the shapes become geometry.
        assertEquals(2, doc.count("<pic:pic>"))
    }

    @Test
    fun tablesOffLeavesEachCellItsOwnText() {
        val doc = word("""{"tables":false}""")
        assertFalse(doc.contains("<w:tbl>"))
        // Without tables, the cell text is still written once per page.
        assertEquals(2, doc.count("<w:t>1,250</w:t>"))
    }

    @Test
    fun stylesOffAndOriginalFontsFormatEachRunDirectly() {
        val doc = word("""{"styles":false,"origFonts":true}""")
        assertFalse(doc.contains("<w:pStyle"))
        // With origFonts, the PDF's own font names are written.
        assertTrue(doc.contains("""w:ascii="Helvetica-Bold"""") && doc.contains("""w:ascii="Times-Roman""""))
        // w:sz is in half-points, so 48 is the 24 pt heading.
        assertTrue(doc.contains("""<w:sz w:val="48"/>""") && doc.contains("<w:b/>"))
    }

    @Test
    fun powerPointGroupsTouchingShapesOnlyWithGroupOn() {
        for (group in listOf(true, false)) {
            val slide = convert("pptx", """{"shapes":true,"group":$group}""").xml("pptx", "ppt/slides/slide1.xml")
            // Slide one's three shapes are written whether grouping is on or off.
            assertEquals(3, slide.count("<a:custGeom>"))
            val grouped = slide.substringAfter("<p:grpSp>", "").substringBefore("</p:grpSp>")
            // Only the first group is read. With grouping on, it holds the two overlapping
            // rectangles, whose boxes 40–140 × 300–360 and 120–200 × 340–400 overlap, while the
            // circle stays outside.
            assertEquals(if (group) 2 else 0, grouped.count("<a:custGeom>"))
        }
    }

    @Test
    fun damagedFileIsNotConverted() {
        // Keeps only the first 300 bytes of a valid report.
        val bad = File(ctx.cacheDir, "bad.pdf").apply { writeBytes(pdf().readBytes().copyOf(300)) }
        val r = convert("docx,xlsx", file = bad)
        assertFalse(r.ok)
        // A file that cannot be read reports an error starting with "unreadable".
        assertTrue(r.error, r.error!!.startsWith("unreadable"))
        assertTrue(r.saved.isEmpty())
    }

    @Test
    fun stopBetweenPagesEndsWithNothingSaved() {
        // Clearing first means the walk below sees only files from this run.
        Engine.clearResults(ctx)
        val lines = mutableListOf<String>()
        lateinit var p: Progress
        // The callback sets stop on its first line; it is lateinit so the lambda can refer to its
        // own Progress.
        p = Progress { lines += it; p.stop = true }
        val r = convert("docx,xlsx", progress = p)
        // Only the first page is reported before the engine sees the stop.
        assertEquals(listOf("page 1/2"), lines)
        assertEquals(false to "stopped", r.ok to r.error)
        assertTrue(r.saved.isEmpty())
        // No partial output is left in the cached results.
        assertTrue(File(ctx.cacheDir, "results").walk().none { it.isFile })
    }

    @Test
    fun scannedPageIsReadOnlyWithOcrOn() {
        // The local scan is the generated file, while the property of the same name is the script.
        val scan = pdf(scan, "scan.pdf")
        val on = convert("docx", """{"ocr":true}""", scan).xml("docx", "word/document.xml")
        for (w in listOf("INVOICE", "TOTAL", "Printed", "words")) assertTrue(w, on.contains(w))
        val off = convert("docx", """{"ocr":false}""", scan).xml("docx", "word/document.xml")
        // With OCR off, the picture-only page yields none of its printed words.
        assertFalse(off.contains("INVOICE") || off.contains("Printed"))
    }
}
