/*
 * Shows the telemedicine reports of one center and lets the user search, filter and pick a month.
 * A screen-scoped view model supplies the list status, the active filters, the PDF state and the
 * refresh flag as flows. The screen reads the text query, category and month-year filter back out
 * of that one filter list, and it sends edits back through updateQuery and updateFilter. The list
 * area fades between list statuses. A dialog holding the date picker opens when the filter view
 * asks for it, and a launched effect passes the view model's content effects to contentEffect
 * together with the snackbar sender.
 */
package vet.inpulse.app.root.screens.telemedControl

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.reports_by
import zalnenex.app.generated.resources.search_reports
import zalnenex.app.generated.resources.telemedicine_reports_title
import zalnenex.app.generated.resources.filter_by

import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone

import kotlin.uuid.Uuid

import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject

import vet.inpulse.app.InpulseSettings
import vet.inpulse.app.registration.views.shared.ListTopBar
import vet.inpulse.app.root.viewModels.telemedControl.TelemedicineReportFilter
import vet.inpulse.app.root.viewModels.telemedControl.TelemedicineReportsViewModel
import vet.inpulse.app.root.views.telemedControl.TelemedicineReportsFiltersView
import vet.inpulse.app.shared.utils.localSnackbarSender
import vet.inpulse.app.shared.utils.localTopBarState

/**
 * centerId reaches the view model only when rememberScreenModel first creates it for this screen,
 * and later recompositions reuse that instance.
 */
class TelemedicineReportsListScreen(internal val centerId: Uuid) : Screen {
    @Composable
    override fun Content() {
        val viewModel = rememberScreenModel {
            TelemedicineReportsViewModel(centerId)
        }
        val coroutineScope = rememberCoroutineScope()
        val navigator = LocalNavigator.currentOrThrow
        val inpulseSettings = koinInject<InpulseSettings>()
        val snackbarSender = localSnackbarSender.current
        val reportList = viewModel.listStatus.collectAsState()

        val currentFilter = viewModel.filter.collectAsState()
        val reportPdfState by viewModel.reportPdfState.collectAsState()
        val isRefreshing by viewModel.isRefreshing.collectAsState()
        // The remember key is the filter list, so the derived value is rebuilt whenever the list
        // changes. It takes the first Query entry, or an empty string when there is none; for
        // example, filters of a Type entry plus Query("cat") give "cat".
        val currentFilterQuery by remember(currentFilter.value) {
            derivedStateOf {
                currentFilter.value.filterIsInstance<TelemedicineReportFilter.Query>()
                    .firstOrNull()?.query ?: ""
            }
        }


        // This is the first Type entry's category, and null means no category filter is active.
        val currentFilterCategory by remember(currentFilter.value) {
            derivedStateOf {
                currentFilter.value.filterIsInstance<TelemedicineReportFilter.Type>()
                    .firstOrNull()?.category
            }
        }

        val currentFilterDate by remember(currentFilter.value) {
            derivedStateOf {
                currentFilter.value.filterIsInstance<TelemedicineReportFilter.MonthYear>()
                    .firstOrNull()
            }
        }

        // The month-year filter becomes the first day of that month, so month 3 of some year maps
        // to day 1 of month 3. With no month filter the result is null. The LocalDate constructor
        // rejects a month outside 1 to 12.
        val currentFilterDateAsLocal by remember(currentFilterDate) {
            derivedStateOf {
                currentFilterDate?.let {
                    LocalDate(
                        year = it.year, monthNumber = it.month, dayOfMonth = 1
                    )
                }
            }
        }

        // The dialog flag is local UI state and lives outside the view model. The filter view's
        // showDateFilter callback sets it, and either dismiss path clears it.
        var showDatePicker by remember { mutableStateOf(false) }

        // Because the effect is keyed on the view model, collection starts once and restarts only
        // if a different view model instance appears.
        LaunchedEffect(viewModel) {
            viewModel.contentEffects.handle {
                contentEffect(viewModel, snackbarSender)
            }
        }

        val focusRequester = remember { FocusRequester() }
        // Title and actions are pushed into the shared top bar state on every composition.
        // currentOrThrow fails if no top bar state is provided above this screen.
        localTopBarState.currentOrThrow.properties(
            title = stringResource(Res.string.telemedicine_reports_title),
            actions = {
                topBarActions(navigator)
            }
        )

        Column(
            modifier = Modifier.fillMaxSize().padding(
                horizontal = 16.dp
            ), verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Remembering the function reference gives ListTopBar the same callback object across
            // recompositions.
            val queryChangeHandler = remember(viewModel) {
                viewModel::updateQuery
            }
            ListTopBar(
                currentSearchString = currentFilterQuery,
                searchPlaceholder = stringResource(Res.string.search_reports),
                focusRequester = focusRequester,
                onQueryChange = queryChangeHandler
            )
            Text(
                text = stringResource(Res.string.filter_by),
                modifier = Modifier.align(Alignment.Start),
                style = MaterialTheme.typography.bodyMedium
            )

            val filterChangeHandler = remember(viewModel) {
                viewModel::updateFilter
            }

            TelemedicineReportsFiltersView(
                modifier = Modifier.fillMaxWidth(),
                currentFilters = currentFilter.value,
                onFilterChange = filterChangeHandler,
                showDateFilter = {
                    showDatePicker = true
                }
            )

            val reportsBy = stringResource(Res.string.reports_by)

            // The whole list status is the target state, so every new value crossfades. The Column
            // scope is passed through so the content can use Column-only modifiers.
            AnimatedContent(
                targetState = reportList.value,
                transitionSpec = { fadeIn() togetherWith fadeOut() }) { list ->
                ReportsListContent(
                    list = list,
                    columnScope = this@Column,
                    currentFilterDate = currentFilterDate,
                    currentFilterDateAsLocal = currentFilterDateAsLocal,
                    currentFilterCategory = currentFilterCategory,
                    navigator = navigator,
                    screen = this@TelemedicineReportsListScreen,
                    reportsBy = reportsBy,
                    filters = currentFilter.value,
                    inpulseSettings = inpulseSettings,
                    coroutineScope = coroutineScope,
                    viewModel = viewModel,
                    reportPdfState = reportPdfState,
                    currentFilterQuery = currentFilterQuery,
                    isRefreshing = isRefreshing
                )
            }
        }

        // The picker receives the raw month-year filter, or null when none is set, along with the
        // full filter list and the system default time zone read during composition.
        val currentDateFilter = currentFilter.value
            .filterIsInstance<TelemedicineReportFilter.MonthYear>()
            .firstOrNull()

        val currentTimezone = TimeZone.currentSystemDefault()

        // The Dialog is composed only while the flag is true. A dismiss request from outside and
        // the picker's own onDismiss both set the flag to false.
        if (showDatePicker) {
            Dialog(

                onDismissRequest = { showDatePicker = false }
            ) {
                DatePickerContent(
                    dateFilter = currentDateFilter,
                    timeZone = currentTimezone,
                    filters = currentFilter.value,
                    viewModel = viewModel,
                    onDismiss = { showDatePicker = false }
                )
            }
        }
    }
}
