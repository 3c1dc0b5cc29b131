/*
 * Shows a modal dialog that explains the "other" ECG report parameters as a scrollable list under
 * a titled bar with a back arrow. One remembered list state is shared by the list and a custom
 * scrollbar, so the scrollbar follows the list's scroll position. Every way of leaving the dialog
 * goes through the caller's onBackRequest callback.
 */
package vet.inpulse.app.analysis.ecg.views.report.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import vet.inpulse.app.shared.analysis.ecg.data.getOtherList
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberLazyListScrollbarAdapter
import vet.inpulse.core.models.model.EcgReportParameterType

/**
 * The modifier is applied only to the Surface. The caller closes the dialog by removing this
 * composable from composition when onBackRequest runs.
 */
@Composable
fun OthersParametersHelpDialogView(
    modifier: Modifier = Modifier,
    onBackRequest: () -> Unit
) {
    // The list state is remembered so the scroll position survives recomposition. It is passed to
    // both the adapter and the LazyColumn, which ties the scrollbar to the list.
    val columnState = rememberLazyListState()
    val adapter = inpRememberLazyListScrollbarAdapter(columnState)
    // A system back press or a tap outside the dialog calls onDismissRequest. The dialog never
    // hides itself, so the caller must act on onBackRequest.
    Dialog(
        onDismissRequest = onBackRequest,
        content = {
            Surface(
                modifier = modifier,
                shape = MaterialTheme.shapes.medium,
                content = {
                    Column(
                        modifier = Modifier.height(280.dp)
                    ) {
                        // The arrow button calls the same callback as a dismiss, so both exits
                        // behave the same.
                        TopAppBar(
                            title = { Text(text = "Otros parámetros") },
                            navigationIcon = {
                                IconButton(
                                    onClick = onBackRequest,
                                    content = { Icon(imageVector = Icons.Filled.ArrowBack, contentDescription = null) },
                                )
                            },
                        )
                        HorizontalDivider()
                        // The Box overlays the scrollbar on the list's right edge. It gets
                        // whatever height the bar and divider leave of the fixed 280 dp, and the
                        // list scrolls within that space.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth(),
                            content = {
                                LazyColumn(
                                    modifier = Modifier
                                        .padding(vertical = 8.dp)
                                        .fillMaxWidth(),
                                    verticalArrangement = Arrangement.spacedBy(4.dp),
                                    state = columnState
                                ) {
                                    // The list is rebuilt each time this scope lambda reruns. An
                                    // empty list leaves only the header and divider visible.
                                    val list = EcgReportParameterType.getOtherList()
                                    // No key is given, so rows are identified by their position in
                                    // the list.
                                    items(list) { item ->
                                        customParameterExplanationText(
                                            type = item,
                                            modifier = Modifier
                                                .padding(horizontal = 16.dp, vertical = 3.dp)
                                                .fillMaxWidth(),
                                        )
                                    }
                                }
                                InpScrollbarView(
                                    adapter = adapter,
                                    modifier = Modifier.align(Alignment.CenterEnd),
                                    isVertical = true,
                                )
                            }
                        )
                    }
                },
            )
        }
    )
}
