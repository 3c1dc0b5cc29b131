/*
 * Shows an error row, an icon plus a message, for the telemedicine-center selection step, but only
 * when the given request-report state is one of that step's error variants. For any other state it
 * shows nothing. The instance keeps one color, which both the icon and the text use. The message
 * comes from string resources for the two fixed errors, and from getSelectTelemedicineApiError,
 * given the carried error, for API failures.
 */
package vet.inpulse.app.registration.views.records.ecg

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.no_telemedicine_center_available
import zalnenex.app.generated.resources.no_telemedicine_centers_linked_to_this_org

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.registration.viewModels.records.ecg.RequestReportState

/**
 * Content for the SelectTelemedicineCenter error states - shows an error icon and message.
 */
internal class ErrorMessageContent(private val errorColor: Color) {

    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        state: RequestReportState,
    ) {
        // The type check smart-casts state, so the when below only has to tell the Error subtypes
        // apart.
        if (state is RequestReportState.SelectTelemedicineCenter.Error) {
            // The 32dp start inset matches the one WaitingCheckoutContent uses, so the views line
            // up when one replaces the other.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .padding(start = 32.dp, top = 8.dp, bottom = 8.dp)
                    .fillMaxWidth()
            ) {
                // A null content description makes the icon decorative, so accessibility services
                // read only the message text.
                Icon(
                    imageVector = Icons.Default.ErrorOutline,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = errorColor,
                )
                // Because it is used as an expression, this when must cover every Error subtype,
                // so a new subtype needs its own branch here.
                val errorMessage = when (state) {
                    RequestReportState.SelectTelemedicineCenter.Error.EmptyTelemedicineCenters -> stringResource(
                        Res.string.no_telemedicine_centers_linked_to_this_org
                    )

                    RequestReportState.SelectTelemedicineCenter.Error.NoTelemedicineCenterAvailable -> stringResource(
                        Res.string.no_telemedicine_center_available
                    )

                    is RequestReportState.SelectTelemedicineCenter.Error.Api -> getSelectTelemedicineApiError(
                        state.error
                    )
                }
                Text(
                    text = errorMessage,
                    color = errorColor,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }

}
