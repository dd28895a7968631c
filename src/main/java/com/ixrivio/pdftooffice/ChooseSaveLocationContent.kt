/*
 * Renders the save-destination section: a heading, a tappable row naming the current folder, and a
 * link back to the default. The chosen folder lives in the shared tree state, where null means the
 * Downloads default. The row launches choose to change the folder, and the link clears both tree
 * and the stored "tree" preference. Both controls ignore taps while activity.busy is true.
 */
package com.ixrivio.pdftooffice

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Text content for the save-location control panel.
class ChooseSaveLocationContent(
    private val palette: Palette,
    private val activity: MainActivity,
    private val choose: ManagedActivityResultLauncher<Uri?, Uri?>,
    private val tree: MutableState<Uri?>,
) {
    @Composable
    fun ColumnScope.Content() {
        Text(T("Save to"), fontWeight = FontWeight.Bold, color = palette.strong)
        // The whole row, Change label included, is one tap target.
        Row(
            modifier = Modifier.fillMaxWidth().clickable(
                enabled = !activity.busy, onClick = { choose.launch(null) },
            ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // When t is null the label falls back to Downloads joined with
            // Engine.DOWNLOADS_FOLDER; otherwise Engine.folderLabel names the picked folder, cut
            // to two lines.
            val t = tree.value
            Text(
                t?.let { Engine.folderLabel(it) } ?: "${T("Downloads")} › ${Engine.DOWNLOADS_FOLDER}",
                fontSize = 14.sp, modifier = Modifier.weight(1f),
                overflow = TextOverflow.Ellipsis, maxLines = 2,
            )
            Text(
                T("Change"),
                color = palette.accent, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(8.dp),
            )
        }
        // The link appears only once a folder is picked, because a null tree already means
        // Downloads.
        if (tree.value != null) {
            Text(
                T("Back to Downloads"),
                color = palette.accent, fontSize = 13.sp, fontWeight = FontWeight.Medium,
                modifier = Modifier.clickable(enabled = !activity.busy) {
                    // Removing the saved key as well as clearing tree keeps the preference in step
                    // with the screen; the row then shows the Downloads label and this link
                    // disappears.
                    activity.prefs.edit().remove("tree").apply(); tree.value = null
                }.padding(vertical = 4.dp),
            )
        }
    }
}
