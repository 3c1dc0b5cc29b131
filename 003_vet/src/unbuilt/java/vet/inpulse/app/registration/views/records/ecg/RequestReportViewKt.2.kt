/*
 * Compose pieces for the ECG report request screen: a retry button, a radio-style row naming a
 * telemedicine center, a half-transparent wrapper around that row, and a reader for a Lottie
 * result's current composition. The dimmed wrapper builds a modifier and passes it to the row,
 * which applies it as the row's own modifier. No state is kept here, and the caller's isSelected
 * flag decides which radio icon is shown.
 */
package vet.inpulse.app.registration.views.records.ecg

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.RadioButtonChecked
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.github.alexzhirkevich.compottie.LottieComposition
import io.github.alexzhirkevich.compottie.LottieCompositionResult
import vet.inpulse.app.R
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineCenterDTO

// Retry button aligned to the bottom of the available space.
@Composable
private fun AnimatedVisibilityScope.retryButtonContent(
    onTryAgainRequest: () -> Unit
) {
    // fillMaxSize makes the Box take all the space it is offered, so BottomCenter can push the
    // button to the bottom edge instead of the Box just wrapping the button.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.BottomCenter
    ) {
        Button(
            onClick = onTryAgainRequest
        ) {
            Text(stringResource(R.string.ecg_record_request_report_message_try_again_button))
        }
    }
}

// Dimmed variant of the telemedicine center row.
@Composable
private fun telemedicineCenterItemContent(
    modifier: Modifier,
    isSelected: Boolean,
    telemedicineCenter: IncloudTelemedicineCenterDTO
) {
    // Alpha comes before the caller's modifier, so any background or border that modifier adds is
    // drawn at half opacity too.
    val internalModifier = Modifier
        .alpha(
            alpha = 0.5f
        )
        .then(modifier)
    telemedicineCenterItem(
        isSelected = isSelected,
        telemedicineCenter = telemedicineCenter,
        internalModifier = internalModifier
    )

}

@Composable
private fun telemedicineCenterItem(
    isSelected: Boolean,
    telemedicineCenter: IncloudTelemedicineCenterDTO,
    internalModifier: Modifier
) {
    Row(
        modifier = internalModifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The row has no click handling of its own, so any selection behaviour has to come through
        // the modifier passed in.
        Icon(
            imageVector = if (isSelected) Icons.Default.RadioButtonChecked else Icons.Default.RadioButtonUnchecked,
            contentDescription = null,
            modifier = Modifier
                .size(18.dp),
            tint = MaterialTheme.colorScheme.primary
        )

        // fillMaxWidth lets the name take whatever width is left after the 18dp icon and the 8dp
        // gap.
        Text(
            text = telemedicineCenter.name,
            modifier = Modifier.fillMaxWidth(),
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

/**
 * The composition is nullable, so callers have to handle the case where no composition is there
 * yet.
 */
private fun animatedSuccessComposition(delegate: LottieCompositionResult): LottieComposition? =
    delegate.value
