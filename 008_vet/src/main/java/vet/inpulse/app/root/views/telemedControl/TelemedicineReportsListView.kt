/*
 * Renders the telemedicine report list and the filter controls above it; all state is hoisted, so
 * these functions only display values and report user actions back through callbacks. The list
 * view puts a category header first, then one row per report, with an overlaid scrollbar driven by
 * the same list state. Each row reads its URL, date and name from whichever of the three report
 * variants it holds, and enables its download button only when a URL exists and no report is being
 * generated. The filter view shows a month button that delegates to a dialog and a category
 * dropdown that hands back a rebuilt filter set.
 */
package vet.inpulse.app.root.views.telemedControl

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.download
import zalnenex.app.generated.resources.general_report
import zalnenex.app.generated.resources.report_not_found
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.root.viewModels.telemedControl.ReportCategory
import vet.inpulse.app.root.viewModels.telemedControl.TelemedicineReport
import vet.inpulse.app.root.viewModels.telemedControl.TelemedicineReportFilter
import vet.inpulse.app.shared.views.HighlightedText
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.InpTooltipView
import vet.inpulse.app.shared.views.inp_scrollbar.inpLocalScrollbarStyle
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberLazyListScrollbarAdapter
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import org.jetbrains.compose.resources.painterResource
import zalnenex.app.generated.resources.cardiologist_reports_title
import zalnenex.app.generated.resources.clinic_reports_title
import zalnenex.app.generated.resources.summary_reports_description
import zalnenex.app.generated.resources.summary_reports_title
import vet.inpulse.app.shared.views.GenericListDropdownMenu

/**
 * Lists reports under a header for the selected category. When `date` is non-null it is shown on
 * every row in place of each report's own date, and `query` is highlighted in cardiologist and
 * clinic names.
 */
@Composable
fun TelemedicineReportsListView(
    modifier: Modifier,
    isGeneratingReport: Boolean,
    query: String,
    type: ReportCategory?,
    date: LocalDate?,
    list: List<TelemedicineReport>,
    onReportClick: (Uuid, String, String) -> Unit,
    onDownloadClick: (String) -> Unit
) {
    // The list and the scrollbar adapter share this one state object, so the scrollbar follows the
    // list's scroll position.
    val reportListState = rememberLazyListState()
    val reportListScrollbarAdapter = inpRememberLazyListScrollbarAdapter(reportListState)

    Box(modifier) {
        // The end padding equals the scrollbar thickness, so row content never sits under the
        // scrollbar that is overlaid at CenterEnd.
        LazyColumn(Modifier
            .fillMaxWidth()
            .padding(end = inpLocalScrollbarStyle.current.thickness),
            state = reportListState,
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The header is a list item rather than a fixed element, so it scrolls away with the
            // reports, and the 8dp spacing also separates it from the first row.
            item {
                categoryHeader(
                    selectedCategory = type
                )
            }
            // Each variant wraps a different item type, so the URL is pulled out per case, and the
            // `when` must cover every variant. With a null URL the export callback does nothing,
            // and the row disables its button in that case anyway.
            items(list) { report ->
                val reportUrl = when (report) {
                    is TelemedicineReport.Summary -> report.item.reportUrl
                    is TelemedicineReport.Clinic -> report.item.reportUrl
                    is TelemedicineReport.Cardiologist -> report.item.reportUrl
                }
                TelemedicineReportsItemView(
                    isGeneratingReport = isGeneratingReport,
                    keyword = query,
                    reportItem = report,
                    displayDate = date,
                    onExportReport = { reportUrl?.let(onDownloadClick) }
                )
            }
        }
        InpScrollbarView(
            adapter = reportListScrollbarAdapter,
            modifier = Modifier.align(Alignment.CenterEnd),
            isVertical = true
        )
    }
}

@Composable
private fun TelemedicineReportsItemView(
    modifier: Modifier = Modifier,
    isGeneratingReport: Boolean,
    keyword: String,
    reportItem: TelemedicineReport,
    displayDate: LocalDate?,
    onExportReport: () -> Unit
) {
    // The same extraction is repeated here because the row needs the URL for the tooltip text and
    // the button's enabled state.
    val reportUrl = when (reportItem) {
        is TelemedicineReport.Summary -> reportItem.item.reportUrl
        is TelemedicineReport.Clinic -> reportItem.item.reportUrl
        is TelemedicineReport.Cardiologist -> reportItem.item.reportUrl
    }

    // The report date is held in epoch seconds. It is converted to a calendar date below.
    val reportDateSeconds: Long? = when (reportItem) {
        is TelemedicineReport.Summary -> reportItem.item.reportDate
        is TelemedicineReport.Clinic -> reportItem.item.reportDate
        is TelemedicineReport.Cardiologist -> reportItem.item.reportDate
    }
    // An explicit display date wins. Otherwise the seconds are multiplied by 1000 and turned into
    // a local date in the system time zone, for example 86400 seconds becomes 86,400,000 ms, one
    // day after the epoch. Zero, negative or null values give null, which is shown as "--/---".
    // The date label takes the first three letters of the month enum name, so JANUARY shows as
    // JAN.
    val dateToShow = displayDate ?: remember(reportDateSeconds) {
        reportDateSeconds
            ?.takeIf { it > 0L }
            ?.let { Instant.fromEpochMilliseconds(it * 1000).toLocalDateTime(TimeZone.currentSystemDefault()).date }
    }

    Column(modifier) {
        // The row is at least 48dp tall and clipped to the theme's medium shape.
        Row(
            Modifier.fillMaxWidth().heightIn(min = 48.dp).clip(MaterialTheme.shapes.medium),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1f gives the name all the width left over, while the date label and button
            // keep their own size.
            Box(Modifier.weight(1f)) {
                when (reportItem) {
                    is TelemedicineReport.Cardiologist -> {
                        Column(Modifier.padding(start = 8.dp)) {
                            // A missing cardiologist name shows as "-", and the search keyword is
                            // highlighted within the name.
                            val cardiologistName = reportItem.item.cardiologistName ?: "-"
                            HighlightedText(
                                text = cardiologistName,
                                keyword = keyword,
                                style = MaterialTheme.typography.bodyLarge,
                            )
                        }
                    }
                    is TelemedicineReport.Clinic -> {
                        Column(Modifier.padding(start = 8.dp)) {
                            // A missing organization name shows as "-", handled the same way as
                            // the cardiologist case.
                            val organizationName = reportItem.item.organizationName ?: "-"
                            HighlightedText(
                                text = organizationName,
                                keyword = keyword,
                                style = MaterialTheme.typography.bodyLarge,
                            )
                        }
                    }
                    is TelemedicineReport.Summary -> {
                        // Summary reports have no name to search, so they show a fixed label with
                        // no highlighting.
                        Text(
                            text = stringResource(Res.string.general_report),
                            modifier = Modifier.padding(start = 8.dp),
                            style = MaterialTheme.typography.bodyLarge
                        )
                    }
                }
            }

            // Year/month of the report
            Text(
                text = dateToShow?.let {
                    "${it.year}/${it.month.name.take(3)}"
                } ?: "--/---",
                modifier = Modifier.padding(horizontal = 16.dp),
                style = MaterialTheme.typography.bodyMedium
            )

            // The tooltip tells the user why the button is disabled when no URL exists; otherwise
            // it labels the download action.
            InpTooltipView(contentDescription =
                if (reportUrl == null)
                    stringResource(Res.string.report_not_found)
                else stringResource(Res.string.download)
            ) {
                // `isGeneratingReport` is a single flag for the whole list, so every row's button
                // is disabled while any report is being generated.
                IconButton(
                    enabled = !isGeneratingReport && reportUrl != null,
                    onClick = onExportReport
                ) {
                    exportIcon(isGeneratingReport)
                }
            }
        }
    }
}

/**
 * Finds the month and category filters in the set with `find`, which returns the first match of
 * each kind. If the set held two of one kind, only the first would be shown.
 */
@Composable
fun TelemedicineReportsFiltersView(
    modifier: Modifier = Modifier,
    filters: Set<TelemedicineReportFilter>,
    changeFilterStatus: (Set<TelemedicineReportFilter>) -> Unit,
    propagateDateRequestForDialog: () -> Unit,
) {
    val dateFilter = filters.find { it is TelemedicineReportFilter.MonthYear } as? TelemedicineReportFilter.MonthYear
    val typeFilter = filters.find { it is TelemedicineReportFilter.Type } as? TelemedicineReportFilter.Type

    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Cells have a fixed 170dp width, so the two filters sit side by side when there is room
        // and wrap onto separate lines otherwise.
        LazyVerticalStaggeredGrid(columns = StaggeredGridCells.FixedSize(170.dp),
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalItemSpacing = 8.dp
        ) {
            // The date button does not change the filters itself; the caller opens the month
            // picker and updates the set.
            item { dateFilterItem(propagateDateRequestForDialog, dateFilter) }
            item { typeFilterItem(typeFilter, filters, changeFilterStatus) }
        }
    }
}

/**
 * Header naming the selected report category; the summary also gets a description line. With no
 * category selected only the padding is left.
 */
@Composable
private fun categoryHeader(selectedCategory: ReportCategory?) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = Modifier.padding(top = 16.dp)
    ) {
        // Each enum value has its own branch, so adding a category means adding a header case
        // here.
        when (selectedCategory) {
            ReportCategory.CARDIOLOGIST -> Text(
                text = stringResource(Res.string.cardiologist_reports_title),
                style = MaterialTheme.typography.titleMedium
            )

            ReportCategory.CLINIC -> Text(
                text = stringResource(Res.string.clinic_reports_title),
                style = MaterialTheme.typography.titleMedium
            )

            // Only the summary category has a description line, drawn in the muted
            // on-surface-variant color beneath its title.
            ReportCategory.SUMMARY -> Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    text = stringResource(Res.string.summary_reports_title),
                    style = MaterialTheme.typography.titleMedium
                )
                Text(
                    text = stringResource(Res.string.summary_reports_description),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
            }

            // With no category selected, the column stays empty and only its 16dp top padding
            // remains.
            null -> Unit
        }
    }
}

/**
 * A spinner while a report is being generated, the download icon otherwise.
 */
@Composable
private fun exportIcon(isGeneratingReport: Boolean) {
    if (isGeneratingReport) {
        // The spinner is sized 24dp so it takes the same space as the standard icon and the button
        // does not resize.
        CircularProgressIndicator(modifier = Modifier.size(24.dp))
    } else {
        // The description is null because the surrounding tooltip already describes the button.
        Icon(painter = painterResource(Res.drawable.download), contentDescription = null)
    }
}

/**
 * Shows the selected month as MM/YYYY; a click asks the caller to open the month picker.
 */
@Composable
private fun dateFilterItem(
    onChangeDateRequest: () -> Unit,
    dateFilter: TelemedicineReportFilter.MonthYear?,
) {
    // The button fills its 170dp grid cell.
    OutlinedButton(onClick = onChangeDateRequest, modifier = Modifier.fillMaxWidth()) {
        Icon(imageVector = Icons.Default.DateRange, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        // The month is zero-padded to two digits, so month 3 shows as "03/" followed by the year.
        // With no month filter it shows "--/----".
        Text(dateFilter?.let { "${it.month.toString().padStart(2, '0')}/${it.year}" } ?: "--/----")
    }
}

/**
 * Picks the report category; the choice replaces the Type filter and keeps every other filter.
 */
@Composable
private fun typeFilterItem(
    typeFilter: TelemedicineReportFilter.Type?,
    filters: Set<TelemedicineReportFilter>,
    onFiltersChanged: (Set<TelemedicineReportFilter>) -> Unit,
) {
    // With no Type filter the dropdown value is null, and the label text falls back to an empty
    // string. On selection, every existing Type filter is removed before the new one is added, so
    // at most one remains. For example, {MonthYear, Type(CLINIC)} with SUMMARY chosen becomes
    // {MonthYear, Type(SUMMARY)}.
    GenericListDropdownMenu(
        modifier = Modifier.fillMaxWidth(),
        value = typeFilter?.category,
        items = ReportCategory.entries,
        getItemText = { category -> category?.let { stringResource(it.displayName) } ?: "" },
        onItemSelected = { category ->
            onFiltersChanged(
                filters.filterNot { it is TelemedicineReportFilter.Type }.toSet() +
                    TelemedicineReportFilter.Type(category)
            )
        }
    )
}
