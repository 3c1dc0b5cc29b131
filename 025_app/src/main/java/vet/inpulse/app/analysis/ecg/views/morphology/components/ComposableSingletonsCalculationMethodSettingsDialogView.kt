/*
 * Holds ready-made composable lambdas for dialog slots: centered title texts, a back arrow, and an
 * OK button body made of a check icon plus a localized label. Because they are stored values, they
 * pass directly as slot parameters, and their strings resolve at composition.
 */
package vet.inpulse.app.analysis.ecg.views.morphology.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Done
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.ecg_parameters
import zalnenex.app.generated.resources.ok
import zalnenex.app.generated.resources.select_calculation_method
import org.jetbrains.compose.resources.stringResource

/**
 * fillMaxWidth lets TextAlign.Center center the title across the whole slot; a Text that wraps its
 * content would show no centering.
 */
internal val selectCalculationMethodText: @Composable () -> Unit = {
    Text(
        text = stringResource(Res.string.select_calculation_method),
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth()
    )
}

/**
 * A null contentDescription marks the arrow as decorative for accessibility, and AutoMirrored
 * flips it in right-to-left layouts.
 */
internal val backIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = null
    )
}

/**
 * The RowScope receiver limits use to Row-based slots such as Button content, which places the
 * icon before the label.
 */
internal val okButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Default.Done,
        contentDescription = null
    )
    Text(
        text = stringResource(Res.string.ok),
        style = MaterialTheme.typography.bodyMedium
    )
}

/**
 * Centered like selectCalculationMethodText, for the ECG parameters title.
 */
internal val ecgParametersText: @Composable () -> Unit = {
    Text(
        text = stringResource(Res.string.ecg_parameters),
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth()
    )
}

/**
 * Same arrow as backIcon.
 */
internal val backIconAlt: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = null
    )
}

/**
 * Same icon and label as okButtonContent.
 */
internal val okButtonContentAlt: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Default.Done,
        contentDescription = null
    )
    Text(
        text = stringResource(Res.string.ok),
        style = MaterialTheme.typography.bodyMedium
    )
}
