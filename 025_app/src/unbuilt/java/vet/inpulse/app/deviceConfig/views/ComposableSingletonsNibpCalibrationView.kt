/*
 * Holds four fixed composable fragments for the NIBP calibration screen: two right-aligned hints
 * that state the allowed pressure and gain ranges, and two one-line field labels for pressure in
 * mmHg and the new gain. Each is a parameterless @Composable lambda stored as a val on an object,
 * so every caller shares the same instance. All text is resolved through stringResource when the
 * fragment is composed, so it follows the app's current resource locale.
 */
package vet.inpulse.app.deviceConfig.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.nibp_label_newGain
import zalnenex.app.generated.resources.nibp_label_pressure_mmHg
import zalnenex.app.generated.resources.pressure_must_be_between
import zalnenex.app.generated.resources.the_gain_should_be_between_zero_dot_nine_to_one_dot_one

import org.jetbrains.compose.resources.stringResource

// Shared, capture-free composable lambdas used by the NIBP calibration view.
internal object `ComposableSingletons$NibpCalibrationViewKt` {
    /**
     * Hint row for the allowed pressure range. Arrangement.End on a full-width Row pushes the text
     * to the right edge. maxLines = 2 with an ellipsis cuts off a long translation after two
     * lines.
     */
    internal val `lambda$1677838993`: @Composable () -> Unit = {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                text = stringResource(Res.string.pressure_must_be_between),
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = MaterialTheme.typography.labelMedium
            )
        }
    }

    /**
     * Label for the pressure field, drawn in the theme's outline color and cut to one line with an
     * ellipsis.
     */
    internal val `lambda$-2041026552`: @Composable () -> Unit = {
        Text(
            text = stringResource(Res.string.nibp_label_pressure_mmHg),
            color = MaterialTheme.colorScheme.outline,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }

    /**
     * Uses the same layout as the pressure hint, but for the gain range. The range appears only in
     * the string resource, and nothing here checks a value against it.
     */
    internal val `lambda$-247233966`: @Composable () -> Unit = {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                text = stringResource(Res.string.the_gain_should_be_between_zero_dot_nine_to_one_dot_one),
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = MaterialTheme.typography.labelMedium
            )
        }
    }

    /**
     * Label for the new-gain field, styled the same way as the pressure label so the two fields
     * match.
     */
    internal val `lambda$236396863`: @Composable () -> Unit = {
        Text(
            text = stringResource(Res.string.nibp_label_newGain),
            color = MaterialTheme.colorScheme.outline,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}
