/*
 * Shows two card-style tables of ECG report parameters: one for choosing a parameter value across
 * analyses, and one for choosing favourite parameters. Each card takes its width from the size
 * that the inner TableDataView reports through onSizeChanged. That size is stored in local state
 * and converted from pixels to dp. The add-other screen places a horizontally scrolling row of
 * analysis chips above its table, built by analysisItems and analysisItemContent. When no analysis
 * numbers are given, it shows an empty-state view instead. Selections, clicks and navigation all
 * go back to the caller through callbacks; the composables keep only scroll and width state.
 */
package vet.inpulse.app.analysis.ecg.views.report.components

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.add_other_parameter
import zalnenex.app.generated.resources.analysis_text
import zalnenex.app.generated.resources.average_text
import zalnenex.app.generated.resources.favorites_parameters
import vet.inpulse.app.analysis.shared.views.AnalysesJustEmptyTitleView
import vet.inpulse.app.shared.analysis.ecg.data.EcgReportParameterTableData
import vet.inpulse.app.shared.views.InpFilterChipView
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.inp_scrollbar.inpLocalScrollbarStyle
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberLazyListScrollbarAdapter
import vet.inpulse.app.views.TableDataView
import vet.inpulse.core.models.model.EcgLead

/**
 * Holds no selection of its own: a chip tap only calls onSelectAnalysisRequest, so the highlight
 * and tableData change only when the caller passes new values back in.
 */
@Composable
fun AddOtherParameterTableView(
    analysesNumbers: List<Int>,
    selectedAnalysis: Int?,
    tableData: List<EcgReportParameterTableData<EcgReportParameterTableData.Parameter.Value>>,
    onItemClicked: (EcgLead, EcgReportParameterTableData.Parameter.Value) -> Unit,
    onSelectAnalysisRequest: (Int) -> Unit,
    onBackRequest: () -> Unit,
    goToParallelViewRequest: () -> Unit,
) {
    // An empty analysesNumbers list switches the whole body to the empty-state branch, and the
    // card stops following the table width.
    val analysesAvailable = analysesNumbers.isNotEmpty()
    val horizontalScrollState = rememberLazyListState()
    val rememberHorizontalAdapterScroll = inpRememberLazyListScrollbarAdapter(horizontalScrollState)
    val density = LocalDensity.current
    // Width in pixels from the table's last size report; it starts at 0f, before any report
    // arrives.
    var tableWidth by remember { mutableStateOf(0f) }
    // Padding is 0 dp when the chip row fits without scrolling either way; otherwise it is the
    // scrollbar thickness, which keeps the overlaid bar off the chips. animateDpAsState smooths
    // the switch.
    val bottomPadding by animateDpAsState(if (!horizontalScrollState.canScrollForward && !horizontalScrollState.canScrollBackward) 0.dp else inpLocalScrollbarStyle.current.thickness)
    // The card follows the measured table width while analyses are listed
    val modifier by remember(
        analysesAvailable,
        density
    ) {
        // derivedStateOf reads tableWidth, so a new reported width updates the modifier without
        // rebuilding it; the remember keys rebuild it only on a branch or density change. Example:
        // 600f px at density 2 gives Modifier.width(300.dp).
        derivedStateOf { if (analysesAvailable) Modifier.width(with(density) { tableWidth.toDp() }) else Modifier.fillMaxWidth() }
    }
    ElevatedCard(
        modifier = modifier,
        elevation = CardDefaults.elevatedCardElevation(defaultElevation = 4.dp),
        colors = CardDefaults.elevatedCardColors().copy(containerColor = MaterialTheme.colorScheme.surface)
    ) {
        // Positional colours: the first two are primary and the remaining four are onPrimary,
        // giving a primary-coloured bar with onPrimary title and icons.
        TopAppBar(
            title = {
                AddOtherParameterTableTitle()
            },
            navigationIcon = { AddOtherBackNavigationIcon(onBackRequest) },
            colors = TopAppBarColors(
                MaterialTheme.colorScheme.primary,
                MaterialTheme.colorScheme.primary,
                MaterialTheme.colorScheme.onPrimary,
                MaterialTheme.colorScheme.onPrimary,
                MaterialTheme.colorScheme.onPrimary,
                MaterialTheme.colorScheme.onPrimary
            )
        )
        if (analysesAvailable) {
            // The Box lets the scrollbar sit at BottomEnd over the chip row instead of taking its
            // own line.
            Box(Modifier.fillMaxWidth()) {
                LazyRow(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier
                        .fillMaxWidth()
                        .align(Alignment.Center)
                        .padding(
                            start = 4.dp,
                            end = 4.dp,
                            bottom = bottomPadding,
                        ),
                    state = horizontalScrollState,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Emits one chip per analysis number, in list order.
                    analysisItems(
                        analysesNumbers = analysesNumbers,
                        selectedAnalysis = selectedAnalysis,
                        onSelectAnalysisRequest = onSelectAnalysisRequest,
                    )
                }
                // Built from the same horizontalScrollState as the LazyRow, so the bar tracks the
                // row's scroll position.
                InpScrollbarView(
                    rememberHorizontalAdapterScroll,
                    Modifier.align(Alignment.BottomEnd),
                    isVertical = false
                )
            }
            HorizontalDivider(Modifier.padding(bottom = 8.dp))
            // Clicks pass straight to onItemClicked, and each size report updates tableWidth,
            // which feeds the card width above.
            TableDataView(
                touchable = true,
                tableData = tableData,
                onItemClicked = onItemClicked,
                onSizeChanged = { tableWidth = it })
        } else {
            // Full width here, since there is no table whose width the card could follow.
            AnalysesJustEmptyTitleView(
                modifier = Modifier.fillMaxWidth(),
                goToParallelViewRequest = goToParallelViewRequest,
            )
        }

    }
}

/**
 * Same card and app bar as AddOtherParameterTableView but with no analysis selector, so the card
 * always follows the table width. The table is passed touchable = false even though onItemClicked
 * is still passed through.
 */
@Composable
fun SelectFavoritesParametersTableView(
    tableData: List<EcgReportParameterTableData<EcgReportParameterTableData.Parameter.Favorite>>,
    onItemClicked: (EcgLead, EcgReportParameterTableData.Parameter.Favorite) -> Unit,
    onBackRequest: () -> Unit,
) {
    val density = LocalDensity.current
    var tableWidth by remember { mutableStateOf(0f) }
    // Not remembered: it is rebuilt on every recomposition, and reading tableWidth here makes any
    // width report recompose this function.
    val modifier = Modifier.width(with(density) { tableWidth.toDp() })
    ElevatedCard(
        modifier = modifier,
        elevation = CardDefaults.elevatedCardElevation(defaultElevation = 4.dp),
        colors = CardDefaults.elevatedCardColors().copy(containerColor = MaterialTheme.colorScheme.surface)
    ) {
        TopAppBar(
            title = {
                SelectFavoritesParameterTableTitle()
            },
            navigationIcon = { SelectFavoritesBackNavigationIcon(onBackRequest) },
            colors = TopAppBarColors(
                MaterialTheme.colorScheme.primary,
                MaterialTheme.colorScheme.primary,
                MaterialTheme.colorScheme.onPrimary,
                MaterialTheme.colorScheme.onPrimary,
                MaterialTheme.colorScheme.onPrimary,
                MaterialTheme.colorScheme.onPrimary
            )
        )
        TableDataView(
            touchable = false,
            tableData = tableData,
            onItemClicked = onItemClicked,
            onSizeChanged = { tableWidth = it })
    }
}

/**
 * No item key is given, so the lazy row identifies chips by their position in analysesNumbers.
 */
private fun LazyListScope.analysisItems(
    analysesNumbers: List<Int>,
    selectedAnalysis: Int?,
    onSelectAnalysisRequest: (Int) -> Unit,
) {
    // The same content lambda is used for every item; it gets the analysis number as its argument.
    items(
        items = analysesNumbers,
        itemContent = analysisItemContent(
            analysesNumbers, selectedAnalysis,
            onSelectAnalysisRequest
        )
    )
}

/**
 * Title for the add-other card, in the titleMedium style.
 */
@Composable
private fun AddOtherParameterTableTitle() {
    Text(stringResource(Res.string.add_other_parameter), style = MaterialTheme.typography.titleMedium)
}

/**
 * Title for the favourites card, in the same style as the add-other title.
 */
@Composable
private fun SelectFavoritesParameterTableTitle() {
    Text(stringResource(Res.string.favorites_parameters), style = MaterialTheme.typography.titleMedium)
}

/**
 * Delegates to the shared back button; the add-other screen gets its own entry point.
 */
@Composable
private fun AddOtherBackNavigationIcon(onBackRequest: () -> Unit) {
    TableBackNavigationIcon(onBackRequest)
}

/**
 * Delegates to the same shared back button as the add-other screen.
 */
@Composable
private fun SelectFavoritesBackNavigationIcon(onBackRequest: () -> Unit) {
    TableBackNavigationIcon(onBackRequest)
}

/**
 * Back button shared by both cards; pressing it only calls onBackRequest.
 */
@Composable
private fun TableBackNavigationIcon(onBackRequest: () -> Unit) {
    IconButton(onClick = onBackRequest) {
        // The arrow uses the auto-mirrored icon set, and no content description is given.
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
    }
}

/**
 * Item content for the analysis selector: one filter chip per analysis number. Number 0 is the
 * average; any other number is labelled as the analysis followed by the number. A null selection
 * leaves every chip unselected. [analysesNumbers] is the whole list the selector shows.
 */
@Suppress("UNUSED_PARAMETER")
private fun analysisItemContent(
    analysesNumbers: List<Int>,
    selectedAnalysis: Int?,
    onSelectAnalysisRequest: (Int) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { currentAnalysis ->
    val selected = selectedAnalysis != null && currentAnalysis == selectedAnalysis
    val containerColor = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant
    val labelColor = if (selected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant
    val label = if (currentAnalysis == 0) {
        // The 0 check only picks the label; selection is tested separately, so the average chip is
        // highlighted when selectedAnalysis is 0.
        stringResource(Res.string.average_text)
    } else {
        // Example: number 3 gives the analysis text, then a space, then 3.
        stringResource(Res.string.analysis_text) + " $currentAnalysis"
    }
    InpFilterChipView(
        label = { Text(label, style = MaterialTheme.typography.labelMedium) },
        isSelected = selected,
        color = containerColor,
        contentColor = labelColor,
        chipWidth = 96.dp,
        border = BorderStroke(1.dp, containerColor),
        leadingIcon = if (selected) {
            { Icon(Icons.Default.Check, contentDescription = null, modifier = Modifier.width(16.dp)) }
        } else null,
        onClick = { onSelectAnalysisRequest(currentAnalysis) },
    )
}
