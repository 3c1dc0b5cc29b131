/*
 * Holds two composable row-scope lambdas with the same content: each shows the
 * select-a-complex-button string resource as label-large text.
 */
package vet.inpulse.app.analysis.shared.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.jetbrains.compose.resources.stringResource
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.select_a_complex_button

internal val `lambda-1`: @Composable (RowScope.() -> Unit) = { Text(
    text = stringResource(resource = Res.string.select_a_complex_button),
    style = MaterialTheme.typography.labelLarge,
) }

/**
 * Same content as `lambda-1` but a separate value, so a caller can pass either one.
 */
internal val `lambda-2`: @Composable (RowScope.() -> Unit) = { Text(
    text = stringResource(resource = Res.string.select_a_complex_button),
    style = MaterialTheme.typography.labelLarge,
) }
