/*
 * Provides three independent composables with no shared state: a list item for a telemedicine
 * center that is tappable only when selection is allowed and it was not already requested, a
 * success animation that plays once, and a lookup from API errors to localized messages. Each
 * reads strings from the generated resources, so it must run inside composition.
 */
package vet.inpulse.app.registration.views.records.ecg

import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import org.jetbrains.compose.resources.stringResource
import io.github.alexzhirkevich.compottie.animateLottieCompositionAsState
import io.github.alexzhirkevich.compottie.LottieCompositionSpec
import io.github.alexzhirkevich.compottie.rememberLottieComposition
import io.github.alexzhirkevich.compottie.rememberLottiePainter
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.already_requested_to_this_center
import zalnenex.app.generated.resources.an_unexpected_error_occurred
import zalnenex.app.generated.resources.api_error_forbidden
import zalnenex.app.generated.resources.api_error_not_found
import zalnenex.app.generated.resources.api_error_parse_error
import zalnenex.app.generated.resources.check_your_internet_connection
import zalnenex.app.generated.resources.failed_to_load_telemedicine_centers
import zalnenex.app.generated.resources.unauthorized_access
import vet.inpulse.app.shared.views.InpTooltipView
import vet.inpulse.app.shared.views.rememberStartAlignedTooltipPositionProvider
import vet.inpulse.app.shared.views.lotties.AnimatedSuccessLottieData
import vet.inpulse.core.client.apis.ApiError
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineCenterDTO

/**
 * Chooses among three renderings: already requested (tooltip, never clickable), selection disabled
 * (plain), or selectable (clipped and clickable). alreadyRequested is checked first, so it wins
 * even when canSelect is true.
 */
@Composable
private fun TelemedicineCenterItemView(
    modifier: Modifier,
    telemedicineCenter: IncloudTelemedicineCenterDTO,
    alreadyRequested: Boolean,
    isSelected: Boolean,
    canSelect: Boolean,
    onClick: () -> Unit,
) {
    if (alreadyRequested) {
        // Already requested centers are shown with an explanatory tooltip and are not clickable
        InpTooltipView(
            text = stringResource(Res.string.already_requested_to_this_center),
            positionProvider = rememberStartAlignedTooltipPositionProvider(),
        ) {
            telemedicineCenterItemContent(
                isSelected = isSelected,
                telemedicineCenter = telemedicineCenter,
                internalModifier = modifier,
            )
        }
    } else {
        telemedicineCenterItemContent(
            internalModifier = if (!canSelect) {
                modifier
            } else {
                // Clipping comes before clickable so the press ripple stays inside the medium
                // rounded shape. The caller's modifier is chained after both, so its padding or
                // size sits inside the clickable area.
                Modifier
                    .clip(shape = MaterialTheme.shapes.medium)
                    .clickable(onClick = { onClick() })
                    .then(modifier)
            },
            isSelected = isSelected,
            telemedicineCenter = telemedicineCenter,
        )
    }
}

@Composable
fun AnimatedSuccessView(
    modifier: Modifier
) {
    // The composition is parsed from an embedded JSON string rather than a file. It is null until
    // parsing finishes, so the painter draws nothing at first.
    val composition by rememberLottieComposition(
        specProvider = { LottieCompositionSpec.JsonString(AnimatedSuccessLottieData.json) },
    )

    // With iterations = 1, progress runs from 0 to 1 once and then holds on the final frame.
    val progress by animateLottieCompositionAsState(
        composition = composition,
        iterations = 1,
    )

    // The null contentDescription makes screen readers treat the animation as decorative.
    Image(
        painter = rememberLottiePainter(
            composition = composition,
            progress = { progress },
        ),
        contentDescription = null,
        modifier = modifier,
    )
}

@Composable
private fun getSelectTelemedicineApiError(error: ApiError<Unit>): String {
    // The when has no else branch, so this compiles only while these branches cover every ApiError
    // case. A new case needs its own branch here.
    return when (error) {
        ApiError.Unauthorized -> stringResource(Res.string.unauthorized_access)
        ApiError.NotFound -> stringResource(Res.string.api_error_not_found)
        ApiError.Forbidden -> stringResource(Res.string.api_error_forbidden)
        ApiError.ParseError -> stringResource(Res.string.api_error_parse_error)
        is ApiError.NetworkError -> stringResource(Res.string.check_your_internet_connection)
        is ApiError.OtherError -> stringResource(Res.string.an_unexpected_error_occurred)
        is ApiError.EndpointError -> return stringResource(Res.string.failed_to_load_telemedicine_centers)
    }
}
