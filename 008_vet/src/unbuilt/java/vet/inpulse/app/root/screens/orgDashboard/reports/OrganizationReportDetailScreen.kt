/*
 * Displays an organization's reports for the given orgId as a search field, a filter row, an
 * animated list area and an optional month/year picker dialog. A screen model supplies several
 * state flows that are collected here. The search text and selected month are both read back out
 * of the filter list rather than kept locally, so the view model's filters are their only source.
 * One-off effects are forwarded to the snackbar sender, and the shared top bar is reconfigured on
 * each composition with the chosen year and month plus the report URL and PDF state.
 */
package vet.inpulse.app.root.screens.orgDashboard.reports

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import org.jetbrains.compose.resources.stringResource

import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.organization_reports_title
import zalnenex.app.generated.resources.search_reports

import kotlin.uuid.Uuid

import kotlinx.datetime.TimeZone

import org.koin.compose.koinInject

import vet.inpulse.app.InpulseSettings
import vet.inpulse.app.registration.views.shared.ListTopBar
import vet.inpulse.app.root.viewModels.orgDashboard.OrganizationReportDetailFilter
import vet.inpulse.app.root.viewModels.orgDashboard.OrganizationReportDetailViewModel
import vet.inpulse.app.shared.utils.localSnackbarSender
import vet.inpulse.app.shared.utils.localTopBarState

class OrganizationReportDetailScreen(private val orgId: Uuid) : Screen {
    @Composable
    override fun Content() {
        // rememberScreenModel creates the view model once and keeps it for this screen's lifetime,
        // so orgId is read only at that first creation.
        val viewModel = rememberScreenModel { OrganizationReportDetailViewModel(orgId) }
        val navigator = LocalNavigator.currentOrThrow
        val sendMessage = localSnackbarSender.current
        val coroutineScope = rememberCoroutineScope()

        val settings = koinInject<InpulseSettings>()

        val globalViewState by viewModel.uiState.collectAsState()
        val listState by viewModel.listStatus.collectAsState()
        val filterState by viewModel.filter.collectAsState()
        val reportUrl by viewModel.reportUrl.collectAsState()
        val reportPdfState by viewModel.reportPdfState.collectAsState()
        val isRefreshing by viewModel.isRefreshing.collectAsState()

        var showDatePicker by remember { mutableStateOf(false) }
        // Picks the first Query filter's text, or an empty string when none exists; for filters
        // [MonthYear, Query("cat")] this gives "cat".
        val query by remember {
            derivedStateOf {
                filterState.filterIsInstance<OrganizationReportDetailFilter.Query>()
                    .firstOrNull()?.query ?: ""
            }
        }
        // Null when no MonthYear filter is present, which leaves the top bar and picker with no
        // selection.
        val currentDatePicked: OrganizationReportDetailFilter.MonthYear? by remember(filterState) {
            derivedStateOf {
                filterState.filterIsInstance<OrganizationReportDetailFilter.MonthYear>()
                    .firstOrNull()
            }
        }

        // Keyed on the view model so effect collection starts once and is cancelled when the
        // screen leaves composition.
        LaunchedEffect(viewModel) {
            viewModel.collectEffects(sendMessage)
        }

        val topBarFocusRequester = remember { FocusRequester() }

        // With no month picked, both values become empty strings before being handed to the top
        // bar actions.
        val currentYear = currentDatePicked?.year ?: ""
        val currentMonth = currentDatePicked?.month ?: ""
        localTopBarState.currentOrThrow.properties(
            stringResource(Res.string.organization_reports_title),
            navigationIcon = { topBarActions(navigator) },
            actions = { topBarContent(currentYear, currentMonth, coroutineScope, viewModel, reportUrl, settings, reportPdfState) },
        )

        val currentTimeZone = TimeZone.currentSystemDefault()

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The shown text comes from the filter flow, so each keystroke goes to onQueryChange
            // and returns through filterState.
            ListTopBar(
                inputText = query,
                labelText = stringResource(Res.string.search_reports),
                focusManager = topBarFocusRequester,
                onValueChange = viewModel::onQueryChange,
            )

            // Tapping the month/year filter only raises the flag that shows the dialog further
            // down.
            OrganizationReportsFiltersView(
                modifier = Modifier.fillMaxWidth(),
                filters = filterState,
                onFilterYearMonthClick = { showDatePicker = true },
            )

            // A crossfade runs whenever listState changes; the content lambda ignores its target
            // value and reads the view model and the current query directly.
            AnimatedContent(
                targetState = listState,
                transitionSpec = { fadeIn() togetherWith fadeOut() },
            ) {
                statusContent(viewModel, globalViewState, query, isRefreshing)
            }
        }

        // The dialog stays open while the flag is true; both dismissal and the picker's completion
        // callback clear it.
        if (showDatePicker) {
            Dialog(
                onDismissRequest = { showDatePicker = false },
            ) {
                datePickerContent(currentTimeZone, filterState, viewModel, currentDatePicked) { showDatePicker = false }
            }
        }
    }
}
