/*
 * Shows the telemedicine report list for one center, with a search box, category and month
 * filters, a month-picker dialog, navigation to report details and PDF export. The view model owns
 * the state: its list status, filter set, PDF state, refresh flag and notification stream are
 * collected here, and every user change goes back through changeQuery, changeFilter, refresh or
 * downloadReport. The query, category and month shown on screen are not stored locally but read
 * back out of the filter set, so the set stays the single source of truth. Notifications from the
 * view model are turned into localized snackbar errors for as long as the view model lives.
 */
package vet.inpulse.app.root.screens.telemedControl

import zalnenex.app.generated.resources.error_organization_not_part_of_center
import zalnenex.app.generated.resources.error_organization_not_found
import zalnenex.app.generated.resources.error_cardiologist_not_part_of_center
import zalnenex.app.generated.resources.error_cardiologist_not_found
import zalnenex.app.generated.resources.generated_pdf
import zalnenex.app.generated.resources.failed_to_open_report_pdf
import zalnenex.app.generated.resources.failed_to_download_report_pdf
import vet.inpulse.app.root.viewModels.telemedControl.TelemedicineReportsNotification
import org.jetbrains.compose.resources.getString
import vet.inpulse.app.shared.utils.showError
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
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
import zalnenex.app.generated.resources.error_api_network
import zalnenex.app.generated.resources.error_loading_reports
import zalnenex.app.generated.resources.filter_by
import zalnenex.app.generated.resources.loading_data
import zalnenex.app.generated.resources.no_reports_requested_in_period
import zalnenex.app.generated.resources.reports_by
import zalnenex.app.generated.resources.search_reports
import zalnenex.app.generated.resources.telemedicine_reports_title
import zalnenex.app.generated.resources.try_again
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.toLocalDateTime
import kotlinx.datetime.number
import kotlin.time.Clock
import kotlin.time.Instant
import kotlin.uuid.Uuid
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import vet.inpulse.app.InpulseSettings
import vet.inpulse.app.registration.views.shared.ListTopBar
import vet.inpulse.app.registration.views.shared.MonthYearPickerView
import vet.inpulse.app.root.viewModels.telemedControl.ReportCategory
import vet.inpulse.app.root.viewModels.telemedControl.ReportPdfState
import vet.inpulse.app.root.viewModels.telemedControl.TelemedicineReportFilter
import vet.inpulse.app.root.viewModels.telemedControl.TelemedicineReportListStatus
import vet.inpulse.app.root.viewModels.telemedControl.TelemedicineReportsViewModel
import vet.inpulse.app.root.views.telemedControl.TelemedicineReportsFiltersView
import vet.inpulse.app.root.views.telemedControl.TelemedicineReportsListView
import vet.inpulse.app.shared.utils.LocalSnackbarSender
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.app.shared.views.SimpleMessageView
import vet.inpulse.app.util.perPlatformExportReport

/**
 * Screen for one center; centerId seeds the view model and is passed on to every detail screen
 * pushed from here.
 */
class TelemedicineReportsListScreen(
    private val centerId: Uuid
) : Screen {
    @Composable
    override fun Content() {
        // The screen model is kept for the life of this screen, so centerId is read only when the
        // model is first created.
        val vm = rememberScreenModel { TelemedicineReportsViewModel(centerId) }
        val scope = rememberCoroutineScope()
        val nav = LocalNavigator.currentOrThrow
        val settings: InpulseSettings = koinInject()
        val snackbarSender = LocalSnackbarSender.current

        // Each flow is collected as Compose state, so any emission from the view model recomposes
        // this content.
        val state by vm.listStatus.collectAsState()
        val filters by vm.filter.collectAsState()
        val reportPdfState by vm.reportPdfState.collectAsState()
        
        val isRefreshing by vm.isRefreshing.collectAsState()

        // Takes the text of the first Query filter in the set, or an empty string when there is
        // none. Keying remember on filters rebuilds the derived state whenever a new set arrives.
        val query by remember(filters) { derivedStateOf { filters.filterIsInstance<TelemedicineReportFilter.Query>().firstOrNull()?.query ?: "" } }
        // Null when no Type filter is present; a null type makes report clicks do nothing further
        // down.
        val type by remember(filters) { derivedStateOf { filters.filterIsInstance<TelemedicineReportFilter.Type>().firstOrNull()?.category } }
        // The first MonthYear filter, or null; it gates navigation to details and names downloaded
        // files.
        val monthYear by remember(filters) { derivedStateOf { filters.filterIsInstance<TelemedicineReportFilter.MonthYear>().firstOrNull() } }
        // Turns the selected month into day 1 of that month, so MonthYear with month 3 becomes day
        // 1 of month 3 in the same year. The value is null when no month is selected.
        val filterDate by remember(monthYear) { derivedStateOf { monthYear?.let { LocalDate(it.year, it.month, 1) } } }
        
        // Dialog visibility: the filters view sets it, and it is cleared on dismiss or after a
        // month is picked.
        var showDatePickerForDialog by remember { mutableStateOf(false) }

        // Keyed on the view model, so the collector starts once per view model instance rather
        // than on every recomposition. Each notification's message is resolved by the suspend
        // getMessage before it is sent to the snackbar.
        LaunchedEffect(vm) {
            vm.notifications.collect { notification ->
                snackbarSender.showError(
                    message = notification.getMessage(),
                    level = notification.level,
                )
            }
        }

        // One focus requester is remembered across recompositions and handed to the search bar.
        val focusRequester = remember { FocusRequester() }
        val topBarFocusRequester = focusRequester

        // Sets the shared top bar's title and a back button that pops this screen off the
        // navigator.
        LocalTopBarState.currentOrThrow.properties(
            title = stringResource(Res.string.telemedicine_reports_title),
            navigationIcon = {
                IconButton(
                    onClick = { nav.pop() }
                ) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
                        contentDescription = null
                    )
                }
            }
        )

        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The search bar shows the query read from the filters; each edit goes to changeQuery
            // and comes back through the filter flow.
            ListTopBar(
                text = query,
                placeHolder = stringResource(Res.string.search_reports),
                focusRequester = topBarFocusRequester,
                onTextChanged = vm::changeQuery,
            )
            Text(
                stringResource(Res.string.filter_by),
                Modifier.align(Alignment.Start),
                style = MaterialTheme.typography.bodyMedium
            )
            // Receives the whole filter set and hands changes to changeFilter. The date chip does
            // not open its own picker; it only raises the flag that shows the dialog below.
            TelemedicineReportsFiltersView(
                modifier = Modifier.fillMaxWidth(),
                filters = filters,
                changeFilterStatus = vm::changeFilter,
                propagateDateRequestForDialog = {
                    showDatePickerForDialog = true
                }
            )
            // Resolved here because stringResource is composable and cannot be called inside the
            // non-composable click callback that builds the detail title.
            val reportsByTitle = stringResource(Res.string.reports_by)
            // Cross-fades between list states whenever the status from the view model changes.
            AnimatedContent(
                targetState = state,
                transitionSpec = { fadeIn() togetherWith fadeOut() }
            ) { status ->
                when (status) {
                    is TelemedicineReportListStatus.Success -> {
                        // Passed down so the list can reflect that a report PDF is still being
                        // generated.
                        val isGeneratingPdf = reportPdfState is ReportPdfState.Generating
                        // On download, the file name comes from the month filter: month 3 of year
                        // 2024 gives Telemed_3_2024, with the month not zero-padded, and no month
                        // filter gives Telemed_Report. perPlatformExportReport receives the
                        // settings and this screen's coroutine scope, and it calls back into
                        // downloadReport with the final URL and path.
                        TelemedicineReportsListView(
                            Modifier.fillMaxWidth().weight(1f),
                            isGeneratingPdf,
                            query = query,
                            type = type,
                            date = filterDate,
                            list = status.itemList,
                            onReportClick = { cardReportId, cardiologistName, clinicName ->
                                monthYear?.let { myFilter ->
                                    when (type) {
                                        // A click opens details only when a month filter exists
                                        // and the type is CARDIOLOGIST or CLINIC; any other type,
                                        // including null, falls into the empty branch. Here the
                                        // title is the reports-by text followed by the
                                        // cardiologist's name, and the month and year come from
                                        // that filter.
                                        ReportCategory.CARDIOLOGIST ->
                                            nav.push(
                                                TelemedicineReportDetailScreen(
                                                    centerId = centerId,
                                                    reportId = cardReportId,
                                                    reportName = "$reportsByTitle $cardiologistName",
                                                    reportYear = myFilter.year,
                                                    reportMonth = myFilter.month,
                                                    reportType = ReportCategory.CARDIOLOGIST
                                                )
                                            )
                                        // Same as the cardiologist branch, but the title uses the
                                        // clinic name and the detail screen gets the CLINIC
                                        // category.
                                        ReportCategory.CLINIC ->
                                            nav.push(
                                                TelemedicineReportDetailScreen(
                                                    centerId = centerId,
                                                    reportId = cardReportId,
                                                    reportName = "$reportsByTitle $clinicName",
                                                    reportYear = myFilter.year,
                                                    reportMonth = myFilter.month,
                                                    reportType = ReportCategory.CLINIC
                                                )
                                            )
                                        else -> {}
                                    }
                                }
                            },
                            onDownloadClick = { url ->
                                val m = filters.filterIsInstance<TelemedicineReportFilter.MonthYear>().firstOrNull()
                                val fileName = if(m != null) "Telemed_${m.month}_${m.year}" else "Telemed_Report"

                                perPlatformExportReport(settings, scope, url, fileName) { fUrl, fPath ->
                                    vm.downloadReport(fUrl, fPath)
                                }
                            }
                        )
                    }

                    // Empty, no-internet and error states share one layout that differs only in
                    // its message. The retry button calls refresh, and isRefreshing drives the
                    // view's loading display while the reload runs.
                    TelemedicineReportListStatus.Empty -> {
                        SimpleMessageView(
                            Modifier.fillMaxWidth().weight(1f),
                            message = stringResource(Res.string.no_reports_requested_in_period),
                            isLoading = isRefreshing,
                            confirmButtonMessage = stringResource(Res.string.try_again),
                            confirmButtonAction = vm::refresh
                        )
                    }

                    // Shown when the view model reports that the network could not be reached.
                    TelemedicineReportListStatus.NoInternet -> {
                        SimpleMessageView(
                            Modifier.fillMaxWidth().weight(1f),
                            message = stringResource(Res.string.error_api_network),
                            isLoading = isRefreshing,
                            confirmButtonMessage = stringResource(Res.string.try_again),
                            confirmButtonAction = vm::refresh
                        )
                    }

                    is TelemedicineReportListStatus.Error -> {
                        // The error payload is not read; every error shows the same generic
                        // loading message.
                        SimpleMessageView(
                            Modifier.fillMaxWidth().weight(1f),
                            message = stringResource(Res.string.error_loading_reports),
                            isLoading = isRefreshing,
                            confirmButtonMessage = stringResource(Res.string.try_again),
                            confirmButtonAction = vm::refresh
                        )
                    }

                    // While loading, a centered spinner and label take the whole remaining area in
                    // place of the list.
                    TelemedicineReportListStatus.Loading -> {
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center
                        ) {
                            Column(
                                modifier = Modifier.fillMaxWidth(),
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                CircularProgressIndicator()
                                Text(
                                    text = stringResource(Res.string.loading_data),
                                    style = MaterialTheme.typography.bodyMedium
                                )
                            }
                        }
                    }
                }
            }
        }

        // Read again here so the dialog can start on the current month; it matches monthYear
        // above.
        val dateFilter = filters.filterIsInstance<TelemedicineReportFilter.MonthYear>().firstOrNull()
        // One zone is used both to build the initial millis and to read back the picked millis, so
        // a chosen month converts back to the same local month.
        val localTimeZone = TimeZone.currentSystemDefault()

        if (showDatePickerForDialog) {
            // Dismissing by tapping outside or pressing back only hides the dialog and leaves the
            // filters unchanged.
            Dialog(onDismissRequest = { showDatePickerForDialog = false }) {
                Surface(
                    shape = RoundedCornerShape(16.dp),
                    color = MaterialTheme.colorScheme.surface,
                    tonalElevation = 6.dp
                ) {
                    // Picker opens on the filtered month, or on today when no month is selected
                    val initialUtc = remember(dateFilter) {
                        // Midnight at the start of day 1 of the filtered month in the local zone,
                        // as epoch milliseconds for the picker.
                        if (dateFilter != null) {
                            LocalDate(dateFilter.year, dateFilter.month, 1)
                                .atStartOfDayIn(localTimeZone)
                                .toEpochMilliseconds()
                        } else {
                            // With no month filter the picker starts at the current instant.
                            Clock.System.now().toEpochMilliseconds()
                        }
                    }

                    // Picker years are limited to 2010 through 2030. On selection, any existing
                    // MonthYear filter is removed before the new one is added, so the set never
                    // holds two months. The month is stored as its number from 1 to 12 before the
                    // set goes to changeFilter and the dialog closes.
                    MonthYearPickerView(
                        initialMillis = initialUtc,
                        yearRange = 2010..2030,
                        onDateSelected = { millis ->
                            val instant = Instant.fromEpochMilliseconds(millis)
                            val localDate = instant.toLocalDateTime(localTimeZone)

                            val newFilters = filters.filterNot { it is TelemedicineReportFilter.MonthYear }.toSet() +
                                    TelemedicineReportFilter.MonthYear(
                                        month = localDate.month.number,
                                        year = localDate.year
                                    )

                            vm.changeFilter(newFilters)
                            showDatePickerForDialog = false
                        }
                    )
                }
            }
        }
    }
}

// Resolves the localized text shown for a notification
private suspend fun TelemedicineReportsNotification.getMessage(): String = getString(
    resource = when (this) {
        // Each of the seven branches maps one notification case to its string resource, and
        // getString then loads that text for the current locale inside the calling coroutine.
        TelemedicineReportsNotification.FailedToDownloadReportPdf -> Res.string.failed_to_download_report_pdf
        TelemedicineReportsNotification.FailedToOpenReportPdf -> Res.string.failed_to_open_report_pdf
        TelemedicineReportsNotification.GeneratedReportPdf -> Res.string.generated_pdf
        TelemedicineReportsNotification.CardiologistNotFound -> Res.string.error_cardiologist_not_found
        TelemedicineReportsNotification.CardiologistNotPartTelemedicineCenter -> Res.string.error_cardiologist_not_part_of_center
        TelemedicineReportsNotification.OrganizationNotFound -> Res.string.error_organization_not_found
        TelemedicineReportsNotification.OrganizationNotPartTelemedicineCenter -> Res.string.error_organization_not_part_of_center
    },
)
