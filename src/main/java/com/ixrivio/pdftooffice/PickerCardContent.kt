/*
 * Lays out the file-picking card: a header row with a summary and a Clear link, one row per picked
 * file with a type badge and a remove mark, and a button that opens the picker. Each composition
 * reads activity.picked and activity.busy. The click handlers are small action objects that change
 * those same activity fields, which is what redraws the card. While busy is true, the Clear link
 * and remove marks are not drawn and the button is disabled, so the list cannot change during
 * work.
 */
package com.ixrivio.pdftooffice

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class PickerCardContent(
    private val activity: MainActivity,
    private val palette: Palette,
    private val pick: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
) {
    @Composable
    fun ColumnScope.Content() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // With nothing picked, the label names the accepted formats; otherwise filesPhrase
            // gets the count, for example 3 when three files are picked.
            Text(
                if (activity.picked.isEmpty()) T("PDF or Illustrator (.ai)")
                else filesPhrase(activity.picked.size),
                Modifier.weight(1f), color = palette.muted, fontSize = 13.sp,
            )
            // Clear appears only when there is something to clear and no work is running.
            if (activity.picked.isNotEmpty() && !activity.busy) {
                Text(
                    T("Clear"),
                    Modifier.clickable(onClick = ClearPickedAction(activity)).padding(6.dp),
                    color = palette.accent, fontWeight = FontWeight.SemiBold,
                )
            }
        }
        // The loop runs over a copy made by toList, so a removal from activity.picked does not
        // change the list being drawn.
        activity.picked.toList().forEach { picked ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Only the lowercased name is checked, so "Logo.AI" gets the "ai" badge, while
                // "scan.pdf" or any other ending gets "pdf".
                Badge(if (picked.name.lowercase().endsWith(".ai")) "ai" else "pdf")
                Spacer(Modifier.width(8.dp))
                Text(
                    picked.name, Modifier.weight(1f), fontSize = 14.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (!activity.busy)
                    Text(
                        "✕", Modifier.clickable(onClick = RemovePickedAction(activity, picked)).padding(8.dp),
                        color = palette.muted,
                    )
            }
        }
        // A new PickFilesAction wraps the launcher on each composition; enabled is tied to busy,
        // so no new pick can start while work runs.
        Button(
            onClick = PickFilesAction(pick),
            modifier = Modifier.fillMaxWidth().height(48.dp),
            enabled = !activity.busy,
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = palette.chip, contentColor = palette.strong),
        ) { pickButtonLabel() }
    }
    // The pick button's text.
    @Composable
    private fun pickButtonLabel() {
        Text(T("Choose PDF files"), fontWeight = FontWeight.SemiBold)
    }
}
