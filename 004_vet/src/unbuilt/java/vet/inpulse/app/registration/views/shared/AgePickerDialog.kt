/*
 * Shows a dialog where the user sets an animal's age in one of two ways, as a birth date or as a
 * count of years and months, and reports the choice through one of two save callbacks.
 * AgePickerDialog keeps the selected tab and the picked year and month in its own Compose state.
 * It hands AgeSelectionRow callbacks that write into that state. The birth date is written
 * straight into the caller's DatePickerState. The Done button reads whichever tab is active and
 * calls only the matching callback.
 */
package vet.inpulse.app.registration.views.shared

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.months_text
import zalnenex.app.generated.resources.years_text
import org.jetbrains.compose.resources.stringResource
import org.jetbrains.compose.ui.tooling.preview.Preview
import org.koin.core.context.stopKoin
import vet.inpulse.app.shared.utils.nowUtc
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.ScrollableTextField
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberScrollbarAdapter

/**
 * Renders the two-tab dialog and sends the user's choice to onBirthdateSaveRequest or
 * onAgeSaveRequest. onDismissRequest is wired to both the outside-tap dismissal and the top bar's
 * navigation button.
 */
@Composable
fun AgePickerDialog(
    initialMonth: Int,
    initialYear: Int,
    birthdate: DatePickerState,
    ageYearRange: IntRange,
    onDismissRequest: () -> Unit,
    onBirthdateSaveRequest: (DatePickerState) -> Unit,
    onAgeSaveRequest: (year: Int, month: Int) -> Unit
) {
    var modalSelectedTab by remember { mutableStateOf(AgePickerMode.BIRTHDATE) }
    // The initial values are read only on first composition, so later changes to initialMonth or
    // initialYear do not reset these picks.
    var selectedMonth by remember { mutableStateOf(initialMonth) }
    var selectedYear by remember { mutableStateOf(initialYear) }


    // The same scroll state drives both the Column's scrolling and the scrollbar adapter, which
    // keeps the scrollbar in step with the content.
    val verticalScrollState = rememberScrollState()
    val rememberVerticalAdapterScroll = inpRememberScrollbarAdapter(verticalScrollState)

    Dialog(
        onDismissRequest = onDismissRequest
    ) {
        // The Box lets the scrollbar below be layered over the right edge of the scrolling Column.
        Box(
            contentAlignment = Alignment.Center
        ) {
            Column(
                modifier = Modifier
                    .clip(MaterialTheme.shapes.large)
                    .fillMaxWidth()
                    .background(color = MaterialTheme.colorScheme.surface)
                    .verticalScroll(verticalScrollState)
            ) {
                TopAppBar(
                    title = {},
                    navigationIcon = { IconButton(onClick = onDismissRequest) {} }
                )
                // The indicator position comes from tabIndex, while the tabs themselves are laid
                // out in AgePickerMode.entries order.
                TabRow(
                    selectedTabIndex = modalSelectedTab.tabIndex
                ) {
                    AgePickerMode.entries.forEach { mode ->
                        Tab(
                            selected = modalSelectedTab == mode,
                            onClick = { modalSelectedTab = mode }
                        )
                    }
                }

                Spacer(modifier = Modifier.height(8.dp))

                when (modalSelectedTab) {
                    AgePickerMode.BIRTHDATE -> {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.Center
                        ) {
                            // When the caller's state has no selection, the picker shows the
                            // current time. That fallback is not written back into birthdate until
                            // the user changes the date.
                            DatePickerView(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 16.dp, vertical = 8.dp),
                                selectedDate = birthdate.selectedDateMillis ?: nowUtc(),
                                prohibitFutureDates = false,
                                onValueChange = remember(birthdate) {
                                    { selectedDateMillis ->
                                        birthdate.selectedDateMillis = selectedDateMillis
                                    }
                                }
                            )
                        }
                    }

                    AgePickerMode.AGE -> {
                        // The wheels are seeded from initialMonth and initialYear rather than from
                        // selectedMonth and selectedYear.
                        AgeSelectionRow(
                            ageYearRange = ageYearRange,
                            initialMonth = initialMonth,
                            initialYear = initialYear,
                            onYearSelected = { selectedYear = it },
                            onMonthSelected = { selectedMonth = it }
                        )
                    }
                }

                Spacer(modifier = Modifier.height(8.dp))

                // The outer braces are remember's block and the inner ones are the returned click
                // handler. Because selectedYear, selectedMonth and modalSelectedTab are delegated
                // locals, the lambda captures their MutableState holders. It therefore reads
                // current values even though they are not remember keys.
                val onDone = remember(onAgeSaveRequest, onBirthdateSaveRequest, birthdate) {{
                    // A birthdate save is reported for any tab other than AGE.
                    if (modalSelectedTab == AgePickerMode.AGE) {
                        onAgeSaveRequest(selectedYear, selectedMonth)
                    } else {
                        onBirthdateSaveRequest(birthdate)
                    }
                }}

                Button(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp)
                        .testTag("ageDoneButtonTestTag"),
                    onClick = onDone,
                ) {}
            }

            // alwaysVisible keeps the scrollbar drawn even while the content is idle.
            InpScrollbarView(
                scrollAdapter = rememberVerticalAdapterScroll,
                modifier = Modifier.align(Alignment.CenterEnd),
                alwaysVisible = true,
            )
        }

    }
}

/**
 * Lays out two labelled wheels, years on the left and months on the right, each taking half the
 * width. Each wheel reports the picked value through its own callback.
 */
@Composable
fun AgeSelectionRow(
    ageYearRange: IntRange,
    initialYear: Int,
    initialMonth: Int,
    onYearSelected: (Int) -> Unit,
    onMonthSelected: (Int) -> Unit
) {
    // This single height is shared by both wheels so they line up.
    val height = 50.dp

    Column(modifier = Modifier.padding(horizontal = 16.dp)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                modifier = Modifier.weight(1f),
                text = stringResource(Res.string.years_text),
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurface,
                textAlign = TextAlign.Center
            )
            Text(
                modifier = Modifier.weight(1f),
                text = stringResource(Res.string.months_text),
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurface,
                textAlign = TextAlign.Center
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The wheel reports an index and an item. Only the item value is forwarded, so callers
            // receive a year count rather than a position.
            val onYearItemSelected = remember(onYearSelected) {
                { _: Int, item: Int ->
                    onYearSelected(item)
                }
            }
            // initialYear is passed as a position in the list, not looked up by value. For a range
            // of 0..25, position 3 holds 3, while for 1..25 it holds 4.
            ScrollableTextField(
                items = ageYearRange.toList(),
                selectedIndex = initialYear,
                textStyle = MaterialTheme.typography.bodyMedium,
                textColor = MaterialTheme.colorScheme.onSurface,
                selectedTextColor = MaterialTheme.colorScheme.onSurface,
                height = height,
                modifier = Modifier.weight(1f),
                onItemSelected = onYearItemSelected
            )

            val onMonthItemSelected = remember(onMonthSelected) {
                { _: Int, item: Int ->
                    onMonthSelected(item)
                }
            }
            // The month list is 0..11, so position and value coincide. An initialMonth of 5
            // selects the item 5.
            val selectedMonthIndex = initialMonth
            ScrollableTextField(
                items = (0..11).toList(),
                selectedIndex = selectedMonthIndex,
                height = height,
                textStyle = MaterialTheme.typography.bodyMedium,
                textColor = MaterialTheme.colorScheme.onSurface,
                selectedTextColor = MaterialTheme.colorScheme.onSurface,
                modifier = Modifier.weight(1f),
                onItemSelected = onMonthItemSelected
            )
        }
    }
}

/**
 * Preview that renders an empty MaterialTheme.
 */
@Composable
@Preview
fun AgePickerDialogPreview() {
    MaterialTheme {
    }

    // Stops the global Koin context after composing the preview.
    stopKoin()
}
