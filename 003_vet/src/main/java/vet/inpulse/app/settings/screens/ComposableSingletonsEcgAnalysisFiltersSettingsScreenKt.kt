/*
 * Keeps two icon composables as object fields so each lambda is built once and reused: an
 * unlabelled back arrow and an add icon with a localized label.
 */
package vet.inpulse.app.settings.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.add
import org.jetbrains.compose.resources.stringResource

internal object ComposableSingletonsEcgAnalysisFiltersSettingsScreenKt {
    /**
     * The back arrow has a null description, so accessibility services treat it as decorative.
     */
    internal val `lambda$-1925762483`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = null as String?
        )
    }

    /**
     * Unlike the arrow, this icon gets its label from stringResource during composition, so the
     * text follows the current locale.
     */
    internal val `lambda$-1367755904`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = stringResource(Res.string.add)
        )
    }
}
