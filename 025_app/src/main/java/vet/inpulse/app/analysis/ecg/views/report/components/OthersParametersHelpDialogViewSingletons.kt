/*
 * Holds two composable lambdas for a help dialog: a centered explanation text and a back-arrow
 * icon. Because they are stored as object properties, each lambda is created once and callers
 * receive the same instance every time.
 */
package vet.inpulse.app.analysis.ecg.views.report.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.others_parameters_explanation

import org.jetbrains.compose.resources.stringResource

internal object OthersParametersHelpDialogViewSingletons {

    /**
     * Filling the full width lets the centered alignment apply across the whole row, not just the
     * text's own width.
     */
    val othersParametersExplanationLambda: @Composable () -> Unit = @Composable {
        Text(
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
            text = stringResource(Res.string.others_parameters_explanation),
        )
    }

    /**
     * The auto-mirrored arrow flips in right-to-left layouts, and the null description leaves the
     * icon unannounced by accessibility services.
     */
    val backIconLambda: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = null
        )
    }
}
