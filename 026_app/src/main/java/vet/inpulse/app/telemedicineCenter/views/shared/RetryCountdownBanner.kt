package vet.inpulse.app.telemedicineCenter.views.shared

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.cancel

import org.jetbrains.compose.resources.stringResource

/**
 * The cancel icon carries a localized content description so screen readers announce it, since it
 * is likely the only content of its button.
 */
@Composable
private fun CancelIcon() {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = stringResource(Res.string.cancel),
        modifier = Modifier.size(18.dp)
    )
}
