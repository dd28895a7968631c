/*
 * Draws the app's scrolling screen in Compose and routes taps to action objects that change
 * activity and settings state. ScreenContent sets the font as the default text style and forwards
 * every state holder to ScreenBody. ScreenBody stacks the header, optional About card, file
 * picker, presets, option cards, output folder, convert button, progress, status and results, then
 * adds the preview overlay when activity.viewing is set. Neither class keeps settings of its own:
 * each setting is a MutableState owned by the caller, so writes from cards, actions and presets
 * recompose the screen. The companion turns the eleven settings into JSON, compares that JSON with
 * a preset, and applies a preset before saving.
 */
package com.ixrivio.pdftooffice

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds the font plus every holder and launcher the screen needs. invoke only forwards them, so
 * rebuilding a ScreenContent loses no settings.
 */
class ScreenContent(
    private val font: TextStyle,
    private val palette: Palette,
    private val activity: MainActivity,
    private val arabic: MutableState<Boolean>,
    private val about: MutableState<Boolean>,
    private val pick: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    private val presets: MutableState<String>,
    private val editable: MutableState<Boolean>,
    private val flow: MutableState<Boolean>,
    private val art: MutableState<Boolean>,
    private val shapes: MutableState<Boolean>,
    private val group: MutableState<Boolean>,
    private val tables: MutableState<Boolean>,
    private val styles: MutableState<Boolean>,
    private val origFonts: MutableState<Boolean>,
    private val dpi: MutableIntState,
    private val ocr: MutableState<Boolean>,
    private val ocrIdml: MutableState<Boolean>,
    private val fmts: MutableState<Set<String>>,
    private val presetName: MutableState<String>,
    private val choose: ManagedActivityResultLauncher<Uri?, Uri?>,
    private val tree: MutableState<Uri?>,
) {
    @Composable
    operator fun invoke() {
        // Each Text below that gives no style inherits font. The fontSize, fontWeight and color
        // passed to single Text calls override only those properties.
        ProvideTextStyle(font) {
            // Arguments are positional and most share the type MutableState<Boolean>, so swapping
            // two still compiles and wires a switch to the wrong setting. Keep this order equal to
            // ScreenBody's constructor.
            ScreenBody(
                palette,
                activity,
                arabic,
                about,
                pick,
                presets,
                editable,
                flow,
                art,
                shapes,
                group,
                tables,
                styles,
                origFonts,
                dpi,
                ocr,
                ocrIdml,
                fmts,
                presetName,
                choose,
                tree,
            )()
        }
    }
}

class ScreenBody(
    private val palette: Palette,
    private val activity: MainActivity,
    private val arabic: MutableState<Boolean>,
    private val about: MutableState<Boolean>,
    private val pick: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    private val presets: MutableState<String>,
    private val editable: MutableState<Boolean>,
    private val flow: MutableState<Boolean>,
    private val art: MutableState<Boolean>,
    private val shapes: MutableState<Boolean>,
    private val group: MutableState<Boolean>,
    private val tables: MutableState<Boolean>,
    private val styles: MutableState<Boolean>,
    private val origFonts: MutableState<Boolean>,
    private val dpi: MutableIntState,
    private val ocr: MutableState<Boolean>,
    private val ocrIdml: MutableState<Boolean>,
    private val fmts: MutableState<Set<String>>,
    private val presetName: MutableState<String>,
    private val choose: ManagedActivityResultLauncher<Uri?, Uri?>,
    private val tree: MutableState<Uri?>
) {

    @Composable
    operator fun invoke() {
        // background comes before systemBarsPadding so the color fills behind the system bars.
        // verticalScroll comes before padding so the margins scroll with the content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(palette.bg)
                .systemBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // Header
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(
                        "PDF to Office",
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Bold,
                        color = palette.strong
                    )
                    Text(
                        T("PDFs into Word, PowerPoint, Excel and InDesign. Arabic and English, on your phone."),
                        fontSize = 13.sp,
                        color = palette.muted,
                        lineHeight = 19.sp
                    )
                }
                Spacer(Modifier.width(8.dp))
                // The label is English while arabic is true and the Arabic name otherwise.
                // selected is fixed at false, and a click goes to ArabicToggleAction with the
                // arabic holder.
                Pill(
                    label = if (arabic.value) "English" else "العربية",
                    selected = false,
                    palette = palette,
                    onClick = ArabicToggleAction(activity, arabic)
                )
                Spacer(Modifier.width(6.dp))
                // clip comes before background and clickable, so the chip color and the ripple are
                // both cut to the 36dp circle. about.value then decides whether the About card is
                // drawn.
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .clip(CircleShape)
                        .background(palette.chip)
                        .clickable(onClick = AboutToggleAction(about)),
                    contentAlignment = Alignment.Center
                ) {
                    Text("i", fontWeight = FontWeight.Bold, color = palette.strong)
                }
            }

            // About
            if (about.value) { Card(palette) { with(AboutCardContent(palette)) { Content() } } }

            // Source files
            Card(palette) { with(PickerCardContent(activity, palette, pick)) { Content() } }

            // Presets: built-in quick setups and the saved ones
            val quick = listOf(
                Triple("Ready to work", "real shapes in groups, real tables", base().put("shapes", true)),
                Triple("Looks identical", "text over a picture of the artwork", base()),
                Triple("Flowing text", "paragraphs rewrap as you type", base().put("flow", true)),
                Triple("Text only", "no pictures", base().put("flow", true).put("art", false))
            )
            // presets.value is parsed on every recomposition. Malformed or non-array text falls
            // back to an empty list instead of throwing out of composition. Each quick setup above
            // is a full base() snapshot. Text only, for example, is base with flow true and art
            // false, so it also sets dpi to 200.
            val saved: JSONArray =
                try { JSONArray(presets.value) } catch (e: Exception) { JSONArray() }
            Card(palette) {
                // The card's own receiver is passed as the call argument (this), together with
                // both lists and every holder.
                PresetsContent(quick, saved, palette, activity, editable, flow, art, shapes, group, tables, styles, origFonts, dpi, ocr, ocrIdml, fmts, presets, presetName)(this)
            }

            Card(palette) {
                // This card and the two below take the same holders in orders that differ from
                // each other and from ConvertAction. Check each constructor before reordering,
                // because a swap of two Boolean holders compiles.
                CardContent(palette, fmts, activity, editable, shapes, ocr, ocrIdml, dpi, flow, art, tables, group, origFonts, styles)(this)
            }
            Card(palette) {
                IdmlCardContent(palette, fmts, activity, editable, shapes, ocr, ocrIdml, dpi, flow, art, tables, group, origFonts, styles)(this)
            }
            Card(palette) {
                // Here Content runs inside with, so the Card lambda's receiver stays in scope as
                // an outer receiver instead of being passed as an argument.
                with(FontsAndFormatsContent(palette, origFonts, fmts, activity, editable, shapes, ocr, ocrIdml, dpi, flow, art, tables, group, styles)) { Content() }
            }

            // Output folder
            Card(palette) { with(ChooseSaveLocationContent(palette, activity, choose, tree)) { Content() } }

            // Convert
            Button(
                onClick = {
                    ConvertAction(activity, pick, fmts, tree, editable, shapes, art, flow, tables, group, origFonts, styles, ocr, ocrIdml, dpi)()
                },
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (activity.busy) palette.chip else palette.accent,
                    contentColor = if (activity.busy) palette.strong else palette.onAccent
                ),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp)
            ) {
                // Each tap builds a new ConvertAction that reads the holders as they are at that
                // moment. While activity.busy, the button takes the chip colors, and a tap reaches
                // ConvertAction's stop branch instead of starting a run.
                ButtonLabel(activity, palette)
            }

            if (activity.busy) {
                // With no progress value given, this bar is indeterminate, and it shows only while
                // busy.
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth(),
                    color = palette.accent,
                    trackColor = palette.chip
                )
            }
            if (activity.status.isNotEmpty()) {
                Text(activity.status, fontSize = 13.sp, color = palette.muted, lineHeight = 19.sp)
            }

            if (activity.results.isNotEmpty()) { Card(palette) { ResultsCard(activity, palette) } }

            Spacer(Modifier.height(20.dp))
        }

        // Full-screen preview overlaid on top of the whole UI.
        activity.viewing?.let { activity.Viewer(it, palette) }
    }

    /**
     * Preset helpers are kept here so the preset cards can use them without a ScreenBody
     * instance.
     */
    companion object {
        /**
         * Snapshot of the eleven settings as JSON. The key names must stay identical to those in
         * base() and applyPreset, because matchesPreset compares presets key by key.
         */
        internal fun cur(
            editable: MutableState<Boolean>,
            flow: MutableState<Boolean>,
            art: MutableState<Boolean>,
            shapes: MutableState<Boolean>,
            group: MutableState<Boolean>,
            tables: MutableState<Boolean>,
            styles: MutableState<Boolean>,
            origFonts: MutableState<Boolean>,
            dpi: MutableIntState,
            ocr: MutableState<Boolean>,
            ocrIdml: MutableState<Boolean>
        ): JSONObject = JSONObject()
            .put("editable", editable.value)
            .put("flow", flow.value)
            .put("art", art.value)
            .put("shapes", shapes.value)
            .put("group", group.value)
            .put("tables", tables.value)
            .put("styles", styles.value)
            .put("origFonts", origFonts.value)
            .put("dpi", dpi.intValue)
            .put("ocr", ocr.value)
            .put("ocrIdml", ocrIdml.value)

        // Default settings that the quick setups start from
        private fun base(): JSONObject = JSONObject()
            .put("editable", true)
            .put("flow", false)
            .put("art", true)
            .put("shapes", false)
            .put("group", true)
            .put("tables", true)
            .put("styles", true)
            .put("origFonts", false)
            .put("dpi", 200)
            .put("ocr", true)
            .put("ocrIdml", true)

        // True when every key of the preset has the current value
        internal fun matchesPreset(
            editable: MutableState<Boolean>,
            flow: MutableState<Boolean>,
            art: MutableState<Boolean>,
            shapes: MutableState<Boolean>,
            group: MutableState<Boolean>,
            tables: MutableState<Boolean>,
            styles: MutableState<Boolean>,
            origFonts: MutableState<Boolean>,
            dpi: MutableIntState,
            ocr: MutableState<Boolean>,
            ocrIdml: MutableState<Boolean>,
            v: JSONObject
        ): Boolean {
            // current is rebuilt on each call, and it has exactly the eleven keys that cur emits.
            val current = cur(editable, flow, art, shapes, group, tables, styles, origFonts, dpi, ocr, ocrIdml)
            // Values are compared as strings, so true matches "true" and 200 matches "200". A
            // preset key that cur lacks gives null on the left against a non-null value, so that
            // preset never matches. A preset with no keys matches anything. With dpi at 300, Looks
            // identical fails on "300" versus "200".
            return v.keys().asSequence().all { key ->
                current.opt(key)?.toString() == v.opt(key)?.toString()
            }
        }

        /**
         * Writes a preset into the holders, then saves. fmts only passes through to save, so the
         * chosen formats survive. getBoolean also accepts "true"/"false" strings, and getInt
         * truncates numbers, so 250.7 becomes 250.
         */
        internal fun applyPreset(
            editable: MutableState<Boolean>,
            flow: MutableState<Boolean>,
            art: MutableState<Boolean>,
            shapes: MutableState<Boolean>,
            group: MutableState<Boolean>,
            tables: MutableState<Boolean>,
            styles: MutableState<Boolean>,
            origFonts: MutableState<Boolean>,
            dpi: MutableIntState,
            ocr: MutableState<Boolean>,
            ocrIdml: MutableState<Boolean>,
            activity: MainActivity,
            fmts: MutableState<Set<String>>,
            v: JSONObject
        ) {
            // Only keys present in the preset are applied, and every other setting keeps its
            // current value. That is how the quick setups can list just the keys they change. A
            // value that getBoolean or getInt cannot convert throws partway through. The keys set
            // before it stay changed, and save is not reached.
            if (v.has("editable")) editable.value = v.getBoolean("editable")
            if (v.has("flow")) flow.value = v.getBoolean("flow")
            if (v.has("art")) art.value = v.getBoolean("art")
            // shapes is stored as given. ConvertAction sends shapes only while art is also true,
            // so shapes true with art false converts without shapes.
            if (v.has("shapes")) shapes.value = v.getBoolean("shapes")
            if (v.has("group")) group.value = v.getBoolean("group")
            if (v.has("tables")) tables.value = v.getBoolean("tables")
            if (v.has("styles")) styles.value = v.getBoolean("styles")
            if (v.has("origFonts")) origFonts.value = v.getBoolean("origFonts")
            // dpi is copied with no range check, so a stored zero reaches the holder unchanged.
            if (v.has("dpi")) dpi.intValue = v.getInt("dpi")
            if (v.has("ocr")) ocr.value = v.getBoolean("ocr")
            // ConvertAction later folds ocr and ocrIdml into one option. With fmts holding only
            // idml, ocr true and ocrIdml false, the option becomes false.
            if (v.has("ocrIdml")) ocrIdml.value = v.getBoolean("ocrIdml")
            // save takes fmts first and then the holders in an order different from this method's
            // parameters.
            MainActivity.save(activity, fmts, editable, shapes, ocr, ocrIdml, dpi, flow, art, tables, group, origFonts, styles)
        }
    }
}
