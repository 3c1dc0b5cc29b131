/*
 * Holds three reusable composable lambdas as fields of one singleton object, so each lambda is
 * built once and shared by every caller. One draws a loading bar for an animated content slot,
 * keyed on a Boolean. The other two draw the same back arrow, one with a localized description and
 * one without.
 */
package vet.inpulse.app.root.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.back_icon_description
import org.jetbrains.compose.resources.stringResource

object `ComposableSingletons$OrgBillingInfosScreenKt` {

    // Shows a progress bar while loading, otherwise a spacer of the same height
    @Suppress("TestFunctionName", "ktlint:standard:function-naming")
    internal val `lambda$-580112687`: @Composable AnimatedContentScope.(Boolean) -> Unit = { showProgress: Boolean ->
        if (showProgress) {
            // Fills the full width at a fixed 4 dp height, tinted with the theme's primary color.
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth().height(4.dp),
                color = MaterialTheme.colorScheme.primary,
            )
        } else {
            // Matching the bar's height keeps content below from jumping when the Boolean flips.
            Spacer(Modifier.height(4.dp))
        }
    }

    /**
     * The description is loaded from string resources so accessibility services can announce it.
     */
    @Suppress("TestFunctionName", "ktlint:standard:function-naming")
    internal val `lambda$132806324`: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            stringResource(Res.string.back_icon_description),
        )
    }

    /**
     * A null description marks the arrow as decorative, so accessibility services skip it.
     */
    @Suppress("TestFunctionName", "ktlint:standard:function-naming")
    internal val `lambda$-1840628289`: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
    }
}
