/*
 * Lays out a card body with a horizontal strip of numbered analyses above a vertically scrolling
 * list of report parameters, split into a suggested group and an other group. It keeps no state of
 * its own: the lists, the selected number, both scroll states and both scrollbar adapters come
 * from the caller, and each tap goes back through a callback. Each group starts with a header row
 * that adds the whole group, followed by one row per parameter, and all of these rows share one
 * add callback.
 */
package vet.inpulse.app.analysis.ecg.views.report.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.inp_scrollbar.InpVerticalScrollBar
import vet.inpulse.core.models.model.EcgReportParameter

@Composable
internal fun AnimatedVisibilityScope.MorphologicalAnalysisCardContent(
  verticalScrollState: LazyListState,
  suggestedParameters: List<EcgReportParameter>,
  otherParameters: List<EcgReportParameter>,
  onAddParameterRequest: (EcgReportParameter) -> Unit,
  onAddAllSuggestedParametersRequest: () -> Unit,
  onAddAllOtherParametersRequest: () -> Unit,
  onOpenSelectFavoritesDialogRequest: () -> Unit,
  horizontalScrollState: LazyListState,
  analysesNumbers: List<Int>,
  selectedAnalysis: Int?,
  onSelectAnalysisRequest: (Int) -> Unit,
  horizontalAdapterScroll: InpVerticalScrollBar,
  verticalAdapterScroll: InpVerticalScrollBar
) {
  Column {
    // The Box lets the scrollbar sit on top of the row, because a child declared later is drawn
    // over earlier ones.
    Box {
      LazyRow(
        modifier = Modifier
          .fillMaxWidth()
          .padding(start = 4.dp, top = 6.dp, end = 4.dp, bottom = 12.dp),
        state = horizontalScrollState,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
      ) {
        // Adds one item for each analysis number, and each item gets the current selection.
        items(analysesNumbers) { analysisNumber ->
          AnalysisRowItem(
            analysisNumber = analysisNumber,
            selectedAnalysis = selectedAnalysis,
            onSelectAnalysisRequest = onSelectAnalysisRequest
          )
        }
      }
      // Pinned to the bottom-end corner with isForReportTable false, unlike the true used for the
      // parameter list.
      horizontalAdapterScroll.let { InpScrollbarView(state = it, isForReportTable = false, modifier = Modifier.align(Alignment.BottomEnd)) }
    }
    HorizontalDivider(
      thickness = .5.dp,
      color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = .6f)
    )
    // weight(1f) gives the list the height left after the strip and divider, so the list scrolls
    // inside the card instead of growing past it.
    Box(modifier = Modifier.weight(1f)) {

      LazyColumn(
        modifier = Modifier
          .fillMaxSize()
          .padding(start = 4.dp, top = 4.dp),
        state = verticalScrollState
      ) {

        // The header is an item of the same lazy list, so it scrolls with the rows; if
        // suggestedParameters is empty, only the header shows.
        item {
          AddAllSuggestedRow(
            onAddAllSuggestedParametersRequest = onAddAllSuggestedParametersRequest
          )
        }

        items(suggestedParameters) { parameter ->
          SuggestedParameterRow(
            parameter = parameter,
            onAddParameterRequest = onAddParameterRequest
          )
        }

        // This header also opens the favorites dialog.
        item {
          AddAllOtherRow(
            onAddAllOtherParametersRequest = onAddAllOtherParametersRequest,
            onOpenSelectFavoritesDialogRequest = onOpenSelectFavoritesDialogRequest
          )
        }

        items(otherParameters) { parameter ->
          OtherParameterRow(
            parameter = parameter,
            onAddParameterRequest = onAddParameterRequest
          )
        }

      }
      // Aligned to the center of the end edge, so it lies over the right side of the list.
      verticalAdapterScroll.let { InpScrollbarView(state = it, isForReportTable = true, modifier = Modifier.align(Alignment.CenterEnd)) }
    }
  }
}
