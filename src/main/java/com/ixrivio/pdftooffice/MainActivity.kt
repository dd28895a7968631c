/*
 * Defines two color palettes, a font family and small Compose building blocks: a rounded panel
 * card, selectable pill buttons with self-shrinking labels, file-type badges and switch rows. Each
 * building block takes a Palette and reads only its named colors (panel, accent, chip, strong,
 * muted, onAccent, line). None of them holds selection state. Pill and Toggle report clicks
 * through callbacks, so the caller keeps the state. When disabled, both drop to 40% opacity and
 * stop taking clicks.
 */
package com.ixrivio.pdftooffice

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import java.io.File
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Both palettes pass ten colors by position, so any new color must go in at the same position in
 * each.
 */
private val Dark = Palette(
    Color(0xFF0A0F1A), Color(0xFF151D2E), Color(0xFF243049), Color(0xFF222C42), Color(0xFFEEF1F6),
    Color(0xFF8A96AD), Color(0xFFFFFFFF), Color(0xFF4FD1C5), Color(0xFF06231F), Color(0xFFFF9B8A),
)

private val Light = Palette(
    Color(0xFFF6F7F9), Color(0xFFFFFFFF), Color(0xFFDFE4EE), Color(0xFFE3E8F2), Color(0xFF1B2333),
    Color(0xFF5F6B82), Color(0xFF0B1220), Color(0xFF138A80), Color(0xFFFFFFFF), Color(0xFFC0392B),
)

/**
 * Each weight maps to its own font resource, from 400 up to 700.
 */
val Montserrat = FontFamily(
    Font(R.font.montserrat_arabic_400, FontWeight.Normal),
    Font(R.font.montserrat_arabic_500, FontWeight.Medium),
    Font(R.font.montserrat_arabic_600, FontWeight.SemiBold),
    Font(R.font.montserrat_arabic_700, FontWeight.Bold),
)

/**
 * Clipping comes before the background so the fill gets the rounded corners, and padding comes
 * last so it falls inside the colored area.
 */
@Composable
fun Card(c: Palette, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(c.panel).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

/**
 * The modifier order matters here: the fade covers everything, and the click area is clipped to
 * the rounded shape and includes the padding. When selected is true, the fill and the text switch to the
 * accent pair.
 */
@Composable
fun Pill(label: String, selected: Boolean, palette: Palette, modifier: Modifier = Modifier, sub: String? = null, enabled: Boolean = true, onClick: () -> Unit) {
    Column(
        modifier = modifier.alpha(if (enabled) 1f else 0.4f).clip(RoundedCornerShape(20.dp)).background(if (selected) palette.accent else palette.chip).clickable(enabled = enabled, onClick = onClick).padding(horizontal = 6.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The label is shrunk rather than wrapped, so every pill keeps a single line.
        FitText(label, if (selected) palette.onAccent else palette.strong, 14.sp)
        if (sub != null) Text(sub, color = if (selected) palette.onAccent else palette.muted, fontSize = 11.sp, maxLines = 1)
    }
}

// Shrinks the font step by step until the single line fits; drawn only once settled.
@Composable
private fun FitText(text: String, color: Color, size: TextUnit) {
    // Both states are keyed on text, so a new label starts again from the full size and hidden.
    var fontSize by remember(text) { mutableStateOf(size) }
    // The text is not drawn until ready, so the user never sees the overflowing in-between sizes.
    var ready by remember(text) { mutableStateOf(false) }
    // Each overflowing layout cuts the size by 8%: 14 becomes 12.88, then 11.85, 10.90, 10.03,
    // 9.23 and 8.49. At that point the value is no longer above 9, so the text is shown even if it
    // still overflows.
    Text(
        text = text,
        modifier = Modifier.drawWithContent { if (ready) drawContent() },
        color = color,
        fontSize = fontSize,
        fontWeight = FontWeight.SemiBold,
        softWrap = false,
        maxLines = 1,
        onTextLayout = { r ->
            if (r.didOverflowWidth && fontSize.value > 9f) fontSize = (fontSize.value * 0.92f).sp else ready = true
        },
    )
}

@Composable
fun Badge(ext: String) {
    // Extensions are matched exactly and case-sensitively, so "PDF" falls through to the gray
    // default as "PDF".
    val (l, bg, fg) = when (ext) {
        "docx" -> Triple("Word", Color(0xFF2B579A), Color.White)
        "pptx" -> Triple("PowerPoint", Color(0xFFC43E1C), Color.White)
        "xlsx" -> Triple("Excel", Color(0xFF217346), Color.White)
        "idml" -> Triple("InDesign", Color(0xFF49021F), Color.White)
        "pdf"  -> Triple("PDF", Color(0xFFD93025), Color.White)
        "ai"   -> Triple("AI", Color(0xFFFF9A00), Color(0xFF330000))
        else   -> Triple(ext.uppercase(), Color(0xFF5F6B82), Color.White)
    }
    // Padding is applied after the background, so the colored chip surrounds the label.
    Text(l, modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(bg).padding(horizontal = 6.dp, vertical = 2.dp), color = fg, fontSize = 11.sp, fontWeight = FontWeight.Bold, maxLines = 1)
}

/**
 * Tapping anywhere on the row sends onChange(!checked), while the Switch sends its own new value, so both
 * paths reach the caller the same way.
 */
@Composable
fun Toggle(label: String, desc: String, checked: Boolean, palette: Palette, enabled: Boolean = true, onChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().alpha(if (enabled) 1f else 0.4f).clickable(enabled = enabled, onClick = { onChange(!checked) }),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight makes the text column take the leftover width, which pushes the Switch to the
        // end.
        Column(modifier = Modifier.weight(1f)) {
            Text(label, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            Text(desc, color = palette.muted, fontSize = 12.sp, lineHeight = 17.sp)
        }
        Switch(
            checked = checked,
            onCheckedChange = onChange,
            enabled = enabled,
            colors = SwitchDefaults.colors(
                checkedThumbColor = palette.onAccent,
                checkedTrackColor = palette.accent,
                uncheckedTrackColor = palette.chip,
                uncheckedBorderColor = palette.line,
            ),
        )
    }
}

/**
 * The app's one screen. It holds the state that the cards and actions read and write, keeps the
 * settings, presets, folder and results in [prefs], and runs conversions on a worker thread.
 */
class MainActivity : ComponentActivity() {
    var busy by mutableStateOf(false)
    var status by mutableStateOf("")
    var progress: Progress? = null
    val picked = mutableStateListOf<Picked>()
    val results = mutableStateListOf<Saved>()
    var viewing by mutableStateOf<Saved?>(null)
    val prefs: SharedPreferences by lazy { getSharedPreferences("settings", MODE_PRIVATE) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        L.load(this)
        val p = prefs
        val arabic = mutableStateOf(L.arabic)
        val about = mutableStateOf(false)
        val presets = mutableStateOf(p.getString("presets", null) ?: "[]")
        val editable = mutableStateOf(p.getBoolean("editable", true))
        val flow = mutableStateOf(p.getBoolean("flow", false))
        val art = mutableStateOf(p.getBoolean("art", true))
        val shapes = mutableStateOf(p.getBoolean("shapes", false))
        val group = mutableStateOf(p.getBoolean("group", true))
        val tables = mutableStateOf(p.getBoolean("tables", true))
        val styles = mutableStateOf(p.getBoolean("styles", true))
        val origFonts = mutableStateOf(p.getBoolean("origFonts", false))
        val dpi = mutableIntStateOf(p.getInt("dpi", 200))
        val ocr = mutableStateOf(p.getBoolean("ocr", true))
        val ocrIdml = mutableStateOf(p.getBoolean("ocrIdml", true))
        val fmts = mutableStateOf(p.getStringSet("fmts", null)?.toSet() ?: setOf("docx"))
        val presetName = mutableStateOf("")
        val tree = mutableStateOf(p.getString("tree", null)?.let(Uri::parse))
        JSONArray(p.getString("results", null) ?: "[]").let { a ->
            for (i in 0 until a.length()) a.getJSONObject(i).let {
                results += Saved(it.getString("name"), Uri.parse(it.getString("uri")), it.getString("mime"), it.optString("local"))
            }
        }
        setContent {
            val palette = if (isSystemInDarkTheme()) Dark else Light
            val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
                for (uri in uris) picked += Picked(uri, Engine.nameOf(this, uri))
            }
            val choose = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
                if (uri != null) {
                    contentResolver.takePersistableUriPermission(
                        uri, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
                    )
                    prefs.edit().putString("tree", uri.toString()).apply()
                    tree.value = uri
                }
            }
            // T() reads L.arabic, which Compose doesn't track: the screen is composed anew in the other language.
            key(arabic.value) {
                ScreenContent(
                    TextStyle(fontFamily = Montserrat, color = palette.text), palette, this, arabic, about, pick, presets,
                    editable, flow, art, shapes, group, tables, styles, origFonts, dpi, ocr, ocrIdml, fmts, presetName, choose, tree,
                )()
            }
        }
    }

    /** Converts every picked file in turn into [fmts], off the main thread. */
    fun run(fmts: Set<String>, options: JSONObject, tree: Uri?) {
        val files = picked.toList()
        val where = tree?.let { Engine.folderLabel(it) } ?: "${T("Downloads")} › ${Engine.DOWNLOADS_FOLDER}"
        val page = Regex("""page (\d+)/(\d+)""")
        val p = Progress { line ->
            val m = page.matchEntire(line)
            runOnUiThread { status = if (m == null) line else T("Page %d of %d", m.groupValues[1].toInt(), m.groupValues[2].toInt()) }
        }
        progress = p
        busy = true
        status = T("Getting ready…")
        thread {
            var last = ""
            try {
                Engine.start(this)
                for (file in files) {
                    if (p.cancelled()) break
                    runOnUiThread { status = T("Converting %s…", file.name) }
                    val r = try {
                        Engine.convert(this, file, fmts.joinToString(","), options, tree, p)
                    } catch (e: Exception) {
                        Engine.Result(false, emptyList(), e.message, "")
                    }
                    last = if (r.ok) T("Saved in %s", where) else T("Could not convert %s.", file.name)
                    runOnUiThread { results += r.saved; saveResults() }
                }
            } catch (e: Exception) {
                last = e.message ?: e.toString()
            }
            runOnUiThread {
                status = if (p.cancelled()) T("Stopped.") else last
                progress = null
                busy = false
            }
        }
    }

    fun saveResults() {
        val a = JSONArray()
        for (s in results) a.put(JSONObject().put("name", s.name).put("uri", s.uri.toString()).put("mime", s.mime).put("local", s.local))
        prefs.edit().putString("results", a.toString()).apply()
    }

    fun view(saved: Saved) {
        viewing = saved
    }

    fun open(saved: Saved) {
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(saved.uri, saved.mime)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            status = T("No app on this phone opens this file.")
        }
    }

    fun share(saved: Saved) {
        val intent = Intent(Intent.ACTION_SEND).setType(saved.mime).putExtra(Intent.EXTRA_STREAM, saved.uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(intent, saved.name))
    }

    /** The full-screen preview of one result: the page Engine.preview writes, in a WebView. */
    @Composable
    fun Viewer(saved: Saved, palette: Palette) {
        var page by remember(saved) { mutableStateOf<File?>(null) }
        var failed by remember(saved) { mutableStateOf(false) }
        LaunchedEffect(saved) {
            try {
                page = withContext(Dispatchers.IO) { Engine.preview(this@MainActivity, saved.local) }
            } catch (e: Exception) {
                failed = true
            }
        }
        Column(Modifier.fillMaxSize().background(palette.bg).systemBarsPadding()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(saved.name, Modifier.weight(1f).padding(horizontal = 16.dp), color = palette.strong, fontWeight = FontWeight.Bold, maxLines = 1)
                Text("✕", Modifier.clickable(onClick = ClearViewingAction(this@MainActivity)).padding(16.dp), color = palette.strong)
            }
            val shown = page
            when {
                failed -> Text(T("Could not show this file."), Modifier.padding(16.dp), color = palette.warn)
                shown == null -> Text(T("Getting the pages ready…"), Modifier.padding(16.dp), color = palette.muted)
                else -> AndroidView(factory = WebViewFactory(shown), modifier = Modifier.fillMaxSize())
            }
        }
    }

    companion object {
        /** Stores every setting that the screen restores at the next start. */
        fun save(
            activity: MainActivity,
            fmts: MutableState<Set<String>>,
            editable: MutableState<Boolean>,
            shapes: MutableState<Boolean>,
            ocr: MutableState<Boolean>,
            ocrIdml: MutableState<Boolean>,
            dpi: MutableIntState,
            flow: MutableState<Boolean>,
            art: MutableState<Boolean>,
            tables: MutableState<Boolean>,
            group: MutableState<Boolean>,
            origFonts: MutableState<Boolean>,
            styles: MutableState<Boolean>,
        ) {
            activity.prefs.edit()
                .putStringSet("fmts", fmts.value)
                .putBoolean("editable", editable.value)
                .putBoolean("shapes", shapes.value)
                .putBoolean("ocr", ocr.value)
                .putBoolean("ocrIdml", ocrIdml.value)
                .putInt("dpi", dpi.intValue)
                .putBoolean("flow", flow.value)
                .putBoolean("art", art.value)
                .putBoolean("tables", tables.value)
                .putBoolean("group", group.value)
                .putBoolean("origFonts", origFonts.value)
                .putBoolean("styles", styles.value)
                .apply()
        }
    }
}
