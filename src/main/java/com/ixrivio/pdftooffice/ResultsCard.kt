/*
 * Lays out the results section of a column. A header row shows the result count and, only when the
 * activity is idle, a Clear list action. Below it comes one row per entry in activity.results.
 * Each row hands its clicks back to the activity's view, open and share methods.
 */
package com.ixrivio.pdftooffice

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File

// The results list: a title row (count + clear), then one row per result with view/open/share.
@Composable
fun ColumnScope.ResultsCard(activity: MainActivity, palette: Palette) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(T("Results"), color = palette.strong, fontWeight = FontWeight.Bold)
            Spacer(Modifier.width(8.dp))
            // weight(1f) makes the count text take the spare width, which pushes Clear list to the
            // row's end.
            Text(filesPhrase(activity.results.size), modifier = Modifier.weight(1f), color = palette.muted, fontSize = 12.sp)
            // The in-memory list is emptied first, then Engine.clearResults and saveResults run in
            // that order.
            if (!activity.busy) Text(T("Clear list"), modifier = Modifier.clickable { activity.results.clear(); Engine.clearResults(activity); activity.saveResults() }
                .padding(6.dp), color = palette.accent, fontWeight = FontWeight.SemiBold)
        }
        // toList() iterates a copy rather than the live results collection.
        activity.results.toList().forEach { file ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The extension is the text after the last dot, lowercased: report.PDF gives pdf,
                // and a name without a dot gives the empty default.
                val ext = file.name.substringAfterLast('.', "").lowercase()
                Badge(ext)
                Spacer(Modifier.width(8.dp))
                Text(file.name, modifier = Modifier.weight(1f), fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // View appears only when the local path is non-empty and that file still exists on
                // disk.
                if (file.local.isNotEmpty() && File(file.local).exists())
                    Text(T("View"), modifier = Modifier.clip(RoundedCornerShape(10.dp)).background(palette.accent)
                        .clickable { activity.view(file) }.padding(horizontal = 12.dp, vertical = 6.dp), color = palette.onAccent,
                        fontSize = 13.sp, fontWeight = FontWeight.Bold)
                // Open and Share are shown on every row, whether or not a local copy exists.
                Text(T("Open"), modifier = Modifier.clickable { activity.open(file) }.padding(8.dp), color = palette.accent, fontWeight = FontWeight.SemiBold)
                Text(T("Share"), modifier = Modifier.clickable { activity.share(file) }.padding(8.dp), color = palette.accent, fontWeight = FontWeight.SemiBold)
            }
        }
}
