/*
 * Renders a modal dialog for log display settings: a text-size dropdown above a scrollable grid of
 * level choices for each log key. The current sizes and levels come in as parameters, and changes
 * go out through callbacks, so this dialog holds no settings state of its own. One staggered-grid
 * state drives both the grid and the scrollbar adapter, which keeps the scrollbar in step with the
 * grid. Dismissing the dialog and the back icon both call onBackRequest.
 */
package vet.inpulse.app.logs.views

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridScope
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import androidx.compose.foundation.lazy.staggeredgrid.items
import androidx.compose.foundation.lazy.staggeredgrid.rememberLazyStaggeredGridState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import vet.inpulse.app.registration.views.shared.DropDownMenuBox
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.inp_scrollbar.inpLocalScrollbarStyle
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberStaggeredGridScrollAdapter
import vet.inpulse.shared.log.LogLevel

@Composable
fun LogConfigViewDialog(
    modifier: Modifier = Modifier,
    logLevels: Map<String, LogLevel>,
    logTextSize: Int,
    onLogLevelChange: (String, LogLevel?) -> Unit,
    onTextSizeChanged: (Int) -> Unit,
    onBackRequest: () -> Unit,
) {
    // This is the same state object the grid below receives, so the adapter built from it reads
    // the grid's scroll position.
    val logConfigListState = rememberLazyStaggeredGridState()
    val lazyGridAdapter = inpRememberStaggeredGridScrollAdapter(logConfigListState)
    // Read here in composable scope because the grid builder lambda below is not composable. It is
    // also a key of that lambda's remember, so a style change rebuilds the grid content.
    val logStyle = LocalLogStyle.current

    Dialog(
        onDismissRequest = onBackRequest,
    ) {
        Column(
            modifier = modifier
                .clip(MaterialTheme.shapes.medium)
                .background(MaterialTheme.colorScheme.surface)
                .height(650.dp)
        ) {
            TopAppBar(title = {
                LogConfigTitle()
            }, navigationIcon = {
                BackNavigationIcon(onBackRequest)
            })
            // Sizes 6 through 24 inclusive, 19 choices.
            val testSizeChoices = remember { (6..24).toList() }
            DropDownMenuBox(
                value = logTextSize,
                items = testSizeChoices,
                label = "Log text size",
                toLabel = remember { { it: Int -> it.toString() } },
                onValueChange = remember(onTextSizeChanged) { { it: Int? -> if (it != null) onTextSizeChanged(it) } }
            )

            // For each key this emits a full-width header and then one cell per LogLevel entry.
            // With 2 keys and n entries that gives 2 + 2n items.
            val logLevelsGrid: LazyStaggeredGridScope.() -> Unit = remember(logLevels, logStyle, onLogLevelChange) {
                {
                    logLevels.forEach { (logLevelKey, logLevel) ->
                        item(span = StaggeredGridItemSpan.FullLine) {
                            LogLevelKeyItem(logLevelKey)
                        }
                        items(LogLevel.entries) {
                            LogLevelChoiceItem(
                                it,
                                logLevel,
                                logStyle,
                                onLogLevelChange,
                                logLevelKey
                            )
                        }
                    }
                }
            }
            Box {
                // The end padding equals the scrollbar thickness, so no cells sit under the
                // scrollbar aligned to the Box's right edge. Adaptive fits as many columns at
                // least 82dp wide as the width allows.
                LazyVerticalStaggeredGrid(
                    modifier = Modifier.padding(
                        start = 16.dp,
                        end = inpLocalScrollbarStyle.current.thickness
                    ),
                    state = logConfigListState,
                    columns = StaggeredGridCells.Adaptive(82.dp),
                    verticalItemSpacing = 8.dp,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    content = logLevelsGrid
                )
                InpScrollbarView(
                    modifier = Modifier.align(Alignment.CenterEnd),
                    adapter = lazyGridAdapter,
                    isParentInteracting = true
                )
            }
        }
    }
}
