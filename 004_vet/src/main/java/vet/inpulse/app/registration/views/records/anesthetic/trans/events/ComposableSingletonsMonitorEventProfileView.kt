/*
 * Holds two reusable composable blocks, each drawing the filled check icon at 18 dp with a
 * localized content description read from the generated string resources.
 */
package vet.inpulse.app.registration.views.records.anesthetic.trans.events

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.check_icon_description
import org.jetbrains.compose.resources.stringResource

/**
 * Created once when the top-level properties are initialized, so every caller gets this same
 * lambda instance.
 */
internal val lambda666692583: @Composable () -> Unit = @Composable {
    Icon(
        imageVector = Icons.Default.Check,
        contentDescription = stringResource(Res.string.check_icon_description),
        modifier = Modifier.size(18.dp)
    )
}

/**
 * Draws the same icon, size and description as the block above; the two differ only in name.
 */
internal val lambda818762014: @Composable () -> Unit = @Composable {
    Icon(
        imageVector = Icons.Default.Check,
        contentDescription = stringResource(Res.string.check_icon_description),
        modifier = Modifier.size(18.dp)
    )
}
