package vet.inpulse.app.registration.views.records.ecg

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.already_requested_to_this_center
import zalnenex.app.generated.resources.an_unexpected_error_occurred
import zalnenex.app.generated.resources.api_error_forbidden
import zalnenex.app.generated.resources.api_error_not_found
import zalnenex.app.generated.resources.api_error_parse_error
import zalnenex.app.generated.resources.check_your_internet_connection
import zalnenex.app.generated.resources.failed_to_load_telemedicine_centers
import zalnenex.app.generated.resources.unauthorized_access
import io.github.alexzhirkevich.compottie.LottieCompositionSpec
import io.github.alexzhirkevich.compottie.animateLottieCompositionAsState
import io.github.alexzhirkevich.compottie.rememberLottieComposition
import io.github.alexzhirkevich.compottie.rememberLottiePainter
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.views.InpTooltipView
import vet.inpulse.app.shared.views.lotties.AnimatedSuccessLottieData
import vet.inpulse.app.shared.views.rememberStartAlignedTooltipPositionProvider
import vet.inpulse.core.client.apis.ApiError
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineCenterDTO

@Composable
private fun TelemedicineCenterItemView(
    modifier: Modifier,
    telemedicineCenter: IncloudTelemedicineCenterDTO,
    alreadyRequested: Boolean,
    isSelected: Boolean,
    canSelect: Boolean,
    onClick: () -> Unit
) {
    // Shared row layout so both the tooltip and the clickable branches render the same content.
    @Composable
    fun item(internalModifier: Modifier) {
        Row(
            modifier = internalModifier,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A null onClick leaves selection to the enclosing row, so the whole row (not just the
            // radio) toggles, and a disabled row gives no separate target.
            RadioButton(selected = isSelected, onClick = null)
            Text(text = telemedicineCenter.name)
        }
    }

    if (alreadyRequested) {
        // Centers that were already requested are not clickable and explain why in a tooltip
        InpTooltipView(
            text = stringResource(Res.string.already_requested_to_this_center),
            positionProvider = rememberStartAlignedTooltipPositionProvider()
        ) {
            // The caller's modifier is applied unchanged here, so an already requested center
            // never receives a click handler, whatever canSelect says.
            item(modifier)
        }
    } else {
        // When selection is not allowed the row shows its state but takes no clicks and gets no
        // ripple or clip.
        val clickableModifier = if (canSelect) {
            Modifier
                .clip(MaterialTheme.shapes.medium)
                .clickable { onClick() }
        } else {
            Modifier
        }
        // The clickable and clip come before the caller's modifier, so the ripple is clipped to
        // the medium shape and the click area covers whatever padding or size the caller adds
        // after it.
        item(clickableModifier.then(modifier))
    }
}

@Composable
fun AnimatedSuccessView(
    modifier: Modifier
) {
    val animatedSuccess by rememberLottieComposition {
        LottieCompositionSpec.JsonString(AnimatedSuccessLottieData.json)
    }
    // One iteration plays the success animation once and holds on the last frame; the progress
    // stays at its start until the composition has loaded.
    val animatedSuccessLottieProgress = animateLottieCompositionAsState(
        composition = animatedSuccess,
        iterations = 1
    )
    Image(
        painter = rememberLottiePainter(
            composition = animatedSuccess,
            progress = { animatedSuccessLottieProgress.value }
        ),
        contentDescription = null,
        modifier = modifier
    )
}

@Composable
private fun getSelectTelemedicineApiError(error: ApiError<Unit>): String {
    // The when is exhaustive over ApiError, so adding a new error subtype will not compile until
    // it gets a message here.
    return when (error) {
        is ApiError.Unauthorized -> stringResource(Res.string.unauthorized_access)
        is ApiError.NotFound -> stringResource(Res.string.api_error_not_found)
        is ApiError.Forbidden -> stringResource(Res.string.api_error_forbidden)
        is ApiError.ParseError -> stringResource(Res.string.api_error_parse_error)
        is ApiError.NetworkError -> stringResource(Res.string.check_your_internet_connection)
        is ApiError.OtherError -> stringResource(Res.string.an_unexpected_error_occurred)
        is ApiError.EndpointError -> stringResource(Res.string.failed_to_load_telemedicine_centers)
    }
}
