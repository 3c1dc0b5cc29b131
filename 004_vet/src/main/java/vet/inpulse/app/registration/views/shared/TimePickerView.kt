/*
 * Shows a Material 3 time picker inside a fixed-height scrollable area with an overlaid scrollbar,
 * and reports each picked hour and minute to the caller. The picker state keys a launched effect
 * that calls back on every change, while one scroll state is shared by the column and the
 * scrollbar adapter.
 */
package vet.inpulse.app.registration.views.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerLayoutType
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberScrollbarAdapter

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TimePickerView(
  modifier: Modifier,
  selectedHour: Int,
  selectedMinute: Int,
  onDateTimeChanged: (Int, Int) -> Unit
) {
  // The state is created once with 12-hour display (the false flag) and then keeps its own hour
  // and minute, so later changes to selectedHour or selectedMinute do not move the picker.
  val timeState = rememberTimePickerState(selectedHour, selectedMinute, false)
  val scrollState = rememberScrollState()
  // Built from the same scroll state as the column below, so the scrollbar follows and drives that
  // column's offset.
  val scrollbarAdapter = inpRememberScrollbarAdapter(scrollState)

  // Report the picked time whenever hour or minute changes
  LaunchedEffect(
    timeState.hour, timeState.minute
  ) {
    // Also runs on first composition, so the caller gets the initial time, e.g. 9 and 30, before
    // any user input; hour is reported in 0–23 even in 12-hour display.
    onDateTimeChanged(timeState.hour, timeState.minute)
  }

  // The fixed 400 dp height bounds the column, letting the taller vertical picker layout scroll
  // inside it.
  BoxWithConstraints(modifier = modifier.height(400.dp)) {
    Column(
      modifier = Modifier.fillMaxWidth().verticalScroll(scrollState),
      verticalArrangement = Arrangement.spacedBy(8.dp),
      horizontalAlignment = Alignment.Start
    ) {
      TimePicker(
        state = timeState,
        modifier = Modifier.fillMaxWidth(),
        layoutType = TimePickerLayoutType.Vertical
      )
    }
    // Placed after the column so it draws on top of it at the right edge.
    InpScrollbarView(
      adapter = scrollbarAdapter,
      modifier = Modifier.align(Alignment.CenterEnd),
      isVertical = true
    )
  }
}
