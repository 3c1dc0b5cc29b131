/*
 * Renders a fixed-size dialog for adjusting how logs are shown: a top bar whose back button calls
 * onBackRequest, a dropdown of text sizes, and a scrollable grid listing each source tag with one
 * radio button per LogLevel. The dialog keeps no selection state of its own. The current size and
 * levels come from the caller, and each choice is reported back through the callbacks, so the view
 * changes only once the caller passes new values.
 */
package vet.inpulse.app.logs.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import androidx.compose.foundation.lazy.staggeredgrid.items
import androidx.compose.foundation.lazy.staggeredgrid.rememberLazyStaggeredGridState
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import vet.inpulse.app.registration.views.shared.DropDownMenuBox
import vet.inpulse.app.shared.views.InpBasicDialog
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberStaggeredGridScrollAdapter
import vet.inpulse.app.shared.views.inp_scrollbar.InpLocalScrollbarStyle
import vet.inpulse.shared.log.LogLevel

@Composable
fun LogConfigViewDialog(
    modifier: Modifier = Modifier,
    logLevels: Map<String, LogLevel>,
    logTextSize: Int,
    onLogLevelChange: (sourceTag: String, LogLevel?) -> Unit,
    onTextSizeChanged: (Int) -> Unit,
    onBackRequest: () -> Unit,
) {
    // One grid state drives both the grid and, through the adapter, the scrollbar, so the two stay
    // in step.
    val lazyListState = rememberLazyStaggeredGridState()
    val adapterScroll = inpRememberStaggeredGridScrollAdapter(lazyListState)
    val colors = LocalLogStyle.current
    InpBasicDialog(
        onBackRequest,
        modifier = modifier
            .width(480.dp)
            .height(650.dp),
    ) {
        TopAppBar(
            title = { Text("Log configuration") },
            navigationIcon = {
                IconButton(onClick = onBackRequest) {
                    Text("<")
                }
            },
        )
        // Remembered so the 19 sizes, 6 through 24 inclusive, are not rebuilt on every
        // recomposition.
        val vals = remember {
            (6..24).toList()
        }
        val labels: (Int) -> String = remember { { it.toString() } }
        // Keyed on onTextSizeChanged so a new callback replaces the wrapper. A null selection is
        // dropped, so only a real size reaches the caller.
        val changed: (Int?) -> Unit = remember(onTextSizeChanged) {
            {
                if (it != null) {
                    onTextSizeChanged(it)
                }
            }
        }
        DropDownMenuBox(
            selected = logTextSize,
            values = vals,
            labelText = "Log text size",
            label = labels,
            onValueSelected = changed,
        )
        Box {
            // Adaptive(82.dp) fits as many columns of at least 82dp as the width allows. The end
            // padding equals the scrollbar thickness, so the overlaid scrollbar does not cover the
            // last column.
            LazyVerticalStaggeredGrid(
                columns = StaggeredGridCells.Adaptive(82.dp),
                modifier = Modifier
                    .padding(start = 16.dp, end = InpLocalScrollbarStyle.current.thickness),
                state = lazyListState,
                verticalItemSpacing = 8.dp,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Each tag adds a full-width header item, then one cell per LogLevel entry. The
                // radio cells wrap onto rows beneath their header.
                for ((tag, logLevel) in logLevels) {
                    item(span = StaggeredGridItemSpan.FullLine) {
                        Text(
                            text = tag,
                            modifier = Modifier.padding(top = 8.dp),
                            style = MaterialTheme.typography.bodyLarge,
                            color = MaterialTheme.colorScheme.onSurface,
                        )
                    }
                    items(LogLevel.entries) {
                        Row {
                            // Selected when the tag's current level equals this entry. A click
                            // passes the tag and this entry to onLogLevelChange.
                            RadioButton(
                                selected = logLevel == it,
                                onClick = { onLogLevelChange(tag, it) },
                            )
                            Text(text = it.toString())
                        }
                    }
                }
            }
            // Aligned to the Box's centre-right so it sits over the strip of space left by the
            // grid's end padding.
            InpScrollbarView(
                adapterScroll = adapterScroll,
                modifier = Modifier
                    .align(Alignment.CenterEnd),
                alwaysVisible = true,
            )
        }
    }
}
