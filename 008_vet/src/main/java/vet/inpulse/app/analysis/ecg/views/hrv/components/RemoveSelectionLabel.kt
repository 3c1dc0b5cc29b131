/*
 * Shows the localized remove-selection caption in medium body text, tinted with whatever color the
 * caller supplies.
 */
package vet.inpulse.app.analysis.ecg.views.hrv.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.remove_selection
import org.jetbrains.compose.resources.stringResource

/**
 * Because it extends AnimatedVisibilityScope, callers must place it inside an AnimatedVisibility
 * content block, where it follows that block's transitions.
 */
@Composable
fun AnimatedVisibilityScope.RemoveSelectionLabel(
    hoverSelectRegionIconColor: Color
) {
    Text(
        stringResource(Res.string.remove_selection),
        color = hoverSelectRegionIconColor,
        style = MaterialTheme.typography.bodyMedium
    )
}
