/*
 * Shows a filter chip for choosing the period of the telemedicine listing, either a preset window
 * or a custom date range, and writes the choice back into the caller's filter set. The chip reads
 * the current Period filter, shows it in a dropdown, and sends preset choices through applyPeriod,
 * which swaps out any existing Period filter. Choosing the custom option opens a dialog with two
 * linked date pickers, one for the start and one for the end. The dialog reports an inclusive
 * start and an exclusive end in UTC milliseconds, using ONE_DAY_MILLIS to move between the last
 * chosen day and the exclusive bound.
 */
package vet.inpulse.app.telemedicineCenter.views.shared

import androidx.compose.foundation.BorderStroke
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
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.Button
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDefaults
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.navigator.currentOrThrow

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.apply
import zalnenex.app.generated.resources.cancel
import zalnenex.app.generated.resources.close
import zalnenex.app.generated.resources.date_range
import zalnenex.app.generated.resources.end_date
import zalnenex.app.generated.resources.period_filters_by_record_date
import zalnenex.app.generated.resources.start_date

import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.flow.drop

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.LocalCalendarLocale
import vet.inpulse.app.shared.telemedicine.data.TelemedicineFilter
import vet.inpulse.app.shared.telemedicine.data.TelemedicinePeriod
import vet.inpulse.app.shared.utils.nowUtc
import vet.inpulse.app.shared.views.GenericListDropdownMenu
import vet.inpulse.app.shared.views.InpBasicDialog
import vet.inpulse.app.shared.views.InpFilterChipView
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberScrollbarAdapter

/**
 * The caller owns the filter set and receives every change through onFiltersChanged; the only
 * state kept here is whether the custom dialog is open.
 */
@Composable
fun TelemedicinePeriodFilterChip(
    modifier: Modifier = Modifier,
    filters: Set<TelemedicineFilter>,
    onFiltersChanged: (Set<TelemedicineFilter>) -> Unit,
) {
    // Plain remember keeps the flag across recompositions, but it is lost if the composable leaves
    // composition.
    var showCustomDialog by remember { mutableStateOf(false) }
    // Only the first Period filter is read, and a set with no Period filter counts as
    // LastTwoWeeks, so "last two weeks" and "no period filter" look the same to the user.
    val currentPeriod = filters.filterIsInstance<TelemedicineFilter.Period>()
        .firstOrNull()
        ?.period
        ?: TelemedicinePeriod.LastTwoWeeks

    InpFilterChipView(
        label = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                GenericListDropdownMenu(
                    modifier = Modifier.fillMaxWidth(),
                    labelModifier = Modifier.weight(1f),
                    value = currentPeriod.toOption(),
                    items = PeriodOption.entries,
                    getItemText = { stringResource(it.title) },
                    onItemSelected = { option ->
                        when (option) {
                            // Last two weeks is applied by removing the Period filter instead of
                            // adding one, which works because of the LastTwoWeeks fallback in
                            // currentPeriod.
                            PeriodOption.LAST_TWO_WEEKS -> applyPeriod(
                                filters,
                                onFiltersChanged,
                                period = null
                            )

                            PeriodOption.LAST_THIRTY_DAYS -> applyPeriod(
                                filters,
                                onFiltersChanged,
                                TelemedicinePeriod.LastThirtyDays
                            )

                            PeriodOption.LAST_SIXTY_DAYS -> applyPeriod(
                                filters,
                                onFiltersChanged,
                                TelemedicinePeriod.LastSixtyDays
                            )

                            PeriodOption.LAST_NINETY_DAYS -> applyPeriod(
                                filters,
                                onFiltersChanged,
                                TelemedicinePeriod.LastNinetyDays
                            )

                            // Choosing Custom changes no filters yet; the set only changes once
                            // the dialog reports a range through onPeriodSelected.
                            PeriodOption.CUSTOM -> showCustomDialog = true
                        }
                    },
                    contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        },
        modifier = modifier,
        leadingIcon = {
            Icon(
                imageVector = Icons.Default.DateRange,
                contentDescription = null
            )
        },
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.onSurface),
    )

    if (showCustomDialog) {
        // A preset current period gives a null initialPeriod, so the dialog opens with no start
        // date and with today as the end date.
        TelemedicinePeriodPickerDialog(
            initialPeriod = currentPeriod as? TelemedicinePeriod.Custom,
            onDismissRequest = { showCustomDialog = false },
            onPeriodSelected = { since, until ->
                applyPeriod(filters, onFiltersChanged, TelemedicinePeriod.Custom(since, until))
                showCustomDialog = false
            },
        )
    }
}

/**
 * Removes every Period filter and then adds at most one, so the result holds one Period filter or
 * none, and all other filters are kept. For example, {Period(LastThirtyDays), X} with
 * LastSixtyDays gives {X, Period(LastSixtyDays)}, and with null gives {X}. A new set is built, so
 * the caller's set is not changed.
 */
private fun applyPeriod(
    filters: Set<TelemedicineFilter>,
    onFiltersChanged: (Set<TelemedicineFilter>) -> Unit,
    period: TelemedicinePeriod?,
) {
    val newFilters = filters.filterNot { it is TelemedicineFilter.Period }.toMutableSet()
    period?.let { newFilters.add(TelemedicineFilter.Period(it)) }
    onFiltersChanged(newFilters)
}

/**
 * Lets the user pick a start day and an end day on two tabs and reports them as (sinceMillis,
 * untilMillis) with an exclusive end; when the user changes the start date, the dialog moves to
 * the end tab.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TelemedicinePeriodPickerDialog(
    initialPeriod: TelemedicinePeriod.Custom?,
    onDismissRequest: () -> Unit,
    onPeriodSelected: (Long, Long) -> Unit,
) {
    val calendarLocale = LocalCalendarLocale.currentOrThrow
    var selectedTab by remember { mutableStateOf(PeriodTab.START) }
    // With no keys, both picker states are built once while the dialog stays open, so a later
    // change to initialPeriod does not reseed them.
    val (startState, endState) = remember {
        // Each picker limits its selectable dates by the other picker's selection
        lateinit var start: DatePickerState
        // lateinit is needed because each SelectableDates object refers to the other state before
        // that state exists; the checks run only after both are set.
        lateinit var end: DatePickerState
        // A null start leaves the start picker with nothing selected and on its default month.
        val initialStart = initialPeriod?.sinceMillis
        // The stored upper bound is exclusive, the picker shows the last included day
        val initialEnd = initialPeriod?.untilMillis?.minus(ONE_DAY_MILLIS) ?: nowUtc()

        start = DatePickerState(
            locale = calendarLocale,
            initialSelectedDateMillis = initialStart,
            initialDisplayedMonthMillis = initialStart,
            selectableDates = object : SelectableDates {
                override fun isSelectableDate(utcTimeMillis: Long): Boolean {
                    // With no end selected, any start day is allowed; the inclusive comparison
                    // lets start and end be the same day.
                    val endDate = end.selectedDateMillis ?: return true
                    return utcTimeMillis <= endDate
                }
            }
        )
        end = DatePickerState(
            locale = calendarLocale,
            initialSelectedDateMillis = initialEnd,
            initialDisplayedMonthMillis = initialEnd,
            selectableDates = object : SelectableDates {
                override fun isSelectableDate(utcTimeMillis: Long): Boolean {
                    // Mirrors the start check, so the end can never be set before a chosen start
                    // through the picker.
                    val startDate = start.selectedDateMillis ?: return true
                    return utcTimeMillis >= startDate
                }
            }
        )
        start to end
    }

    // Remembered so the formatter is not rebuilt on each recomposition caused by changing the
    // selection.
    val dateFormatter = remember { DatePickerDefaults.dateFormatter() }
    // The same surface colour is used for the app bar and both pickers so they blend with the
    // dialog background.
    val background = MaterialTheme.colorScheme.surface
    val startDate = startState.selectedDateMillis
    val endDate = endState.selectedDateMillis
    // Apply stays disabled until both days are chosen, which matches the null check in its
    // onClick.
    val isApplyEnabled = startDate != null && endDate != null

    // The Unit key runs the collector once for the whole time the dialog is open.
    LaunchedEffect(Unit) {
        // snapshotFlow emits the current value as soon as collection starts, and drop(1) skips it;
        // without drop the dialog would jump to the end tab when it opens.
        snapshotFlow { startState.selectedDateMillis }
            .drop(1)
            .collect {
                selectedTab = PeriodTab.END
            }
    }

    val scrollState = rememberScrollState()
    val scrollAdapter = inpRememberScrollbarAdapter(scrollState)

    // The dialog has a fixed width and a capped height; content taller than 600dp scrolls inside
    // the Column.
    InpBasicDialog(
        onDismissRequest = onDismissRequest,
        modifier = Modifier
            .width(500.dp)
            .heightIn(max = 600.dp),
        shape = MaterialTheme.shapes.large
    ) {
        Box {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(scrollState),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                TopAppBar(
                    title = {
                        Text(
                            text = stringResource(Res.string.date_range)
                        )
                    },
                    navigationIcon = {
                        IconButton(onClick = onDismissRequest) {
                            Icon(
                                imageVector = Icons.Default.Close,
                                contentDescription = stringResource(Res.string.close)
                            )
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = background
                    )
                )

                // Display selected dates
                Text(
                    text = buildString {
                        // A side that is not chosen yet shows its label as a placeholder, so the
                        // line can read, for example, "start date - 5 Mar".
                        append(
                            startDate
                                ?.let { dateFormatter.formatDate(it, calendarLocale) }
                                ?: stringResource(Res.string.start_date)
                        )
                        append(" - ")
                        append(
                            endDate
                                ?.let { dateFormatter.formatDate(it, calendarLocale) }
                                ?: stringResource(Res.string.end_date)
                        )
                    },
                    modifier = Modifier.padding(start = 24.dp, top = 8.dp, end = 24.dp),
                    style = MaterialTheme.typography.titleMedium
                )
                Text(
                    text = stringResource(Res.string.period_filters_by_record_date),
                    modifier = Modifier.padding(start = 24.dp, end = 24.dp, bottom = 8.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )

                TabRow(selectedTabIndex = selectedTab.index) {
                    Tab(
                        selected = selectedTab == PeriodTab.START,
                        onClick = { selectedTab = PeriodTab.START },
                        text = { Text(stringResource(Res.string.start_date)) }
                    )
                    Tab(
                        selected = selectedTab == PeriodTab.END,
                        onClick = { selectedTab = PeriodTab.END },
                        text = { Text(stringResource(Res.string.end_date)) }
                    )
                }

                Spacer(Modifier.height(8.dp))

                // Only one DatePicker is composed at a time, but both selections survive tab
                // switches because the states are remembered above.
                when (selectedTab) {
                    PeriodTab.START -> {
                        DatePicker(
                            state = startState,
                            modifier = Modifier.fillMaxWidth(),
                            title = null,
                            headline = null,
                            showModeToggle = false,
                            colors = DatePickerDefaults.colors(
                                containerColor = background
                            )
                        )
                    }

                    PeriodTab.END -> {
                        DatePicker(
                            state = endState,
                            modifier = Modifier.fillMaxWidth(),
                            title = null,
                            headline = null,
                            showModeToggle = false,
                            colors = DatePickerDefaults.colors(
                                containerColor = background
                            )
                        )
                    }
                }

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                    verticalAlignment = Alignment.Top,
                ) {
                    TextButton(onClick = onDismissRequest) {
                        Text(stringResource(Res.string.cancel))
                    }
                    Button(
                        onClick = {
                            if (startDate != null && endDate != null) {
                                // minOf and maxOf put the two days in order regardless of which
                                // picker holds the earlier one.
                                val fromMillis = minOf(startDate, endDate)
                                // With start 1 Mar 00:00 UTC and end 3 Mar 00:00 UTC, from is 1
                                // Mar and until is 4 Mar 00:00, so the range covers all three days
                                // with an exclusive end.
                                val untilMillis = maxOf(startDate, endDate) + ONE_DAY_MILLIS
                                onPeriodSelected(fromMillis, untilMillis)
                            }
                        },
                        enabled = isApplyEnabled,
                    ) {
                        Text(stringResource(Res.string.apply))
                    }
                }
            }

            // The scrollbar sits over the right edge of the Column and follows the same
            // scrollState.
            InpScrollbarView(
                adapter = scrollAdapter,
                modifier = Modifier.align(Alignment.CenterEnd),
                isVertical = true,
            )
        }
    }
}

/**
 * The when has no else branch, so adding a new TelemedicinePeriod case stops compilation until it
 * is mapped to an option here.
 */
private fun TelemedicinePeriod.toOption(): PeriodOption = when (this) {
    TelemedicinePeriod.LastTwoWeeks -> PeriodOption.LAST_TWO_WEEKS
    TelemedicinePeriod.LastThirtyDays -> PeriodOption.LAST_THIRTY_DAYS
    TelemedicinePeriod.LastSixtyDays -> PeriodOption.LAST_SIXTY_DAYS
    TelemedicinePeriod.LastNinetyDays -> PeriodOption.LAST_NINETY_DAYS
    is TelemedicinePeriod.Custom -> PeriodOption.CUSTOM
}

/**
 * One day is 86,400,000 ms. It is added to turn the last chosen day into an exclusive end and
 * subtracted to turn a stored end back into that day.
 */
private val ONE_DAY_MILLIS = 1.toDuration(DurationUnit.DAYS).inWholeMilliseconds
