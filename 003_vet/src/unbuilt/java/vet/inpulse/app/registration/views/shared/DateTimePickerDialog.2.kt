/*
 * Shows a dialog that edits a single epoch-millisecond timestamp as a date, a time, or a date
 * followed by a time. DateTimePickerDialog wraps DateTimePickerView in a Dialog. The view keeps
 * the working timestamp in saveable state and derives its local wall-clock form in the system time
 * zone. It swaps between DatePickerView and TimePickerView with a horizontal slide. Each edit
 * rebuilds a LocalDateTime that keeps the untouched fields and converts it back to epoch
 * milliseconds, and the result reaches the caller only through the save button.
 * CustomTimePickerView is a separate time-only screen that reports hour and minute straight to its
 * caller.
 */
package vet.inpulse.app.registration.views.shared

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlin.time.Instant
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime

@Composable
fun DateTimePickerDialog(
    title: String,
    selectedDateTime: Long,
    onlySelectDate: Boolean = false,
    onlySelectTime: Boolean = false,
    isInCompactScreen: Boolean = false,
    onDismissRequest: () -> Unit,
    onDateSaveRequest: (Long) -> Unit,
) {
    // On compact screens usePlatformDefaultWidth is false, so the platform's default dialog width
    // limit is dropped and the content's own 400 dp width applies. Outside taps and the view's
    // close button both end in onDismissRequest.
    Dialog(
        onDismissRequest = onDismissRequest,
        properties = DialogProperties(
            usePlatformDefaultWidth = !isInCompactScreen,
        ),
    ) {
        DateTimePickerView(
            modifier = Modifier
                .width(400.dp)
                .clip(MaterialTheme.shapes.medium)
                .background(MaterialTheme.colorScheme.surface),
            title = title,
            selectedDateTime = selectedDateTime,
            onlySelectDate = onlySelectDate,
            onlySelectTime = onlySelectTime,
            onDismissRequest = onDismissRequest,
            onDateSaveRequest = onDateSaveRequest,
        )
    }
}

/**
 * The close button only dismisses. The confirm button re-sends the selectedHour and selectedMinute
 * it was given and then dismisses, so the caller must feed values received through onTimeChanged
 * back into these parameters, or confirm sends the old time.
 */
@Composable
fun CustomTimePickerView(
    modifier: Modifier = Modifier,
    title: String,
    selectedHour: Int,
    selectedMinute: Int,
    onDismissRequest: () -> Unit,
    onTimeChanged: (hour: Int, minute: Int) -> Unit,
) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        TopAppBar(
            title = {
                Text(text = title)
            },
            navigationIcon = {
                IconButton(onClick = { onDismissRequest() }) {
                    closeIcon()
                }
            },
            actions = {
                IconButton(onClick = {
                    onTimeChanged(selectedHour, selectedMinute)
                    onDismissRequest()
                }) {
                    confirmIcon()
                }
            },
        )

        // Every change in the picker is forwarded at once, before any confirm, so onTimeChanged
        // can fire many times in one session.
        TimePickerView(
            Modifier.fillMaxSize(),
            selectedHour,
            selectedMinute,
        ) { hour, minute ->
            onTimeChanged(hour, minute)
        }
    }
}

/**
 * selectedDateTime is read only on first composition because the rememberSaveable below has no
 * keys. A later value from the caller does not reset an edit in progress. Edits reach the caller
 * only when onDateSaveRequest is called, and the view never dismisses itself after saving.
 */
@Composable
fun DateTimePickerView(
    modifier: Modifier = Modifier,
    title: String,
    selectedDateTime: Long,
    onlySelectDate: Boolean = false,
    onlySelectTime: Boolean = false,
    onDismissRequest: () -> Unit,
    onDateSaveRequest: (Long) -> Unit,
) {

    // Starts on the time page only when onlySelectTime is set and onlySelectDate is not. If both
    // flags are set, it starts on the date page.
    var showTimePicker by rememberSaveable { mutableStateOf(!onlySelectDate && onlySelectTime) }
    var selectedDate by rememberSaveable { mutableStateOf(selectedDateTime) }
    // The zone is captured once and used for every local conversion here, so a zone change while
    // the view is open is not picked up.
    val timeZone = remember { TimeZone.currentSystemDefault() }

    // Keying remember on selectedDate rebuilds the derived state on each edit. As a result,
    // dateTime always mirrors the latest selection and supplies the untouched fields when the
    // other picker changes one part.
    val dateTime by remember(selectedDate, timeZone) {
        derivedStateOf {
            Instant.fromEpochMilliseconds(selectedDate)
                .toLocalDateTime(
                    timeZone,
                )
        }
    }

    // Container for all components
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        TopAppBar(
            title = {
                Text(text = title)
            },
            navigationIcon = {
                IconButton(onClick = {
                    if (showTimePicker && !onlySelectTime) {
                        showTimePicker = false
                    } else {
                        onDismissRequest()
                    }
                }) {
                    pickerIcon()
                }
            },
            actions = {
                AnimatedVisibility(
                    visible = onlySelectDate || showTimePicker,
                ) {
                    // Save is visible only in date-only mode or on the time page, so in the
                    // combined flow the user passes through the time page before saving.
                    IconButton(onClick = {
                        onDateSaveRequest(selectedDate)
                    }) {
                        saveIcon()
                    }
                }
            },
        )

        // sign reads the new target state. Moving to the time page gives sign 1, so with a 400 px
        // width the time page enters from x=400 and the date page leaves towards x=-400. Moving
        // back mirrors this.
        AnimatedContent(targetState = showTimePicker, transitionSpec = {
            val sign = if (showTimePicker) 1f else -1f
            slideInHorizontally(
                initialOffsetX = { (it * sign).toInt() },
            ) togetherWith
                slideOutHorizontally(
                    targetOffsetX = { (-it * sign).toInt() },
                )
        }) { isTimePicker ->
            if (isTimePicker) {
                TimePickerView(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    dateTime.hour,
                    dateTime.minute,
                ) { hour, minute ->

                    // Create a new LocalDateTime by combining the original date and the time picker values
                    val newDate = LocalDateTime(
                        year = dateTime.year,
                        month = dateTime.month,
                        day = dateTime.day,
                        hour = hour,
                        minute = minute,
                        second = dateTime.second,
                        nanosecond = dateTime.nanosecond,
                    )
                    // Only hour and minute are replaced, and seconds and nanoseconds carry over.
                    // Writing selectedDate recomputes dateTime, which then feeds the new hour and
                    // minute back into the picker.
                    selectedDate = newDate.toInstant(timeZone).toEpochMilliseconds()
                }
            } else {
                // The DatePicker widget doesn't support a timezone and uses epoch milliseconds
                // representing the chosen day as UTC midnight, but app normally converts them
                // to local timezone. So we need to reverse this logic.

                // Get the current day in the selected time zone
                val localDateTime = Instant.fromEpochMilliseconds(selectedDate).toLocalDateTime(
                    timeZone,
                )
                // The day is taken in the local zone, not UTC. For example, 23:30 local at UTC-3
                // is 02:30 UTC on the next day, and taking the local date keeps the day the user
                // sees.
                val localDate = localDateTime.date

                // Convert local date to UTC midnight
                val datePickerSelectedDateMs = LocalDateTime(
                    year = localDate.year,
                    month = localDate.month,
                    day = localDate.day,
                    hour = 0,
                    minute = 0,
                    second = 0,
                    nanosecond = 0,
                ).toInstant(
                    TimeZone.UTC,
                ).toEpochMilliseconds()

                // The picker receives the local day expressed as UTC midnight, which is the
                // encoding it reads. The initial lower bound on selectable dates is relaxed
                // outside date-only mode via canSelectDateBefore.
                DatePickerView(
                    modifier = Modifier.padding(horizontal = 8.dp),
                    initialSelectedDate = datePickerSelectedDateMs,
                    canSelectDateBefore = !onlySelectDate,
                    onDateChange = {
                        if (it != null) {

                            // DatePicker returns the selected date as UTC milliseconds
                            val newSelectedDate =
                                Instant.fromEpochMilliseconds(it).toLocalDateTime(
                                    TimeZone.UTC,
                                ).date
                            // The day comes from reading the picker's value in UTC, and the time
                            // of day comes from the previous local dateTime. For example, if the
                            // previous time was 14:05 local and the picker returns UTC midnight of
                            // day D, the result is D at 14:05 local. A null selection leaves
                            // selectedDate unchanged.
                            val newCombinedLocalDateTime = LocalDateTime(
                                year = newSelectedDate.year,
                                month = newSelectedDate.month,
                                day = newSelectedDate.day,
                                hour = dateTime.hour,
                                minute = dateTime.minute,
                                second = dateTime.second,
                                nanosecond = dateTime.nanosecond,
                            )
                            // The combined value is converted back with the local zone, matching
                            // how dateTime reads it.
                            selectedDate =
                                newCombinedLocalDateTime.toInstant(
                                    timeZone,
                                ).toEpochMilliseconds()
                        }
                    },
                    openTimePicker = {
                        showTimePicker = true
                    },
                )
            }
        }
    }
}
