/*
 * Provides Compose date and date-time pickers that store the selection as epoch milliseconds.
 * DateTimePickerDialog places the public DateTimePickerView inside a Dialog. That view keeps the
 * selection in saveable state and reads it as a local date-time in the system time zone. It moves
 * the user from a date step to a time step, and each step rewrites only its own part of the value.
 * The Material date picker counts days as UTC midnights, so the date step converts the local date
 * to UTC midnight going in and reads the picked day back in UTC coming out. Only the check button
 * passes the value on to onDateSaveRequest.
 */
package vet.inpulse.app.registration.views.shared

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.outlined.Cancel
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlin.time.Instant
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime

/**
 * Full-screen date-only picker. date seeds the picker, and the check icon appears once the picker
 * has a selection. Tapping it hands the latest picked day, in the picker's own millisecond form,
 * to onDateSaveRequest.
 */
@Composable
@OptIn(ExperimentalMaterial3Api::class)
internal fun DateTimePickerView(
    date: Long,
    onDateSaveRequest: (Long) -> Unit
) {
    // Holds the value that the save button sends. It starts as date and is then overwritten by the
    // copy step after the Scaffold.
    var selectedDate by remember {
        mutableStateOf(date)
    }

    // selectedDate only seeds the initial selection. The state is remembered, so later writes to
    // selectedDate are not pushed back into the picker.
    val datePickerState = rememberDatePickerState(initialSelectedDateMillis = selectedDate)

    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                actions = {
                    // The save action only shows once a date has been picked
                    AnimatedVisibility(visible = datePickerState.selectedDateMillis != null) {
                        IconButton(onClick = { onDateSaveRequest(selectedDate) }) {
                            Icon(imageVector = Icons.Default.Check, contentDescription = null)
                        }
                    }
                }
            )
        }
    ) { paddingValues ->
        DatePicker(
            modifier = Modifier.fillMaxSize().padding(paddingValues),
            state = datePickerState,
            showModeToggle = true,
            colors = DatePickerDefaults.colors(),
        )
    }
    // On each recomposition, the picker's current selection is copied into selectedDate, so the
    // check button sends the last picked day. A null selection leaves the previous value in place.
    datePickerState.selectedDateMillis?.let { date ->
        selectedDate = date
    }
}

/**
 * With isInCompactScreen, the platform default dialog width is turned off, so the 400 dp content
 * sets the size. Both callbacks pass straight through, and nothing here closes the dialog after a
 * save, so that is left to the caller's onDateSaveRequest.
 */
@Composable
fun DateTimePickerDialog(
    title: String,
    selectedDateTime: Long,
    onlySelectDate: Boolean = false,
    onlySelectTime: Boolean = false,
    isInCompactScreen: Boolean = false,
    onDismissRequest: () -> Unit,
    onDateSaveRequest: (epochMilliseconds: Long) -> Unit,
) {
    Dialog(
        onDismissRequest = onDismissRequest,
        properties = DialogProperties(
            usePlatformDefaultWidth = !isInCompactScreen,
        ),
    ) {
        // The clip comes before the background, so the surface color follows the medium shape's
        // rounded corners.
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
 * Time-only screen whose hour and minute are owned by the caller. onTimeChanged is handed to
 * TimePickerView as its change callback. The check button re-sends the current selectedHour and
 * selectedMinute and then calls onDismissRequest, so the caller must keep those two values current
 * for the saved time to match what is shown.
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
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        TopAppBar(
            title = {
                Text(title)
            },
            navigationIcon = {
                IconButton(onClick = onDismissRequest) {
                    Icon(
                        imageVector = Icons.Outlined.Cancel,
                        contentDescription = "Abbrechen",
                    )
                }
            },
            actions = {
                IconButton(
                    onClick = {
                        onTimeChanged(selectedHour, selectedMinute)
                        onDismissRequest()
                    },
                ) {
                    Icon(
                        imageVector = Icons.Outlined.Check,
                        contentDescription = "Speichern",
                    )
                }
            },
        )

        TimePickerView(
            modifier = Modifier.fillMaxSize(),
            selectedHour = selectedHour,
            selectedMinute = selectedMinute,
            onDateTimeChanged = onTimeChanged,
        )
    }
}

@Composable
fun DateTimePickerView(
    modifier: Modifier = Modifier,
    title: String,
    selectedDateTime: Long,
    onlySelectDate: Boolean = false,
    onlySelectTime: Boolean = false,
    onDismissRequest: () -> Unit,
    onDateSaveRequest: (epochMilliseconds: Long) -> Unit,
) {
    // Starts on the time step only for time-only use. If both flags are true, onlySelectDate wins
    // and the date step is shown.
    var showTimePicker by rememberSaveable {
        mutableStateOf(
            !onlySelectDate && onlySelectTime,
        )
    }
    // Saveable, so an in-progress choice survives configuration changes. It is seeded from
    // selectedDateTime only once, and later changes to that parameter do not reset it.
    var selectedDate by rememberSaveable {
        mutableStateOf(
            selectedDateTime,
        )
    }

    // Captured once while the view stays composed, so a change of the system time zone during that
    // time is not picked up.
    val timeZone = remember { TimeZone.currentSystemDefault() }
    // Rebuilt whenever selectedDate changes, giving the local fields that both steps reuse. The
    // time step keeps the year, month and day. The date step keeps the hour, minute, second and
    // nanosecond.
    val dateTime by remember(selectedDate, timeZone) {
        derivedStateOf {
            Instant
                .fromEpochMilliseconds(selectedDate)
                .toLocalDateTime(timeZone)
        }
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Cancel steps back from the time step to the date step unless the view is time-only. On
        // the date step, or in time-only mode, it dismisses.
        TopAppBar(
            title = {
                Text(title)
            },
            navigationIcon = {
                IconButton(onClick = {
                    if (showTimePicker && !onlySelectTime) showTimePicker = false else onDismissRequest()
                }) {
                    Icon(
                        imageVector = Icons.Outlined.Cancel,
                        contentDescription = "Abbrechen",
                    )
                }
            },
            actions = {
                AnimatedVisibility(
                    visible = onlySelectDate || showTimePicker,
                ) {
                    // The check is visible for date-only use or while on the time step. It passes
                    // selectedDate on without dismissing.
                    IconButton(onClick = { onDateSaveRequest(selectedDate) }) {
                        Icon(
                            imageVector = Icons.Outlined.Check,
                            contentDescription = "Speichern",
                        )
                    }
                }
            },
        )

        // sign is read after the state has changed. Moving to the time step slides the new content
        // in from the right and the old content out to the left, and going back mirrors this.
        AnimatedContent(
            targetState = showTimePicker,
            transitionSpec = {
                val sign = if (showTimePicker) 1f else -1f
                slideInHorizontally { width: Int -> (sign * width).toInt() } togetherWith slideOutHorizontally { width: Int -> (-sign * width).toInt() }
            },
        ) { onTimePicker ->
            if (onTimePicker) {
                // Hour and minute come from the local view of selectedDate, not from UTC.
                TimePickerView(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(
                            horizontal = 16.dp,
                            vertical = 8.dp,
                        ),
                    selectedHour = dateTime.hour,
                    selectedMinute = dateTime.minute,
                ) { hour, minute ->
                    val newDate = LocalDateTime(
                        year = dateTime.year,
                        month = dateTime.month,
                        day = dateTime.day,
                        hour = hour,
                        minute = minute,
                        second = dateTime.second,
                        nanosecond = dateTime.nanosecond,
                    )

                    // Example: local 14:30 on day D edited to 09:05 keeps day D plus the old
                    // seconds and nanoseconds, and the result is converted back through the same
                    // system time zone.
                    selectedDate =
                        newDate.toInstant(timeZone).toEpochMilliseconds()
                }
            } else {
                // Local calendar date of the current selection
                val localDateTime = Instant.fromEpochMilliseconds(selectedDate)
                    .toLocalDateTime(timeZone)
                // The local date keeps the displayed day correct across zones. At UTC-3, 22:00
                // local on day D is 01:00 UTC on D+1, yet the picker is seeded with UTC midnight
                // of D.
                val localDate = localDateTime.date
                // The date picker works with midnight UTC timestamps
                val datePickerSelectedDateMs = LocalDateTime(
                    year = localDate.year,
                    month = localDate.month,
                    day = localDate.day,
                    hour = 0, // Force to Midnight
                    minute = 0,
                    second = 0,
                    nanosecond = 0,
                ).toInstant(TimeZone.UTC).toEpochMilliseconds()

                // The picker's select button is hidden in date-only mode, where the top bar check
                // saves directly. The trailing callback switches to the time step.
                DatePickerView(
                    modifier = Modifier.padding(horizontal = 8.dp),
                    initialSelectedDateMillis = datePickerSelectedDateMs,
                    showSelectButton = !onlySelectDate,
                    onDateChanged = { ms ->
                        ms?.let {
                            // Extract the tapped date (e.g., April 16) strictly in UTC
                            val newSelectedDate =
                                Instant.fromEpochMilliseconds(it).toLocalDateTime(TimeZone.UTC).date

                            // Combine it with the old dateTime's time
                            val newCombinedLocalDateTime = LocalDateTime(
                                year = newSelectedDate.year,
                                month = newSelectedDate.month,
                                day = newSelectedDate.day,
                                hour = dateTime.hour,
                                minute = dateTime.minute,
                                second = dateTime.second,
                                nanosecond = dateTime.nanosecond,
                            )

                            // A null pick is ignored, so clearing the picker leaves selectedDate
                            // unchanged. Example: picking day E while the selection is 22:00 on
                            // day D at UTC-3 gives 22:00 local on E, which is stored as 01:00 UTC
                            // on E+1.
                            selectedDate =
                                newCombinedLocalDateTime.toInstant(timeZone).toEpochMilliseconds()
                        }
                    },
                ) {
                    showTimePicker = true
                }
            }
        }
    }
}
