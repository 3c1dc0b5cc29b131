/*
 * Renders a close icon button for the logo cropper; a click calls done(false) on the given
 * CropState, and the icon carries the localized close label.
 */
package vet.inpulse.app.root.screens.orgDashboard

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.attafitamim.krop.core.crop.CropState
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.close
import org.jetbrains.compose.resources.stringResource

@Composable
private fun OrgLogoCropCloseButton(cropState : CropState) {
    // The click lambda is remembered per CropState, so it is rebuilt only when a different state
    // is passed.
    IconButton(
        onClick = remember(cropState) {{ cropState.done(false) }}
    ) {
        Icon(Icons.Filled.Close, contentDescription = stringResource(Res.string.close))
    }
}
