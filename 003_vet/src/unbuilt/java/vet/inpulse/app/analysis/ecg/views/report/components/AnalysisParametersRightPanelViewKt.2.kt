/*
 * Lays out the report card as a title above a box where a vertical staggered grid of report items
 * sits under a scrollbar at the box's right edge. The grid items come from
 * AnalysisParametersRightPanelGridContent, wrapped in a content lambda that is remembered on the
 * data and callback inputs. The focus requesters and the MutableState flags for focus and dialogs
 * pass through to that helper unchanged, so the grid items can read and set them. The caller
 * supplies both scroll objects: staggeredScrollState drives the grid and
 * rememberVerticalAdapterScroll drives the scrollbar.
 */
package vet.inpulse.app.analysis.ecg.views.report.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridScope
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridState
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.report
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.utils.ErrorMessage
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.SectionCardTitleView
import vet.inpulse.app.shared.views.inp_scrollbar.InpLocalScrollbarStyle
import vet.inpulse.app.shared.views.inp_scrollbar.InpVerticalScrollBar

// Report card content: section title, the staggered grid of report fields and parameters, and its scrollbar.
@Composable
private fun ColumnScope.AnalysisParametersRightPanelCardContent(
  staggeredScrollState: LazyStaggeredGridState,
  shouldShowLaudist: Boolean,
  laudistName: String,
  laudistError: ErrorMessage?,
  onOpenLaudistPickerRequest: () -> Unit,
  onClearLaudistRequest: () -> Unit,
  onOpenFixedWindow: () -> Unit,
  matchPhrases: List<InpMatchPhraseModel>,
  comments: String,
  textFieldColors: TextFieldColors,
  onCommentsChanged: (String) -> Unit,
  onOpenPhraseBankRequest: (InpSelectedParameterModel) -> Unit,
  conclusion: String,
  onConclusionChanged: (String) -> Unit,
  suggestedParameterTypeList: List<InpParameterType>,
  selectedSuggestedParameters: State<SnapshotStateMap<InpParameterType, InpSelectedParameterModel?>>,
  suggestedScales: Map<InpParameterType, InpDiagnosticScale>,
  selectedParameters: Map<InpParameterType, InpDiagnosticScale>,
  onParameterChanged: (InpDiagnosticScale, InpSelectedParameterModel?) -> Unit,
  onOpenOtherParametersTableRequest: () -> Unit,
  selectedOthersParameters: State<List<InpSelectedParameterModel>>,
  onRemoveParameterRequest: (InpSelectedParameterModel) -> Unit,
  rememberVerticalAdapterScroll: InpVerticalScrollBar,
  commentsFocusRequester: FocusRequester,
  isCommentsWithFocus: MutableState<Boolean>,
  conclusionFocusRequester: FocusRequester,
  isConclusionWithFocus: MutableState<Boolean>,
  showSuggestedParametersInfoDialog: MutableState<Boolean>,
  showOtherParametersInfoDialog: MutableState<Boolean>,
  shorAddCustomParameterDialog: MutableState<Boolean>,
) {
  // Fills the space the enclosing ColumnScope gives it and stacks its two children from the
  // top-left: the title, then the box with the grid and scrollbar.
  Column(
    modifier =
    Modifier
      .fillMaxSize(),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start
  ) {
    // The title text is looked up from the generated Res.string.report resource, so it follows the
    // resource set for the current locale.
    SectionCardTitleView(title = stringResource(Res.string.report))

    // The box lets the scrollbar be drawn over the grid instead of taking its own column, because
    // both children are placed in the same area.
    Box(
      contentAlignment = Alignment.TopStart
    ) {
      // The lambda is rebuilt only when one of these keys changes. The focus requesters, focus
      // flags and dialog flags are not keys, so the lambda keeps the instances it captured when it
      // was last built. Their values still update, because it holds the MutableState objects
      // themselves, not their values.
      val grid: LazyStaggeredGridScope.() -> Unit = remember(
        shouldShowLaudist,
        laudistName,
        laudistError,
        onOpenLaudistPickerRequest,
        onClearLaudistRequest,
        onOpenFixedWindow,
        matchPhrases,
        comments,
        textFieldColors,
        onCommentsChanged,
        onOpenPhraseBankRequest,
        conclusion,
        onConclusionChanged,
        suggestedParameterTypeList,
        selectedSuggestedParameters,
        suggestedScales,
        selectedParameters,
        onParameterChanged,
        onOpenOtherParametersTableRequest,
        selectedOthersParameters,
        onRemoveParameterRequest
      ) {
        {
          // Arguments are positional and ordered differently from this function's own parameters,
          // so they must follow the helper's signature. The final `this` is the
          // LazyStaggeredGridScope receiver, which the helper uses to add items to this grid.
          AnalysisParametersRightPanelGridContent(
            shouldShowLaudist,
            suggestedParameterTypeList,
            laudistName,
            laudistError,
            onOpenLaudistPickerRequest,
            onClearLaudistRequest,
            onOpenFixedWindow,
            commentsFocusRequester,
            matchPhrases,
            comments,
            textFieldColors,
            onCommentsChanged,
            onOpenPhraseBankRequest,
            isCommentsWithFocus,
            conclusionFocusRequester,
            conclusion,
            onConclusionChanged,
            isConclusionWithFocus,
            showSuggestedParametersInfoDialog,
            suggestedScales,
            selectedParameters,
            onParameterChanged,
            selectedSuggestedParameters,
            showOtherParametersInfoDialog,
            onOpenOtherParametersTableRequest,
            shorAddCustomParameterDialog,
            selectedOthersParameters,
            onRemoveParameterRequest,
            this
          )
        }
      }

      // Adaptive fits as many columns of at least 180dp as the width allows. For a 400dp box with
      // an 8dp scrollbar, there are 400 − 8 − 16 = 376dp left, and (376 + 8) / (180 + 8) gives 2
      // columns. The extra end padding of one scrollbar thickness keeps items out from under the
      // overlaid scrollbar.
      LazyVerticalStaggeredGrid(
        columns = StaggeredGridCells.Adaptive(
          minSize = 180.dp
        ),
        modifier = Modifier
          .fillMaxWidth()
          .padding(end = InpLocalScrollbarStyle.current.thickness)
          .padding(start = 8.dp, end = 8.dp, bottom = 8.dp),
        state = staggeredScrollState,
        verticalItemSpacing = 8.dp,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        content = grid
      )

      // Drawn after the grid so it sits on top, pinned to the vertical centre of the right edge,
      // and shown even when the user is not scrolling.
      InpScrollbarView(
        adapter = rememberVerticalAdapterScroll,
        modifier = Modifier.align(Alignment.CenterEnd),
        alwaysVisible = true
      )
    }
  }
}
