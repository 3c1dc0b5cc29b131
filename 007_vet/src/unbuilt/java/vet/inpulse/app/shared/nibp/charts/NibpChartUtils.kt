/*
 * Two composables draw axis text for the NIBP charts in the theme's onBackground color. Titles use
 * titleSmall, labels the smaller bodySmall, and each passes its modifier straight to Text.
 */
package vet.inpulse.app.shared.nibp.charts

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow

@Composable
fun NibpAxisTitle(title: String, modifier: Modifier = Modifier) {
    Text(
        text = title,
        color = MaterialTheme.colorScheme.onBackground,
        style = MaterialTheme.typography.titleSmall,
        modifier = modifier,
    )
}

@Composable
fun NibpAxisLabel(label: String, modifier: Modifier = Modifier) {
    // A label is held to one line and cut with an ellipsis when it is too long.
    Text(
        color = MaterialTheme.colorScheme.onBackground,
        style = MaterialTheme.typography.bodySmall,
        text = label,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        modifier = modifier,
    )
}
