/*
 * Draws a two-tab row labelled Final and Logs whose selection lives in a MutableIntState that the
 * caller owns. Clicking a tab writes its fixed index (0 or 1) into that state. This recomposes the
 * row and anything else reading the state, so the caller can switch the content shown below.
 */
package vet.inpulse.app.analysis.ecg.views.report

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Only intValue is used: it is read to mark the selected tab and assigned on click.
 */
@Composable
fun AnimatedVisibilityScope.reportAnalysisTabsContent(
    selectedTabIndex: MutableIntState,
) {
    // Passing an empty divider lambda means no line is drawn under the tabs.
    TabRow(
        selectedTabIndex = selectedTabIndex.intValue,
        modifier = Modifier.padding(start = 8.dp, top = 4.dp).width(400.dp),
        divider = {},
        tabs = {
            Tab(
                selected = selectedTabIndex.intValue == 0,
                onClick = { selectedTabIndex.intValue = 0 },
                text = {
                    Text("Final")
                },
            )
            Tab(
                selected = selectedTabIndex.intValue == 1,
                onClick = { selectedTabIndex.intValue = 1 },
                text = {
                    Text("Logs")
                },
            )
        },
    )
}
