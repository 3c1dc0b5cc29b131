/*
 * Builds the left panel of the ECG report screen from one list of report parameters. That list is
 * split into three filtered groups: suggested morphology parameters, "other" (favorite) parameters
 * and suggested heart-rate parameters. The groups feed two stacked cards, a morphological-analysis
 * card and a heart-rate card. No selection state is kept here: analysis choice, parameter
 * additions, the favorites dialog and navigation are all passed back through callbacks, and the
 * caller answers by sending new `selectedAnalysis` or parameter lists. Each parameter row shows a
 * title, a value chip, a unit and an add button. Rows only accept Complex or Other parameters.
 */
package vet.inpulse.app.analysis.ecg.views.report.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.PlaylistAdd
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.all_favorites
import zalnenex.app.generated.resources.all_suggested
import zalnenex.app.generated.resources.favorites
import zalnenex.app.generated.resources.favorites_parameters
import zalnenex.app.generated.resources.heart_rate
import zalnenex.app.generated.resources.morphological_analysis
import zalnenex.app.generated.resources.suggested
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.analysis.ecg.views.morphology.components.ElevatedCardToShowResults
import vet.inpulse.app.analysis.shared.views.AnalysesJustEmptyTitleView
import vet.inpulse.app.shared.analysis.ecg.data.getTitle
import vet.inpulse.app.shared.analysis.ecg.data.isHRSuggested
import vet.inpulse.app.shared.analysis.ecg.data.isOther
import vet.inpulse.app.shared.analysis.ecg.data.isSuggested
import vet.inpulse.app.shared.analysis.ecg.data.isTParameter
import vet.inpulse.app.shared.views.DefaultButton
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.InpTooltipView
import vet.inpulse.app.shared.views.SectionCardTitleView
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberLazyListScrollbarAdapter
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberScrollbarAdapter
import vet.inpulse.app.theme.suggestedParameterColor
import vet.inpulse.core.models.model.EcgReportParameter

/**
 * Lays out the morphology card above the heart-rate card and splits `selectedAnalysisParameters`
 * into the lists each card needs. The same `onSelectParameterRequest` handles clicks from both
 * cards, so the caller cannot tell which card a parameter came from.
 */
@Composable
internal fun AnalysisParametersLeftPanelView(
    modifier: Modifier = Modifier,
    analysesNumbers: List<Int>,
    selectedAnalysis: Int?,
    selectedAnalysisParameters: List<EcgReportParameter>,
    onSelectAnalysisRequest: (Int) -> Unit,
    onSelectParameterRequest: (EcgReportParameter) -> Unit,
    onSelectAllSuggestedParametersRequest: () -> Unit,
    onAddAllOtherParametersRequest: () -> Unit,
    onOpenSelectFavoritesDialogRequest: () -> Unit,
    goToParallelViewRequest: () -> Unit
) {
    // Suggested parameters leave out the heart-rate and T ones. For example, a parameter for which
    // both `isSuggested()` and `isHRSuggested()` hold goes only to `hrParameters` and is not
    // listed in the morphology card. `derivedStateOf` reads no snapshot state here, so the
    // `remember` key is what forces a new filter whenever a different list instance arrives.
    val suggestedParameters by remember(selectedAnalysisParameters) {
        derivedStateOf {
            selectedAnalysisParameters.filter { parameter ->
                parameter.isSuggested() && !parameter.isHRSuggested() && !parameter.isTParameter()
            }
        }
    }
    // The "other" group fills the favorites section of the morphology card, with default colors.
    val otherParameters by remember(selectedAnalysisParameters) {
        derivedStateOf {
            selectedAnalysisParameters.filter { it.isOther() }
        }
    }
    // Heart-rate parameters go to the separate card at the bottom. That card filters them again by
    // the same predicate.
    val hrParameters by remember(selectedAnalysisParameters) {
        derivedStateOf {
            selectedAnalysisParameters.filter { it.isHRSuggested() }
        }
    }

    // Only the morphology card has `weight(1f)`, so it takes all height left after the heart-rate
    // card is measured at its content size.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        MorphologicalAnalysisCardView(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            analysesNumbers = analysesNumbers,
            selectedAnalysis = selectedAnalysis,
            suggestedParameters = suggestedParameters,
            otherParameters = otherParameters,
            onAddParameterRequest = onSelectParameterRequest,
            onAddAllSuggestedParametersRequest = onSelectAllSuggestedParametersRequest,
            onAddAllOtherParametersRequest = onAddAllOtherParametersRequest,
            onSelectAnalysisRequest = onSelectAnalysisRequest,
            onOpenSelectFavoritesDialogRequest = onOpenSelectFavoritesDialogRequest,
            goToParallelViewRequest = goToParallelViewRequest
        )
        HeartRateParametersCardView(
            modifier = Modifier.fillMaxWidth(),
            parameters = hrParameters,
            onAddSuggestedHeartRateParameterRequest = onSelectParameterRequest
        )
    }
}

/**
 * Shows either an empty-state view, when there are no analysis numbers, or a row of analysis chips
 * above a scrolling list. The list holds a suggested header with an "all suggested" button, the
 * suggested rows, a favorites header with settings and "all favorites" buttons, and then the other
 * rows. Every button only calls its callback. The lists and the selected analysis come from the
 * caller.
 */
@Composable
fun MorphologicalAnalysisCardView(
    modifier: Modifier = Modifier,
    analysesNumbers: List<Int>,
    selectedAnalysis: Int?,
    suggestedParameters: List<EcgReportParameter>,
    otherParameters: List<EcgReportParameter>,
    onAddParameterRequest: (EcgReportParameter) -> Unit,
    onAddAllSuggestedParametersRequest: () -> Unit,
    onAddAllOtherParametersRequest: () -> Unit,
    onSelectAnalysisRequest: (Int) -> Unit,
    onOpenSelectFavoritesDialogRequest: () -> Unit,
    goToParallelViewRequest: () -> Unit
) {
    // Keyed on `analysesNumbers` for the same reason as the filters above. An empty list shows the
    // empty-state branch and hides the chips and parameters.
    val hasAnalyses by remember(analysesNumbers) {
        derivedStateOf { analysesNumbers.isNotEmpty() }
    }

    // The chip row and the parameter list each get a `LazyListState`, paired with a scrollbar
    // adapter that drives `InpScrollbarView`. The states are remembered here, outside
    // `AnimatedVisibility`, so they live as long as the card does, even while a branch is hidden.
    val horizontalScrollState = rememberLazyListState()
    val rememberHorizontalAdapterScroll = inpRememberLazyListScrollbarAdapter(horizontalScrollState)

    val verticalScrollState = rememberLazyListState()
    val rememberVerticalAdapterScroll = inpRememberLazyListScrollbarAdapter(verticalScrollState)

    // The empty-state column is not lazy, so it uses a plain `ScrollState` and its own adapter.
    val scrollState = rememberScrollState()
    val rememberAdapterScroll = inpRememberScrollbarAdapter(scrollState)

    ElevatedCard(modifier = modifier) {
        SectionCardTitleView(
            title = stringResource(Res.string.morphological_analysis),
        )
        // This block and the next use opposite conditions, so only one branch is meant to show.
        // During an enter/exit animation both can be drawn for a moment.
        AnimatedVisibility(visible = !hasAnalyses) {
            Box(
                Modifier
                    .fillMaxSize()
                    .padding(horizontal = 8.dp),
                contentAlignment = Alignment.Center
            ) {
                // `verticalScroll` lets the empty-state content scroll when the card is shorter
                // than it. The scrollbar sits on the right edge of the same `Box`.
                Column(Modifier.verticalScroll(scrollState)) {
                    AnalysesJustEmptyTitleView(
                        modifier = Modifier.fillMaxWidth(),
                        goToParallelViewRequest = goToParallelViewRequest
                    )
                }
                InpScrollbarView(
                    rememberAdapterScroll,
                    Modifier.align(Alignment.CenterEnd),
                    isVertical = true
                )
            }
        }
        AnimatedVisibility(hasAnalyses) {
            Column {
                Box(
                    Modifier,
                ) {
                    // One `FilterChip` per analysis number, in a horizontally scrolling row whose
                    // state is shared with the horizontal scrollbar below it.
                    LazyRow(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 4.dp, top = 6.dp, end = 4.dp, bottom = 12.dp),
                        state = horizontalScrollState,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // A chip shows as selected only when its number equals `selectedAnalysis`.
                        // A null selection therefore highlights no chip. A click only reports the
                        // number, and the highlight moves once the caller passes it back.
                        items(analysesNumbers) { analysisNumber ->
                            FilterChip(
                                selected = analysisNumber == selectedAnalysis,
                                onClick = { onSelectAnalysisRequest(analysisNumber) },
                                label = { Text(analysisNumber.toString()) }
                            )
                        }
                    }
                    // The horizontal scrollbar is overlaid at the bottom of the `Box`, beneath the
                    // chips and inside their bottom padding.
                    InpScrollbarView(
                        rememberHorizontalAdapterScroll,
                        Modifier.align(Alignment.BottomEnd),
                        isVertical = false
                    )
                }
                HorizontalDivider(
                    thickness = 0.5.dp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f)
                )
                // `weight(1f)` gives the list the height left in the card's column after the chips
                // and divider, so the `LazyColumn` has a bounded height to scroll in.
                Box(Modifier.weight(1f)) {
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(start = 4.dp, top = 4.dp),
                        state = verticalScrollState
                    ) {
                        // Header for the suggested section. The "all suggested" button sends one
                        // request instead of one per row. `animateItem` animates this row when
                        // list items move.
                        item {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .animateItem()
                                    .padding(horizontal = 4.dp),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(
                                    stringResource(Res.string.suggested),
                                    fontWeight = FontWeight.Bold,
                                    style = MaterialTheme.typography.bodyMedium
                                )
                                DefaultButton(
                                    onClick = onAddAllSuggestedParametersRequest,
                                    text = stringResource(Res.string.all_suggested),
                                    iconImageVector = Icons.AutoMirrored.Filled.PlaylistAdd
                                )
                            }
                        }
                        // Suggested rows use `suggestedParameterColor` with black text in the
                        // value chip. This separates them from the favorites rows below, which use
                        // theme colors.
                        items(suggestedParameters) { item ->
                            MorphologicalAnalysisParameterItem(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 4.dp),
                                valueContainerColor = suggestedParameterColor,
                                valueContentColor = Color.Black,
                                parameter = item,
                                onClick = {
                                    onAddParameterRequest(item)
                                }
                            )
                        }
                        // The divider and the favorites header share one lazy item, so they are
                        // placed, scrolled and animated as one unit.
                        item {
                            HorizontalDivider(
                                modifier = Modifier
                                    .animateItem()
                                    .padding(top = 8.dp),
                                thickness = 0.5.dp,
                                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f)
                            )

                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .animateItem()
                            ) {
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(horizontal = 4.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Text(
                                        stringResource(Res.string.favorites),
                                        fontWeight = FontWeight.Bold,
                                        style = MaterialTheme.typography.bodyMedium
                                    )
                                    // The settings icon opens the favorites dialog. The tooltip
                                    // text comes from the `favorites_parameters` string.
                                    InpTooltipView(
                                        contentDescription = stringResource(Res.string.favorites_parameters)
                                    ) {
                                        IconButton(
                                            onClick = onOpenSelectFavoritesDialogRequest
                                        ) {
                                            Icon(
                                                imageVector = Icons.Default.Settings,
                                                contentDescription = null,
                                                modifier = Modifier.size(13.dp)
                                            )
                                        }
                                    }
                                    // The weighted spacer pushes the "all favorites" button to the
                                    // right end of the header row.
                                    Spacer(Modifier.weight(1f))
                                    DefaultButton(
                                        onClick = onAddAllOtherParametersRequest,
                                        text = stringResource(Res.string.all_favorites),
                                        iconImageVector = Icons.AutoMirrored.Filled.PlaylistAdd
                                    )
                                }
                            }
                        }
                        // Favorites rows leave the color arguments out, so the value chip gets
                        // `primaryContainer` and `onPrimaryContainer` from the theme.
                        items(otherParameters) { item ->
                            MorphologicalAnalysisParameterItem(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 4.dp),
                                parameter = item,
                                onClick = {
                                    onAddParameterRequest(item)
                                }
                            )
                        }
                    }
                    // The vertical scrollbar follows the `LazyColumn` through the shared
                    // `verticalScrollState`.
                    InpScrollbarView(
                        rememberVerticalAdapterScroll,
                        Modifier.align(Alignment.CenterEnd),
                        isVertical = true
                    )
                }
            }
        }
    }
}

/**
 * One parameter row: title, value chip, unit and an add button that runs `onClick`. The color
 * defaults are theme colors, read at call time from `MaterialTheme`.
 */
@Composable
private fun MorphologicalAnalysisParameterItem(
    modifier: Modifier = Modifier,
    parameter: EcgReportParameter,
    valueContainerColor: Color = MaterialTheme.colorScheme.primaryContainer,
    valueContentColor: Color = MaterialTheme.colorScheme.onPrimaryContainer,
    onClick: () -> Unit
) {
    // Only Complex and Other parameters can be shown. A Custom parameter makes `error` throw
    // `IllegalStateException` during composition, so callers must filter Custom parameters out
    // before building rows.
    val value = when (parameter) {
        is EcgReportParameter.V1.Complex -> parameter.value
        is EcgReportParameter.V1.Other -> parameter.value
        is EcgReportParameter.V1.Custom -> error("Custom parameters are not supported here")
    }
    // The unit comes from the parameter's `parameterType`, with the same Complex/Other rule as the
    // value.
    val unit = when (parameter) {
        is EcgReportParameter.V1.Complex -> parameter.parameterType.unit
        is EcgReportParameter.V1.Other -> parameter.parameterType.unit
        is EcgReportParameter.V1.Custom -> error("Custom parameters are not supported here")
    }

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The title takes all spare width, while the unit gets a fixed 38dp. This keeps the value
        // chips, units and add buttons lined up in columns across rows.
        Text(
            text = parameter.getTitle(),
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium
        )
        ElevatedCardToShowResults(
            text = value,
            containerColor = valueContainerColor,
            contentColor = valueContentColor
        )
        Text(
            text = unit,
            modifier = Modifier.width(38.dp),
            style = MaterialTheme.typography.bodySmall
        )
        // The add button is held at 28dp with a 13dp icon so rows stay compact. It has no content
        // description.
        IconButton(
            onClick = onClick,
            modifier = Modifier.size(28.dp)
        ) {
            Icon(
                imageVector = Icons.Default.Add,
                contentDescription = null,
                modifier = Modifier.size(13.dp)
            )
        }
    }
}

/**
 * Card listing suggested heart-rate parameters. Each row's add button passes its parameter to
 * `onAddSuggestedHeartRateParameterRequest`. The card has no scrolling and grows with the number
 * of rows.
 */
@Composable
fun HeartRateParametersCardView(
    modifier: Modifier = Modifier,
    parameters: List<EcgReportParameter>,
    onAddSuggestedHeartRateParameterRequest: (EcgReportParameter) -> Unit
) {
    // Keeps only parameters for which `isHRSuggested()` holds, even if the caller passes a wider
    // list. When called from the left panel, the input is already filtered this way, so the result
    // matches it. The `remember` key again causes the recomputation.
    val hrParameters by remember(parameters) {
        derivedStateOf {
            parameters.filter { it.isHRSuggested() }
        }
    }

    ElevatedCard(modifier = modifier) {
        SectionCardTitleView(
            title = stringResource(Res.string.heart_rate)
        )
        Column(Modifier) {
            // Rows are built with `forEach` in a plain `Column`, so every heart-rate parameter is
            // composed at once. They use the suggested colors, matching the suggested morphology
            // rows.
            hrParameters.forEach { parameter ->
                MorphologicalAnalysisParameterItem(
                    Modifier
                        .fillMaxWidth()
                        .padding(4.dp),
                    parameter,
                    valueContainerColor = suggestedParameterColor,
                    valueContentColor = Color.Black,
                    onClick = {
                        onAddSuggestedHeartRateParameterRequest(parameter)
                    }
                )
            }
        }
    }
}
