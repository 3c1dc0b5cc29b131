/*
 * Shows a Material 3 date picker inside a fixed-height box that scrolls in both directions, and
 * reports the selected date to the caller. The selection lives in a remembered DatePickerState,
 * and a LaunchedEffect keyed on the selected millis sends each change to onDateChanged. A
 * horizontal scrollbar sits over the bottom edge and shares the column's horizontal scroll state.
 * By default the year range ends at the current year.
 */
package vet.inpulse.app.registration.views.shared

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DatePicker
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import kotlin.ranges.IntRange
import kotlin.time.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.inp_scrollbar.inpLocalScrollbarStyle
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberScrollbarAdapter

@Composable
fun DatePickerView(
    modifier: Modifier,
    initialSelectedDateMillis: Long,
    yearRange: IntRange = 1970..getThisYear(),
    showSelectButton: Boolean,
    onDateChanged: (Long?) -> Unit,
    openTimerPickerRequest: () -> Unit = {}
) {
    // Initial values are read when the state is first remembered, so later changes to these
    // parameters do not reset the picker.
    val dateState = rememberDatePickerState(
        initialSelectedDateMillis = initialSelectedDateMillis,
        yearRange = yearRange
    )

    val verticalDatePicker = rememberScrollState()
    val horizontalDatePicker = rememberScrollState()
    // Wraps the same horizontal state used by the column, so the bottom scrollbar follows the
    // content's horizontal scroll.
    val horizontalDatePickerAdapter = inpRememberScrollbarAdapter(horizontalDatePicker)
    // Also runs on first composition, so the caller gets the initial selection, which may be null,
    // before any user change.
    LaunchedEffect(dateState.selectedDateMillis) { onDateChanged(dateState.selectedDateMillis) }
    Box(modifier = modifier.height(460.dp)) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(verticalDatePicker)
                .horizontalScroll(horizontalDatePicker),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            DatePicker(
                dateState, modifier = Modifier
                    .padding(top = 8.dp, end = inpLocalScrollbarStyle.current.thickness)
                    .size(360.dp)
                    .clip(MaterialTheme.shapes.medium),
                title = null,
                headline = null,
                showModeToggle = false
            )
            AnimatedVisibility(visible = showSelectButton) {
                // The button passes no date; the caller relies on the value already sent through
                // onDateChanged.
                Button(onClick = openTimerPickerRequest) {
                    Text(text = "Select...")
                }
            }
        }
        InpScrollbarView(
            horizontalDatePickerAdapter,
            modifier = Modifier.align(Alignment.BottomCenter),
            isVertical = false
        )
    }
}

/**
 * Reads the system clock in the device's default time zone each time a default range is built.
 */
private fun getThisYear(): Int {
    val now = Clock.System.now()
    val dateTime = now.toLocalDateTime(TimeZone.currentSystemDefault())
    return dateTime.year
}
