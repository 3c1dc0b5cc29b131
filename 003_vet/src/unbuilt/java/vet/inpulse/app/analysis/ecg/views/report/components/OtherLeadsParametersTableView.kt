/*
 * Two Compose panels for an ECG report, each wrapping a shared TableDataView in an elevated card
 * with a primary-colored top app bar and a back button. The card's width follows the table.
 * TableDataView reports its width in pixels through onTableWidthChanged, the value is stored in
 * local state, and it is converted to dp with the current density, so the card resizes on the next
 * recomposition. The first panel adds a horizontally scrolling row of selectable analysis numbers
 * above a table of values, or an empty-state view when the list is empty. The second shows only a
 * table of favorite parameters, and both hand every click and navigation request up through
 * callbacks.
 */
package vet.inpulse.app.analysis.ecg.views.report.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import vet.inpulse.app.R
import vet.inpulse.app.analysis.shared.views.AnalysesJustEmptyTitleView
import vet.inpulse.app.shared.analysis.ecg.data.EcgReportParameterTableData
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.inp_scrollbar.InpLocalScrollbarStyle
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberLazyListScrollbarAdapter
import vet.inpulse.app.views.TableDataView
import vet.inpulse.core.models.model.EcgLead

/**
 * Shows the analysis picker and the value table for the chosen analysis. selectedAnalysis is only
 * compared for equality with each entry of analysesNumbers, so a null or an absent number leaves
 * every radio button unselected. Tapping a card calls onSelectAnalysisRequest, and the highlight
 * moves only when the caller passes the new number back in.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddOtherParameterTableView(
    analysesNumbers: List<Int>,
    selectedAnalysis: Int?,
    tableData: List<EcgReportParameterTableData<EcgReportParameterTableData.Parameter.Value>>,
    onItemClicked: (EcgLead, EcgReportParameterTableData.Parameter.Value) -> Unit,
    onSelectAnalysisRequest: (Int) -> Unit,
    onBackRequest: () -> Unit,
    goToParallelViewRequest: () -> Unit
) {
    // Decides both how the card is sized and which content branch is drawn.
    val hasAnalysis = analysesNumbers.isNotEmpty()
    val horizontalScrollState = rememberLazyListState()
    val horizontalScrollbarAdapter = inpRememberLazyListScrollbarAdapter(lazyListState = horizontalScrollState)
    val density = LocalDensity.current

    // Holds the table width in pixels, as last reported by TableDataView, and is written only by
    // its onTableWidthChanged callback. It stays in pixels here and is converted to dp where the
    // card modifier is built.
    var tableWidth by remember {
        mutableStateOf(0f)
    }

    // Leave room below the row for the scrollbar only when the row can scroll
    val bottomPadding by animateDpAsState(
        targetValue = when {
            // When the row can scroll neither way, all cards fit and no room is reserved.
            // Otherwise the bottom padding equals the scrollbar thickness, so the scrollbar drawn
            // at the bottom of the Box does not cover the cards, and the change is animated.
            !horizontalScrollState.canScrollForward && !horizontalScrollState.canScrollBackward -> {
                0.dp
            }
            else -> {
                InpLocalScrollbarStyle.current.thickness
            }
        }
    )
    // remember is keyed on hasAnalysis and density, while derivedStateOf reads tableWidth, so a
    // new reported width rebuilds the modifier without re-remembering. For example, tableWidth
    // 840f at density 2.0 gives a 420.dp wide card. Without analyses no table is shown to report a
    // size, so the card fills the available width instead.
    val modifier by remember(hasAnalysis, density) {
        derivedStateOf {
            if (hasAnalysis) {
                Modifier.width(
                    width = with(density) { tableWidth.toDp() }
                )
            } else {
                Modifier.fillMaxWidth()
            }
        }
    }

    ElevatedCard(
        modifier = modifier,
        colors = CardDefaults.elevatedCardColors().copy(
            containerColor = MaterialTheme.colorScheme.surface
        ),
        elevation = CardDefaults.elevatedCardElevation(
            defaultElevation = 4.dp
        )
    ) {
        // Both container colors are primary, so the bar keeps one color whether or not it is in a
        // scrolled state.
        val colors = TopAppBarColors(
            containerColor = MaterialTheme.colorScheme.primary,
            scrolledContainerColor = MaterialTheme.colorScheme.primary,
            navigationIconContentColor = MaterialTheme.colorScheme.onPrimary,
            titleContentColor = MaterialTheme.colorScheme.onPrimary,
            actionIconContentColor = MaterialTheme.colorScheme.onPrimary
        )

        TopAppBar(
            title = {
                Text(text = stringResource(id = R.string.analysis_report_other_parameters_title))
            },
            colors = colors,
            navigationIcon = {
                IconButton(onClick = onBackRequest) {
                    Icon(
                        painter = painterResource(R.drawable.baseline_arrow_back_24),
                        contentDescription = "Arrow Back",
                    )
                }
            }
        )
        if (hasAnalysis) {
            Box(
                modifier = Modifier.fillMaxWidth()
            ) {
                // Shares horizontalScrollState with the scrollbar adapter and the bottomPadding
                // check, so all three follow the same scroll position.
                LazyRow(
                    modifier = Modifier
                        .fillMaxWidth()
                        .align(Alignment.Center)
                        .padding(start = 4.dp, end = 4.dp, bottom = bottomPadding),
                    state = horizontalScrollState,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Each number is both the card label and the value sent back on tap. Duplicate
                    // numbers would give separate cards that highlight together, since selection
                    // is compared by value.
                    items(analysesNumbers) { number ->
                        val isSelected = selectedAnalysis == number

                        // The selected card gets a white border and the others a translucent black
                        // one, with the color change animated.
                        val borderColor by animateColorAsState(
                            targetValue = when {
                                isSelected -> Color.White
                                else -> Color.Black.copy(alpha = 0.25f)
                            }
                        )

                        // Only the default elevation is nonzero, so the card drops flat while
                        // pressed, focused, hovered or dragged.
                        Card(
                            elevation = CardDefaults.elevatedCardElevation(
                                defaultElevation = 4.dp,
                                pressedElevation = 0.dp,
                                focusedElevation = 0.dp,
                                hoveredElevation = 0.dp,
                                draggedElevation = 0.dp,
                                disabledElevation = 0.dp
                            ),
                            colors = CardDefaults.elevatedCardColors().copy(
                                containerColor = MaterialTheme.colorScheme.surfaceContainer
                            ),
                            border = BorderStroke(1.dp, borderColor),
                            onClick = { onSelectAnalysisRequest(number) }
                        ) {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                                modifier = Modifier.padding(4.dp)
                            ) {
                                // With onClick null the radio button takes no taps itself and only
                                // shows the state. Selection goes through the enclosing card's
                                // onClick.
                                RadioButton(
                                    selected = isSelected,
                                    onClick = null
                                )
                                Text(text = "$number", fontSize = 14.sp, fontWeight = FontWeight.Medium)
                            }
                        }
                    }
                }
                // Aligned to the bottom end of the Box, it overlaps the strip that bottomPadding
                // reserves under the row.
                InpScrollbarView(
                    horizontalScrollbarAdapter,
                    modifier = Modifier
                        .align(Alignment.BottomEnd),
                    isVertical = false
                )
            }
            HorizontalDivider(
                modifier = Modifier
                    .padding(
                        bottom = 8.dp,
                    )
            )

            // Every reported width is written to tableWidth, which re-derives the card modifier
            // above. isSecondOfSeries is true here and false in the favorites panel.
            TableDataView(
                isSecondOfSeries = true,
                data = tableData,
                onItemClicked = onItemClicked,
                onTableWidthChanged = { width ->
                    tableWidth = width
                },
            )
        } else {
            // When there are no analyses, the empty view's select action goes to
            // goToParallelViewRequest.
            AnalysesJustEmptyTitleView(
                modifier = Modifier
                    .fillMaxWidth(),
                onSelectRequest = goToParallelViewRequest
            )
        }
    }
}

/**
 * Same card and header as the panel above but without the analysis picker, listing favorite
 * parameters. The card is always sized from the reported table width, with no fill-width fallback,
 * and the title is a literal string rather than a string resource.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SelectFavoritesParametersTableView(
    tableData: List<EcgReportParameterTableData<EcgReportParameterTableData.Parameter.Favorite>>,
    onItemClicked: (EcgLead, EcgReportParameterTableData.Parameter.Favorite) -> Unit,
    onBackRequest: () -> Unit
) {
    val density = LocalDensity.current
    // Starts at 0f and is updated only by the table's width callback below.
    var tableWidth by remember {
        mutableStateOf(0f)
    }
    // The width is converted inline on each recomposition, and writing tableWidth triggers that
    // recomposition.
    ElevatedCard(
        modifier = Modifier.width(width = with(density) { tableWidth.toDp() }),
        colors = CardDefaults.elevatedCardColors().copy(
            containerColor = MaterialTheme.colorScheme.surface
        ),
        elevation = CardDefaults.elevatedCardElevation(
            defaultElevation = 4.dp
        )
    ) {
        val colors = TopAppBarColors(
            containerColor = MaterialTheme.colorScheme.primary,
            scrolledContainerColor = MaterialTheme.colorScheme.primary,
            navigationIconContentColor = MaterialTheme.colorScheme.onPrimary,
            titleContentColor = MaterialTheme.colorScheme.onPrimary,
            actionIconContentColor = MaterialTheme.colorScheme.onPrimary
        )

        TopAppBar(
            title = {
                Text(text = "Select Parameters")
            },
            colors = colors,
            navigationIcon = {
                IconButton(onClick = onBackRequest) {
                    Icon(
                        painter = painterResource(R.drawable.baseline_arrow_back_24),
                        contentDescription = "Arrow Back",
                    )
                }
            }
        )

        // Clicks pass the lead and the Favorite parameter straight to the caller. Any selection
        // change shows only if the caller supplies new tableData.
        TableDataView(
            isSecondOfSeries = false,
            data = tableData,
            onItemClicked = onItemClicked,
            onTableWidthChanged = { width ->
                tableWidth = width
            }
        )
    }
}
