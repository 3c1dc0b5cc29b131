package vet.inpulse.app.analysis.ecg.views.report.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import androidx.compose.material3.ElevatedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.add
import zalnenex.app.generated.resources.all_parameters
import zalnenex.app.generated.resources.other_parameters
import zalnenex.app.generated.resources.report
import zalnenex.app.generated.resources.suggested_parameters
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.utils.ErrorMessage
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.SectionCardTitleView
import vet.inpulse.app.shared.views.inp_scrollbar.inpLocalScrollbarStyle

// Right-hand panel of the analysis parameters screen: an elevated card with a full-size
// column holding the section title and a box with the staggered grid of parameter
// sections and its scrollbar.
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun RowScope.AnalysisParametersRightPanelView(
    fonts: FontsList,
    shouldShowLaudist: Boolean,
    laudistName: String,
    laudistError: ErrorMessage?,
    onOpenLaudistPickerRequest: () -> Unit,
    onClearLaudistRequest: () -> Unit,
    comments: String,
    onCommentsChanged: (String) -> Unit,
    commentsMatchPhrasesState: State<List<String>>,
    conclusion: String,
    onConclusionChanged: (String) -> Unit,
    conclusionMatchPhrasesState: State<List<String>>,
    commentsFocusRequester: FocusRequester,
    conclusionFocusRequester: FocusRequester,
    onOpenPhraseBankRequest: (PhraseCategoryTypeEnum) -> Unit,
    onDetachPhraseBankTextField: (PhraseCategoryTypeEnum) -> Unit,
    suggestedScales: Map<SuggestedParametersTypeEnum, List<String>>,
    selectedParameters: List<SelectedParameterUiModel>,
    selectedSuggestedParametersState: State<List<SuggestedParametersTypeEnum>>,
    onParameterChanged: (SuggestedParametersTypeEnum, String) -> Unit,
    selectedOthersParametersState: State<List<OtherParameterUiModel>>,
    onOpenOtherParametersTableRequest: () -> Unit,
    onRemoveParameterRequest: (OtherParameterUiModel) -> Unit,
) {
    val textFieldColors = ECardTheme.colors.elevatedCard.textFieldColorsPrimary(fonts)
    // Sorted once per composition lifetime; remember has no keys, so a change to
    // suggestedParametersList after the first composition is not picked up here.
    val suggestedParameterTypeList = remember {
        suggestedParametersList.sortedBy { it.type }
    }
    // Delegating the State values here means only this composable reads them, so a new phrase list
    // recomposes the panel instead of being read further down.
    val commentsMatchPhrases by commentsMatchPhrasesState
    val conclusionMatchPhrases by conclusionMatchPhrasesState
    val selectedSuggestedParameters by selectedSuggestedParametersState
    val selectedOthersParameters by selectedOthersParametersState

    // Focus flags live here, not in the section view, so they survive recomposition of the grid
    // item and are passed back down with setter lambdas.
    var isCommentsWithFocus by remember { mutableStateOf(false) }
    var isConclusionWithFocus by remember { mutableStateOf(false) }
    // Info dialogs are opened by the info icons of the parameter cards; both flags are only ever
    // set to true in this function.
    var showSuggestedParametersInfoDialog by remember { mutableStateOf(false) }
    var showOtherParametersInfoDialog by remember { mutableStateOf(false) }
    // Set by the "add" link in the other parameters card; it is only ever set to true in this
    // function.
    var shorAddCustomParameterDialog by remember { mutableStateOf(false) }

    val staggeredScrollState = rememberSystemAwareLazyStaggeredGridState()
    // The scrollbar adapter is built from the same grid state passed to the grid below; using a
    // different state would leave the scrollbar out of sync.
    val rememberVerticalAdapterScroll = rememberVerticalAdapterScroll(staggeredScrollState)

    ElevatedCard {
        // Right panel: report content — title + scrollable SectionCardView blocks.
        Column(modifier = Modifier.fillMaxSize()) {
            SectionCardTitleView(
                title = stringResource(Res.string.report),
            )

            // The grid gets end padding equal to the scrollbar thickness so its items never sit
            // under the scrollbar, which is drawn over the same box and aligned to the center end.
            Box {
                LazyVerticalStaggeredGrid(
                    state = staggeredScrollState,
                    columns = StaggeredGridCells.Adaptive(180.dp),
                    verticalItemSpacing = 8.dp,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(end = inpLocalScrollbarStyle.current.thickness)
                        .padding(start = 8.dp, end = 8.dp, bottom = 8.dp),
                ) {
                    // --- Comments + Conclusion (full span) ---
                    item(span = StaggeredGridItemSpan.FullLine) {
                        Column(
                            verticalArrangement = Arrangement.spacedBy(16.dp),
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            // The laudist section is shown only when requested; comments and
                            // conclusion are always shown.
                            if (shouldShowLaudist) {
                                LaudistSectionView(
                                    laudistName = laudistName,
                                    laudistError = laudistError,
                                    onOpenLaudistPickerRequest = onOpenLaudistPickerRequest,
                                    onClearLaudistRequest = onClearLaudistRequest,
                                )
                            }
                            // Comments and conclusion share one full-line item so they stay
                            // stacked together above the parameter cards at every column count.
                            FlatCardSectionView(
                                commentsFocusRequester = commentsFocusRequester,
                                comments = comments,
                                textFieldColors = textFieldColors,
                                onCommentsChanged = onCommentsChanged,
                                onOpenPhraseBankRequest = onOpenPhraseBankRequest,
                                onDetachPhraseBankTextField = onDetachPhraseBankTextField,
                                isCommentsWithFocus = isCommentsWithFocus,
                                onCommentsFocusChanged = { isCommentsWithFocus = it },
                                commentsMatchPhrases = commentsMatchPhrases,
                                conclusionFocusRequester = conclusionFocusRequester,
                                conclusion = conclusion,
                                onConclusionChanged = onConclusionChanged,
                                isConclusionWithFocus = isConclusionWithFocus,
                                onConclusionFocusChanged = { isConclusionWithFocus = it },
                                conclusionMatchPhrases = conclusionMatchPhrases,
                            )
                        }
                    }

                    // --- Suggested parameters card ---
                    item(span = StaggeredGridItemSpan.FullLine) {
                        // Full-line span keeps this card across all adaptive columns, so the
                        // FlowRow inside gets the full grid width.
                        SectionCardView(
                            title = stringResource(Res.string.suggested_parameters),
                            infoIconRequest = { showSuggestedParametersInfoDialog = true },
                            className = "AnalysisTwoColsOrStackedLayout#SuggestedParams",
                        ) {
                            // With maxLines = 2, chips that do not fit in two rows are not laid
                            // out, so the number of visible suggested parameters depends on the
                            // available width.
                            FlowRow(
                                horizontalArrangement = Arrangement.spacedBy(16.dp),
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                                maxLines = 2,
                                modifier = Modifier.fillMaxWidth(),
                            ) {
                                // Iteration follows the sorted type order, so the chips appear in
                                // the same order on every recomposition regardless of the order of
                                // suggestedScales.
                                suggestedParameterTypeList.forEach { type ->
                                    val availableValues = suggestedScales[type]
                                    // A type with no entry in suggestedScales, or an empty value
                                    // list, is skipped entirely rather than shown as an empty
                                    // selector.
                                    if (!availableValues.isNullOrEmpty()) {
                                        SuggestedParameterView(
                                            type,
                                            availableValues,
                                            selectedParameters,
                                            onParameterChanged,
                                            selectedSuggestedParameters,
                                        )
                                    }
                                }
                            }
                        }
                    }

                    // --- Other parameters card ---
                    item(span = StaggeredGridItemSpan.FullLine) {
                        SectionCardView(
                            title = stringResource(Res.string.other_parameters),
                            infoIconRequest = { showOtherParametersInfoDialog = true },
                            actions = {
                                TextLinkView(
                                    title = stringResource(Res.string.add),
                                    onClick = { shorAddCustomParameterDialog = true }
                                )

                                TextLinkPrimaryView(
                                    title = stringResource(Res.string.all_parameters),
                                    onClick = onOpenOtherParametersTableRequest,
                                )
                            },
                            className = "AnalysisTwoColsOrStackedLayout#OtherParams",
                        ) {
                            // One row per selected other parameter; an empty list leaves the card
                            // with only its title and actions.
                            selectedOthersParameters.forEach {
                                StandardParameterView(
                                    it,
                                    onDeleteRequest = onRemoveParameterRequest
                                )
                            }
                        }
                    }
                }

                // Scroll indicator
                InpScrollbarView(
                    state = rememberVerticalAdapterScroll,
                    modifier = Modifier.align(Alignment.CenterEnd),
                    alwaysVisible = true,
                )
            }
        }
    }
}
