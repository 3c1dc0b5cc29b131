/*
 * Shows a dialog in which an age is entered either as a birthdate on a calendar or as years and
 * months picked from two scrolling columns. AgePickerDialog holds the tab choice and the picked
 * year and month. The birthdate tab writes straight into the caller's DatePickerState, while
 * AgeSelectionRow reports each scroll back through callbacks. Nothing is handed back until the
 * done button is pressed, and what it hands back depends on the tab showing.
 */
package vet.inpulse.app.registration.views.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.choose_age_circular_list_tab
import zalnenex.app.generated.resources.choose_calendar_date
import zalnenex.app.generated.resources.choose_calendar_tab
import zalnenex.app.generated.resources.done
import zalnenex.app.generated.resources.months_text
import zalnenex.app.generated.resources.years_text
import org.jetbrains.compose.resources.stringResource
import org.jetbrains.compose.ui.tooling.preview.Preview
import org.koin.core.context.stopKoin
import vet.inpulse.app.shared.utils.nowUtc
import vet.inpulse.app.shared.views.InpBasicDialog
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.ScrollableTextField
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberScrollbarAdapter

/**
 * The caller owns the birthdate state, the year range and the three callbacks. This function keeps
 * only which tab is showing and the year and month picked on the age tab. The close icon calls
 * onDismissRequest, which is also passed to InpBasicDialog.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AgePickerDialog(
    initialMonth: Int,
    initialYear: Int,
    birthdate: DatePickerState,
    ageYearRange: IntRange,
    onDismissRequest: () -> Unit,
    onBirthdateSaveRequest: (DatePickerState) -> Unit,
    onAgeSaveRequest: (Int, Int) -> Unit,
) {
    // Starts on the birthdate tab whenever the dialog enters composition, and is lost when it
    // leaves.
    var selectedTab by remember { mutableStateOf(AgePickerMode.BIRTHDATE) }

    // Same as the year: seeded once from initialMonth, reset when the birthdate tab is chosen,
    // and otherwise only updated by the month picker, so
    // pressing done without scrolling returns initialMonth.
    var selectedMonth: Int by remember {
        mutableStateOf(initialMonth)
    }

    // Seeded once from initialYear. Because remember has no key, a later change to initialYear is
    // not picked up until the birthdate tab is clicked.
    var selectedYear: Int by remember {
        mutableStateOf(initialYear)
    }

    // One scroll state drives both the column's scrolling and the scrollbar overlay, so the bar
    // tracks the content position.
    val scrollState = rememberScrollState()
    val scrollbarAdapter = inpRememberScrollbarAdapter(scrollState)

    // Width is fixed at 480dp and height is capped at 600dp. Taller content, such as the 400dp
    // calendar plus the bar, tabs and button, scrolls instead of growing the dialog.
    InpBasicDialog(
        modifier = Modifier.width(480.dp).heightIn(max = 600.dp),
        shape = MaterialTheme.shapes.large,
        onDismissRequest = onDismissRequest,
        content = {
            Box {
                Column(
                    modifier = Modifier.fillMaxWidth()
                        .verticalScroll(scrollState)
                ) {
                    TopAppBar(
                        title = { Text(stringResource(Res.string.choose_calendar_date)) },
                        navigationIcon = {
                            IconButton(onClick = { onDismissRequest() }) {
                                Icon(Icons.Default.Close, contentDescription = "Close")
                            }
                        }
                    )

                    TabRow(selectedTabIndex = selectedTab.tabIndex) {
                        // Clicking the birthdate tab discards any years and months scrolled on the
                        // age tab, so a later done on the age tab starts from the initial values.
                        // The date held in birthdate is left unchanged.
                        Tab(
                            selected = selectedTab == AgePickerMode.BIRTHDATE,
                            onClick = {
                                selectedTab = AgePickerMode.BIRTHDATE
                                selectedYear = initialYear
                                selectedMonth = initialMonth
                            },
                            text = { Text(stringResource(Res.string.choose_calendar_tab)) },
                            modifier = Modifier.testTag("chooseCalendarDateTabTestTag")
                        )
                        // Choosing the age tab leaves selectedYear and selectedMonth as they are,
                        // so they keep the initial values until a column is scrolled.
                        Tab(
                            selected = selectedTab == AgePickerMode.AGE,
                            onClick = { selectedTab = AgePickerMode.AGE },
                            text = { Text(stringResource(Res.string.choose_age_circular_list_tab)) },
                            modifier = Modifier.testTag("chooseAgeCircularListTabTestTag")
                        )
                    }
                    Spacer(Modifier.height(8.dp))

                    when (selectedTab) {
                        AgePickerMode.BIRTHDATE -> {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.Center,
                                verticalAlignment = Alignment.Top
                            ) {
                                // Each date change is written straight into the caller's
                                // DatePickerState, so that object already holds the picked date
                                // before done is pressed. With no date picked yet, the calendar
                                // opens on nowUtc().
                                DatePickerView(
                                    modifier = Modifier
                                        .height(400.dp)
                                        .fillMaxWidth()
                                        .padding(horizontal = 16.dp),
                                    initialSelectedDateMillis = birthdate.selectedDateMillis ?: nowUtc(),
                                    showSelectButton = false,
                                    onDateChanged = remember(birthdate) {
                                        { millis: Long? ->
                                            birthdate.selectedDateMillis = millis
                                        }
                                    },
                                )
                            }
                        }

                        AgePickerMode.AGE -> {
                            // These lambdas are remembered without keys. That is enough, because
                            // each one writes through the remembered state holder rather than
                            // capturing a copied value.
                            AgeSelectionRow(
                                ageYearRange = ageYearRange,
                                initialYear = initialYear,
                                initialMonth = initialMonth,
                                onYearSelected = remember { { year -> selectedYear = year } },
                                onMonthSelected = remember { { month -> selectedMonth = month } }
                            )

                        }
                    }

                    // The click lambda is rebuilt only when a callback or birthdate changes. It
                    // still sees the current tab, year and month, because it reads them from their
                    // state holders at click time.
                    Button(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)
                            .testTag("ageDoneButtonTestTag"),
                        onClick = remember(onAgeSaveRequest, onBirthdateSaveRequest, birthdate) {
                            {
                                // Only the visible tab decides the result. The age tab gives
                                // (year, month) from the last scrolls; otherwise the whole shared
                                // birthdate state is passed on.
                                if (selectedTab == AgePickerMode.AGE) {
                                    onAgeSaveRequest(selectedYear, selectedMonth)
                                } else {
                                    onBirthdateSaveRequest(birthdate)
                                }
                            }
                        }
                    ) {
                        Text(stringResource(Res.string.done))
                    }
                }
                // Drawn inside the Box over the right edge of the column, so it takes no width
                // from the content.
                InpScrollbarView(
                    adapter = scrollbarAdapter,
                    modifier = Modifier.align(Alignment.CenterEnd),
                    isVertical = true,
                )
            }

        }
    )
}

/**
 * Lays out two columns of equal weight, each under a matching label in the row above. It holds no
 * state of its own, and selections leave only through the two callbacks.
 */
@Composable
fun AgeSelectionRow(
    ageYearRange: IntRange,
    initialYear: Int,
    initialMonth: Int,
    onYearSelected: (Int) -> Unit,
    onMonthSelected: (Int) -> Unit
) {
    Column(modifier = Modifier.padding(horizontal = 16.dp)) {
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = stringResource(Res.string.years_text),
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyLarge,
                textAlign = TextAlign.Center
            )
            Text(
                text = stringResource(Res.string.months_text),
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyLarge,
                textAlign = TextAlign.Center
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The picker's callback receives two Ints. The first is dropped and the second, named
            // idx, is forwarded as the year.
            val onYearSelectedRemembered = remember(onYearSelected) {
                { _: Int, idx: Int -> onYearSelected(idx) }
            }
            // initialYear is used as an index into the range's list, falling back to the first
            // item when out of bounds. With 0..99, an initialYear of 20 opens on 20 and 150 opens
            // on 0.
            ScrollableTextField(
                items = ageYearRange.toList(),
                initialItem = ageYearRange.toList().getOrElse(initialYear) { ageYearRange.first },
                modifier = Modifier.weight(1f),
                itemHeight = 50.dp,
                textStyle = MaterialTheme.typography.bodyMedium,
                textColor = MaterialTheme.colorScheme.onSurface,
                selectedTextColor = MaterialTheme.colorScheme.primary,
                onItemSelected = onYearSelectedRemembered
            )

            // As with years, only the second Int of the picker's callback is passed on as the
            // month.
            val onMonthSelectedRemembered = remember(onMonthSelected) {
                { _: Int, idx: Int -> onMonthSelected(idx) }
            }
            // Months run from 0 to 11, so they are zero-based. initialMonth is passed as the item
            // itself, not as an index, and is not range-checked here.
            ScrollableTextField(
                items = (0..11).toList(),
                initialItem = initialMonth,
                modifier = Modifier.weight(1f),
                itemHeight = 50.dp,
                textStyle = MaterialTheme.typography.bodyMedium,
                textColor = MaterialTheme.colorScheme.onSurface,
                selectedTextColor = MaterialTheme.colorScheme.primary,
                onItemSelected = onMonthSelectedRemembered
            )
        }
    }
}

/**
 * Sample values: month 11 is the last of 0..11, and year index 20 in 0..99 opens the age column on
 * 20.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Preview
@Composable
fun AgePickerDialogPreview() {
    MaterialTheme {
        val dateState = rememberDatePickerState(yearRange = 1990..2525)
        AgePickerDialog(
            onDismissRequest = {},
            birthdate = dateState,
            initialMonth = 11,
            initialYear = 20,
            ageYearRange = 0..99,
            onBirthdateSaveRequest = {},
            onAgeSaveRequest = { _, _ -> }
        )
    }
    // Stops the global Koin context after the dialog has been declared.
    stopKoin()
}
