/*
 * Holds two parameterless composable lambdas as stored values; each shows one localized text
 * label.
 */
package vet.inpulse.app.acquisition.nibp.views.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.fixed_text
import zalnenex.app.generated.resources.sleep_text
import org.jetbrains.compose.resources.stringResource

object `ComposableSingletons$NibpAutomaticModeConfigIntervalViewKt` {
    /**
     * stringResource resolves the label during composition, so it follows the current locale.
     */
    internal val `lambda$176322275`: @Composable () -> Unit = {
        Text(stringResource(Res.string.fixed_text))
    }
    internal val `lambda$-1237591270`: @Composable () -> Unit = {
        Text(stringResource(Res.string.sleep_text))
    }
}
