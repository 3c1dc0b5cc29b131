/*
 * Shows one organization's report for a chosen month, filtered by a search query, with a PDF
 * download action. Content collects the view model's state flows: report DTO, list status,
 * filters, report URL, PDF state and refresh flag. User actions go back through changeQuery,
 * changeFilter, refresh and downloadReport. The list status picks which view is drawn, and a
 * success status supplies the exam list that replaces the DTO's own. Notifications are collected
 * for as long as the screen is composed and shown as snackbars, and the month dialog swaps only
 * the MonthYear filter while keeping the others.
 */
package vet.inpulse.app.root.screens.orgDashboard.reports

import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material3.OutlinedButton
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.Row
import zalnenex.app.generated.resources.generated_pdf
import zalnenex.app.generated.resources.failed_to_open_report_pdf
import zalnenex.app.generated.resources.failed_to_download_report_pdf
import vet.inpulse.app.root.viewModels.telemedControl.PdfReportNotification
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
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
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
import zalnenex.app.generated.resources.download
import zalnenex.app.generated.resources.error_api_network
import zalnenex.app.generated.resources.error_loading_reports
import zalnenex.app.generated.resources.loading_data
import zalnenex.app.generated.resources.no_reports_requested_in_period
import zalnenex.app.generated.resources.organization_reports_title
import zalnenex.app.generated.resources.search_reports
import zalnenex.app.generated.resources.try_again
import kotlin.time.Clock
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.toLocalDateTime
import kotlinx.datetime.number
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import vet.inpulse.app.InpulseSettings
import vet.inpulse.app.registration.views.shared.ListTopBar
import vet.inpulse.app.registration.views.shared.MonthYearPickerView
import vet.inpulse.app.root.viewModels.orgDashboard.OrganizationReportDetailFilter
import vet.inpulse.app.root.viewModels.orgDashboard.OrganizationReportDetailStatus
import vet.inpulse.app.root.viewModels.orgDashboard.OrganizationReportDetailViewModel
import vet.inpulse.app.root.viewModels.telemedControl.ReportPdfState
import vet.inpulse.app.root.views.ReportDetailView
import vet.inpulse.app.shared.utils.AppSnackbarSender
import vet.inpulse.app.shared.utils.LocalSnackbarSender
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.app.shared.views.InpTooltipView
import vet.inpulse.app.shared.views.SimpleMessageView
import vet.inpulse.app.util.perPlatformExportReport
import vet.inpulse.core.client.apis.incloud.TelemedicineReviewDTO

/**
 * Screen for a single organization; orgId is passed to the view model once, when
 * rememberScreenModel first builds it.
 */
class OrganizationReportDetailScreen(
	private val orgId: Uuid
) : Screen
{
	@Composable
	override fun Content()
	{
		// rememberScreenModel ties the view model to this screen, so recomposition reuses the same
		// instance and its flows.
		val viewModel = rememberScreenModel { OrganizationReportDetailViewModel(orgId) }
		val navigator = LocalNavigator.currentOrThrow
		val snackbarSender = LocalSnackbarSender.current
		val scope = rememberCoroutineScope()
		val settings = koinInject<InpulseSettings>()
		// region Observed State
		val uiState by viewModel.uiState.collectAsState()
		val listStatus by viewModel.listStatus.collectAsState()
		val filters by viewModel.filter.collectAsState()
		val reportUrl by viewModel.reportUrl.collectAsState()
		val reportPdfState by viewModel.reportPdfState.collectAsState()
		val isRefreshing by viewModel.isRefreshing.collectAsState()
		// endregion

		var showDatePicker by remember { mutableStateOf(false) }

		// Reading the delegated filters inside derivedStateOf makes it track the collected state;
		// with no Query filter the search text is the empty string.
		val filterQuery by remember {
			derivedStateOf {
				filters.filterIsInstance<OrganizationReportDetailFilter.Query>().firstOrNull()?.query ?: ""
			}
		}
		// Null when the filter set holds no MonthYear entry, which drives both the empty file name
		// parts and the picker's fallback to the current time.
		val currentFilterDate by remember(filters) {
			derivedStateOf {
				filters.filterIsInstance<OrganizationReportDetailFilter.MonthYear>().firstOrNull()
			}
		}

		// Keyed on the view model, so collection starts once and is cancelled only when Content
		// leaves composition.
		LaunchedEffect(viewModel) {
			observeEvents(viewModel, snackbarSender)
		}

		// Month is not zero-padded here, so month 3 of 2024 gives the file name
		// Organization_Report_3_2024, and with no month filter it becomes Organization_Report__.
		val displayYear = currentFilterDate?.year ?: ""
		val displayMonth = currentFilterDate?.month ?: ""

		val topBarFocusRequester = remember { FocusRequester() }

		// Top bar properties are pushed on every composition, so the download action follows the
		// latest reportUrl and reportPdfState.
		LocalTopBarState.currentOrThrow.properties(
			title = stringResource(Res.string.organization_reports_title),
			navigationIcon = {
				IconButton(
					onClick = navigator::pop
				) {
					Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
				}
			},
			actions = {
				if (!reportUrl.isNullOrBlank()) {
					InpTooltipView(contentDescription = stringResource(Res.string.download)) {
						IconButton(
							onClick = {
								reportUrl?.let { url ->
									val fileName = "Organization_Report_${displayMonth}_${displayYear}"
									// The callback hands the URL and path it receives straight to
									// downloadReport, and the result comes back later as a
									// notification.
									perPlatformExportReport(settings, scope, url, fileName) { fUrl, fPath ->
										viewModel.downloadReport(fUrl, fPath)
									}
								}
							},
							enabled = reportPdfState !is ReportPdfState.Generating
						) {
							Icon(Icons.Filled.Download, contentDescription = null)
						}
					}
				}
			}
		)
		Column(
			Modifier
				.fillMaxSize()
				.padding(horizontal = 16.dp),
			verticalArrangement = Arrangement.spacedBy(8.dp),
			horizontalAlignment = Alignment.CenterHorizontally
		) {
			ListTopBar(
				text = filterQuery,
				placeHolder = stringResource(Res.string.search_reports),
				focusRequester = topBarFocusRequester,
				onTextChanged = viewModel::changeQuery
			)
			OrganizationReportsFiltersView(
				modifier = Modifier.fillMaxWidth(),
				currentFilters = filters,
				onMonthYearClicked = { showDatePicker = true }
			)
			// Each status change fades the old content out and the new one in; the when covers
			// Success, Empty, NoInternet, Error and Loading.
			AnimatedContent(targetState = listStatus, transitionSpec = { fadeIn() togetherWith fadeOut() }) { targetStatus ->
				when (targetStatus) {
					is OrganizationReportDetailStatus.Success -> {
						uiState?.let { dto ->
							// Show the report with the item list of the current status
							val filteredReport = remember(dto, targetStatus.itemList) {
								dto.copy(exams = targetStatus.itemList)
							}
							ReportDetailView(
								modifier = Modifier.fillMaxSize(),
								reportData = filteredReport,
								keyword = filterQuery
							)
						}
					}

					is OrganizationReportDetailStatus.Empty -> {
						// Empty, NoInternet and Error all offer the same retry, which calls
						// refresh and shows progress while isRefreshing is true.
						SimpleMessageView(
							modifier = Modifier
								.fillMaxWidth()
								.weight(1f),
							message = stringResource(Res.string.no_reports_requested_in_period),
							isLoading = isRefreshing,
							confirmButtonMessage = stringResource(Res.string.try_again),
							confirmButtonAction = reloadReports(viewModel)
						)
					}

					is OrganizationReportDetailStatus.NoInternet -> {
						SimpleMessageView(
							modifier = Modifier.fillMaxWidth().weight(1f),
							message = stringResource(Res.string.error_api_network),
							isLoading = isRefreshing,
							confirmButtonMessage = stringResource(Res.string.try_again),
							confirmButtonAction = reloadReports(viewModel)
						)
					}

					is OrganizationReportDetailStatus.Error -> {
						SimpleMessageView(
							modifier = Modifier.fillMaxWidth().weight(1f),
							message = stringResource(Res.string.error_loading_reports),
							isLoading = isRefreshing,
							confirmButtonMessage = stringResource(Res.string.try_again),
							confirmButtonAction = reloadReports(viewModel)
						)
					}

					// Loading is matched by equality rather than a type check because it is a
					// single object.
					OrganizationReportDetailStatus.Loading -> {
						Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
							Column(
								Modifier.fillMaxWidth(),
								verticalArrangement = Arrangement.spacedBy(8.dp),
								horizontalAlignment = Alignment.CenterHorizontally
							) {
								CircularProgressIndicator()
								Text(stringResource(Res.string.loading_data), style = MaterialTheme.typography.bodyMedium)
							}
						}
					}
				}
			}
		}

		// The same system zone is used to build the picker's start value and to read the picked
		// value back, so both agree on what the local month is.
		val timeZone = TimeZone.currentSystemDefault()

		// --- Date Picker Dialog ---
		if (showDatePicker) {
			Dialog(onDismissRequest = { showDatePicker = false }) {
				Surface(
					shape = RoundedCornerShape(16.dp),
					color = MaterialTheme.colorScheme.surface,
					tonalElevation = 6.dp
				) {
					val state = currentFilterDate
					// With a filter of month 3, 2024 this is midnight local time on 2024-03-01,
					// and with no filter it is the current instant.
					val initialMilis = remember(state) {
						if (state != null)
							LocalDate(state.year, state.month, 1).atStartOfDayIn(timeZone).toEpochMilliseconds()
						else
							Clock.System.now().toEpochMilliseconds()
					}
					// The selectable years are fixed to 2010 through 2030.
					MonthYearPickerView(
						initialMillis = initialMilis,
						yearRange = (2010..2030),
						onDateSelected = remember(timeZone, filters, viewModel) { { millis ->
							val newDate = Instant.fromEpochMilliseconds(millis).toLocalDateTime(timeZone)
							// Dropping every existing MonthYear before adding the new one keeps
							// this path from leaving two months in the set, while Query and any
							// other filters survive.
							val currentFiltersWithoutMonthYear =
								filters.filterNot { it is OrganizationReportDetailFilter.MonthYear }.toSet()
							val newFilters =
								currentFiltersWithoutMonthYear + OrganizationReportDetailFilter.MonthYear(newDate.month.number, newDate.year)
							viewModel.changeFilter(newFilters)
							// Closing the dialog after changeFilter means a pick applies
							// immediately, with no separate confirm step.
							showDatePicker = false
						} }
					)
				}
			}
		}
	}
}

/**
 * Returns a fresh lambda on each call, so every retry button gets its own action that calls
 * refresh.
 */
private fun reloadReports(viewModel: OrganizationReportDetailViewModel): () -> Unit = { viewModel.refresh() }

/**
 * Suspends for as long as the notification flow runs, showing each notification as an error
 * snackbar at the notification's own level.
 */
private suspend fun observeEvents(viewModel: OrganizationReportDetailViewModel, snackbarSender: AppSnackbarSender) {
	viewModel.notifications.collect { notification ->
		snackbarSender.showError(message = notification.getMessage(), level = notification.level)
	}
}

/**
 * As an expression without else, this when compiles only if it covers every PdfReportNotification
 * case, and each text is loaded with the suspending getString.
 */
private suspend fun PdfReportNotification.getMessage() = when (this) {
	PdfReportNotification.GeneratedPdfReportPdf -> getString(Res.string.generated_pdf)
	PdfReportNotification.FailedToOpenPdfReportPdf -> getString(Res.string.failed_to_open_report_pdf)
	PdfReportNotification.FailedToDownloadPdfReportPdf -> getString(Res.string.failed_to_download_report_pdf)
}

/**
 * Shows the selected month as MM/YYYY; a click asks the caller to open the month picker.
 */
@Composable
private fun OrganizationReportsFiltersView(
	modifier: Modifier = Modifier,
	currentFilters: Set<OrganizationReportDetailFilter>,
	onMonthYearClicked: () -> Unit,
) {
	// The first MonthYear filter decides the label: month 3 of 2024 shows as 03/2024, and with no
	// month filter the label is --/----.
	val monthYear = currentFilters.filterIsInstance<OrganizationReportDetailFilter.MonthYear>().firstOrNull()
	Row(modifier, horizontalArrangement = Arrangement.Start) {
		OutlinedButton(onClick = onMonthYearClicked) {
			Icon(Icons.Filled.CalendarMonth, contentDescription = null)
			Spacer(Modifier.width(8.dp))
			Text(
				monthYear?.let { "${it.month.toString().padStart(2, '0')}/${it.year}" } ?: "--/----"
			)
		}
	}
}
