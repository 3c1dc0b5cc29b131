/*
 * Holds three composable lambdas for the anesthetic record info view: two error-tinted status
 * icons and one record info view filled with sample values. Being properties of an object, each
 * lambda is created once and the same instance is returned on every access.
 */
package vet.inpulse.app.registration.views.records.anesthetic

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.SyncProblem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import vet.inpulse.app.shared.viewModels.ChartPreviewState

/**
 * Has no state beyond these read-only lambda fields, so reading them in any order has no side
 * effects.
 */
internal object `ComposableSingletons$AnestheticRecordInfoViewKt` {
    /**
     * The null content description leaves the icon out of accessibility announcements. The tint is
     * read from MaterialTheme when the lambda runs, so it follows the enclosing color scheme.
     */
    internal val lambda_1227132000: @Composable () -> Unit =
        { Icon(imageVector = Icons.Default.ErrorOutline, contentDescription = null, tint = MaterialTheme.colorScheme.error) }

    /**
     * Builds the same kind of error-colored icon as the previous field, only with a different
     * glyph.
     */
    internal val lambda397358548: @Composable () -> Unit =
        { Icon(imageVector = Icons.Default.SyncProblem, contentDescription = null, tint = MaterialTheme.colorScheme.error) }

    // Record info view filled with sample data and no-op callbacks
    internal val lambda_1544684343: @Composable () -> Unit =
        {
            AnestheticRecordInfoView(
                Modifier.padding(horizontal = 16.dp).fillMaxWidth(),
                ChartPreviewState.Idle,
                "20/12/2023 - 14:30",
                "123798",
                null,
                "erroee x230213",
                "ECG",
                "Beethoven",
                "Dr. Anesthetist",
                "Dr. Surgeon",
                "Dr. FirstAuxiliary",
                "Dr. SecondAuxiliary",
                "Dr. Establishment",
                {},
                {},
                {},
                {},
                {},
                {},
                {},
                {},
                {},
                {},
                {},
                {},
                {},
                {},
            )
        }
}
