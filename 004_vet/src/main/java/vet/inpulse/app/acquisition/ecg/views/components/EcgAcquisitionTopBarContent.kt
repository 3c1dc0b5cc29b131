/*
 * Shows a fixed "Picture in Picture" label as top-bar content, in the theme's large body text
 * style.
 */
package vet.inpulse.app.acquisition.ecg.views.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

@Composable
fun EcgAcquisitionTopBarContent() {
    // Ellipsis applies only if the parent limits the height, because no maxLines is set.
    Text(
        text = "Picture in Picture",
        style = MaterialTheme.typography.bodyLarge,
        overflow = TextOverflow.Ellipsis,
    )
}
