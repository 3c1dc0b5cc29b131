/*
 * Renders the state-driven parts of an ECG report request screen, a checkout panel and an error
 * row, from a RequestReportState. requestReportContent and errorContent each wrap their body in
 * AnimatedContent keyed on the whole state, so each state change animates from the old content to
 * the new. The checkout panel appears only for WaitingCheckout and the error row only for the
 * SelectTelemedicineCenter.Error cases; other states give empty content. Confirming the checkout
 * is handed back through the onCheckoutConfirmRequest callback.
 */
package vet.inpulse.app.registration.views.records.ecg

import androidx.compose.animation.AnimatedContent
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

// Shows an error row only while the state is a telemedicine center selection error.
@Composable
private fun errorStateRow(
  errorColor: Color,
  animatedContentScope: AnimatedContentScope,
  state: RequestReportState,
) {
  // The smart cast narrows state, so the when below only has to cover the Error cases.
  if (state is RequestReportState.SelectTelemedicineCenter.Error) {
    // The 32dp start padding is the same indent the checkout panel uses, so the two line up.
    Row(
      modifier =
        Modifier
          .padding(start = 32.dp, bottom = 8.dp, top = 8.dp)
          .fillMaxWidth(),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      // With a null contentDescription the icon is decorative, and the message is carried by the
      // text.
      Icon(
        imageVector = Icons.Default.ErrorOutline,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = errorColor,
      )
      Text(
        text = when (state) {
          // The two fixed cases map to string resources, while an Api error's text is built from
          // the error value it carries.
          RequestReportState.SelectTelemedicineCenter.Error.EmptyTelemedicineCenters ->
            stringResource(Res.string.no_telemedicine_centers_linked_to_this_org)

          RequestReportState.SelectTelemedicineCenter.Error.NoTelemedicineCenterAvailable ->
            stringResource(Res.string.no_telemedicine_center_available)

          is RequestReportState.SelectTelemedicineCenter.Error.Api ->
            getSelectTelemedicineApiError(state.error)
        },
        modifier = Modifier.fillMaxWidth(),
        color = errorColor,
        style = MaterialTheme.typography.bodyMedium,
      )
    }
  }
}

/**
 * Shows the checkout view for WaitingCheckout and nothing for any other state, passing
 * onCheckoutConfirmRequest straight through as the confirm action.
 */
@Composable
private fun requestReportContent(requestReportState: RequestReportState, onCheckoutConfirmRequest: () -> Unit) {
  AnimatedContent(
    targetState = requestReportState,
  ) { state ->
    when (state) {
      is RequestReportState.WaitingCheckout -> {
        EcgReportCheckoutView(
          modifier =
            Modifier
              .fillMaxWidth()
              .padding(start = 32.dp),
          requestDetails = state.requestDetails,
          onConfirmRequest = onCheckoutConfirmRequest,
        )
      }

      else -> Unit
    }
  }
}

/**
 * The row itself decides whether to draw anything, so a switch to a non-error state animates the
 * row away to empty.
 */
@Composable
private fun errorContent(requestReportState: RequestReportState, errorColor: Color) {
  AnimatedContent(
    targetState = requestReportState,
  ) { state ->
    errorStateRow(
      errorColor = errorColor,
      animatedContentScope = this@AnimatedContent,
      state = state,
    )
  }
}
