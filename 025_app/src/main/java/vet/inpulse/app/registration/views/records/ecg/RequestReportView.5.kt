package vet.inpulse.app.registration.views.records.ecg

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.RadioButtonChecked
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import io.github.alexzhirkevich.compottie.LottieComposition
import io.github.alexzhirkevich.compottie.LottieCompositionResult
import kotlin.uuid.Uuid
import vet.inpulse.app.registration.viewModels.records.ecg.TelemedicineCenterItem
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineCenterDTO

/**
 * Draws one center as a radio-style row; the icon alone shows selection, so the row needs a click
 * handler from the caller to be selectable.
 */
@Composable
private fun telemedicineCenterItem(
    isSelected: Boolean,
    telemedicineCenter: IncloudTelemedicineCenterDTO,
    internalModifier: Modifier,
) {
    Row(
        modifier = internalModifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = if (isSelected) {
                Icons.Default.RadioButtonChecked
            } else {
                Icons.Default.RadioButtonUnchecked
            },
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
        Text(
            text = telemedicineCenter.name,
            modifier = Modifier.fillMaxWidth(),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

// Half-transparent variant of the center row.
@Composable
private fun fadedTelemedicineCenterItem(
    modifier: Modifier,
    isSelected: Boolean,
    telemedicineCenter: IncloudTelemedicineCenterDTO,
) {
    // The fade is applied before the caller's modifier, so a caller's own alpha multiplies with
    // 0.5 rather than replacing it.
    telemedicineCenterItem(isSelected, telemedicineCenter, Modifier.alpha(0.5f).then(modifier))
}

/**
 * These one-line readers each return the current state value; reading them inside a composable
 * subscribes it to that state.
 */
private fun telemedicineCenters(state: State<List<TelemedicineCenterItem>>): List<TelemedicineCenterItem> = state.value

private fun selectedTelemedicineCenter(state: State<Uuid>): Uuid = state.value

private fun selectTelemedicineCenterCircleState(state: State<CircleState>): CircleState = state.value

private fun checkoutCircleState(state: State<CircleState>): CircleState = state.value

private fun sendingExamCircleState(state: State<CircleState>): CircleState = state.value

private fun requestCircleState(state: State<CircleState>): CircleState = state.value

private fun telemedicineCenterLabel(state: State<String>): String = state.value

private fun sendingExamLabel(state: State<String>): String = state.value

private fun requestReportLabel(state: State<String>): String = state.value

/**
 * Null while the animation composition has not finished loading or failed to load.
 */
private fun animatedSuccess(result: LottieCompositionResult): LottieComposition? = result.value
