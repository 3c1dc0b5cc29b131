/*
 * Renders a stateless form for one monitor event: a date-time field, four chips that pick the
 * event type, and a description field that appears only for the custom type. Every value and error
 * message comes from the caller, and every edit goes back out through a callback, so the only
 * state held here is the scroll position. Chip labels come from an injected StringsRepository,
 * while field labels come from generated string resources. A scrollbar in the same Box shares the
 * column's ScrollState through an adapter.
 */
package vet.inpulse.app.registration.views.records.anesthetic.trans.events

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Done
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.event
import zalnenex.app.generated.resources.time_of_event_text
import zalnenex.app.generated.resources.type_of_event_text
import org.jetbrains.compose.resources.stringResource
import org.jetbrains.compose.ui.tooling.preview.Preview
import org.koin.compose.koinInject
import vet.inpulse.app.registration.views.shared.CustomTextField
import vet.inpulse.app.registration.views.shared.DateTimeField
import vet.inpulse.app.registration.views.shared.ElevatedFilterChipItemView
import vet.inpulse.app.shared.utils.ErrorMessage
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberScrollbarAdapter
import vet.inpulse.core.models.model.MonitorEventType
import vet.inpulse.core.models.repository.StringsRepository

/**
 * A null eventType selects no chip and hides the description field, and a null description is
 * shown as an empty field. No callback changes what is displayed: the caller must pass the new
 * value back in before the screen updates.
 */
@Composable
internal fun MonitorEventProfileView(
    modifier: Modifier,
    eventType: MonitorEventType?,
    dateTime: String?,
    customEventDescription: String?,
    dateTimeErrorMessage: ErrorMessage?,
    customEventDescriptionErrorMessage: ErrorMessage?,
    changeEventTypeRequest: (MonitorEventType) -> Unit,
    onEnterKeyPressed: () -> Unit,
    openDateTimerPickerRequest: () -> Unit,
    clearDateTimeRequest: () -> Unit,
    changeCustomEventDescriptionRequest: (String) -> Unit,
) {
    // Resolved through Koin and used only to turn each MonitorEventType into its chip label.
    val stringsRepository = koinInject<StringsRepository>()
    // The same ScrollState drives both the column's verticalScroll and the scrollbar adapter,
    // which keeps the scrollbar thumb in step with the content.
    val scrollState = rememberScrollState()
    val adapterScroll = inpRememberScrollbarAdapter(scrollState)
    // A Box is used so the scrollbar can be aligned to the end edge of the scrolling column.
    Box(
        modifier = modifier,
    ) {
        // Padding comes after verticalScroll, so it belongs to the scrolled content and moves with
        // it instead of staying fixed.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(scrollState)
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The field is not typed into. A change request opens the picker, the clear action
                // empties the value, and any error message is passed straight through.
                DateTimeField(
                    modifier = Modifier.fillMaxWidth(),
                    errorMessage = dateTimeErrorMessage,
                    label = stringResource(Res.string.time_of_event_text),
                    value = dateTime,
                    onDateChangeRequest = openDateTimerPickerRequest,
                    onClearAction = clearDateTimeRequest,
                )
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // A heading for the chip group, using the theme's variant color and bodyLarge
                // style.
                Text(
                    text = stringResource(Res.string.type_of_event_text),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
            // Each chip has weight 1f, so the pair splits the row evenly after the 8dp gap. For
            // example, a 300dp row gives each chip (300 − 8) / 2 = 146dp.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Whether a chip is selected depends only on whether eventType equals its type.
                // Tapping a chip that is already selected sends the same type again and does not
                // clear the selection.
                ElevatedFilterChipItemView(
                    selectedChip = eventType == MonitorEventType.SURGERY_START,
                    chipName = stringsRepository.getMonitorEventType(MonitorEventType.SURGERY_START),
                    shape = CircleShape,
                    leadingIcon = {
                        Icon(
                            Icons.Default.Done,
                            contentDescription = null,
                        )
                    },
                    onChipSelected = { changeEventTypeRequest(MonitorEventType.SURGERY_START) },
                    modifier = Modifier.weight(1f),
                )
                ElevatedFilterChipItemView(
                    selectedChip = eventType == MonitorEventType.SURGERY_END,
                    chipName = stringsRepository.getMonitorEventType(MonitorEventType.SURGERY_END),
                    shape = CircleShape,
                    leadingIcon = {
                        Icon(
                            Icons.Default.Done,
                            contentDescription = null,
                        )
                    },
                    onChipSelected = { changeEventTypeRequest(MonitorEventType.SURGERY_END) },
                    modifier = Modifier.weight(1f),
                )
            }
            // The second row follows the same layout for DEATH and CUSTOM.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                ElevatedFilterChipItemView(
                    selectedChip = eventType == MonitorEventType.DEATH,
                    chipName = stringsRepository.getMonitorEventType(MonitorEventType.DEATH),
                    shape = CircleShape,
                    leadingIcon = {
                        Icon(
                            Icons.Default.Done,
                            contentDescription = null,
                        )
                    },
                    onChipSelected = { changeEventTypeRequest(MonitorEventType.DEATH) },
                    modifier = Modifier.weight(1f),
                )
                // Selecting CUSTOM also controls whether the description field below is visible.
                ElevatedFilterChipItemView(
                    selectedChip = eventType == MonitorEventType.CUSTOM,
                    chipName = stringsRepository.getMonitorEventType(MonitorEventType.CUSTOM),
                    shape = CircleShape,
                    leadingIcon = {
                        Icon(
                            Icons.Default.Done,
                            contentDescription = null,
                        )
                    },
                    onChipSelected = { changeEventTypeRequest(MonitorEventType.CUSTOM) },
                    modifier = Modifier.weight(1f),
                )
            }
            // The field animates in and out as eventType becomes or stops being CUSTOM. Hiding it
            // does not clear customEventDescription, so an earlier description is still there if
            // CUSTOM is chosen again.
            AnimatedVisibility(
                visible = eventType == MonitorEventType.CUSTOM,
            ) {
                // This handler is set on the field's outer modifier, so it sees key events that
                // reach the field's own modifier chain.
                CustomTextField(
                    modifier = Modifier
                        .onKeyEvent { keyEvent ->
                            // Enter submits the custom event description
                            if (keyEvent.key == Key.Enter) {
                                // Only key-up submits: the field itself consumes the key-down of
                                // Enter (ImeAction.Done), so one press submits once.
                                if (keyEvent.type == KeyEventType.KeyUp) onEnterKeyPressed()
                                // Both the key-down and key-up of Enter are reported as handled,
                                // so neither one reaches the handlers that enclose the field.
                                true
                            } else {
                                // Any other key is left unhandled here and keeps propagating as
                                // usual.
                                false
                            }
                        }
                        .fillMaxWidth(),
                    value = customEventDescription ?: "",
                    onValueChangeRequest = changeCustomEventDescriptionRequest,
                    label = stringResource(Res.string.event),
                    keyboardOptions = KeyboardOptions(
                        imeAction = ImeAction.Done,
                    ),
                    errorMessage = customEventDescriptionErrorMessage,
                )
            }
        }
        // The scrollbar is declared after the column, so it is drawn on top at the end edge and
        // follows adapterScroll.
        InpScrollbarView(
            modifier = Modifier.align(Alignment.CenterEnd),
            adapter = adapterScroll,
            isVertical = true,
        )
    }
}

/**
 * The preview passes DEATH, so the DEATH chip is selected and the custom description field stays
 * hidden even though a description value is supplied.
 */
@Preview
@Composable
fun ManageEventsDialogViewPreview() {
    // MaterialTheme supplies the color scheme and typography that the heading Text reads.
    MaterialTheme {
        // All callbacks are no-ops, so the previewed form never changes in response to input.
        MonitorEventProfileView(
            modifier = Modifier,
            eventType = MonitorEventType.DEATH,
            dateTime = "Some date time",
            customEventDescription = "Some custom event description",
            dateTimeErrorMessage = null,
            customEventDescriptionErrorMessage = null,
            changeEventTypeRequest = {},
            onEnterKeyPressed = {},
            openDateTimerPickerRequest = {},
            clearDateTimeRequest = {},
            changeCustomEventDescriptionRequest = {},
        )
    }
}
