/*
 * Draws a Material 3 tab row, one tab per item, whose selection and indicator follow a shared
 * PagerState. Clicking a tab launches a coroutine that animates the pager to that page, and only
 * after the scroll ends calls selectedTabChanged with the index. The tab row reads currentPage on
 * each recomposition, so a swipe of the pager also moves the highlight, but this code does not
 * call the callback for it.
 */
package vet.inpulse.app.registration.views.shared

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun <T> GenericHorizontalTabs(
    modifier: Modifier = Modifier,
    items: List<T>,
    pagerState: PagerState,
    getItemText: @Composable (T) -> String = { it.toString() },
    selectedTabChanged: (Int) -> Unit,
    divider: @Composable () -> Unit = {}
) {
    // The scope is tied to this composition, so a tab scroll still running is cancelled when the
    // tabs leave the screen.
    val scope: CoroutineScope = rememberCoroutineScope()

    // currentPage indexes tabPositions, so the pager's page must stay below items.size; with three
    // items, page 3 would throw.
    TabRow(
        selectedTabIndex = pagerState.currentPage,
        modifier = modifier,
        containerColor = Color.Unspecified,
        indicator = { tabPositions ->
            TabRowDefaults.SecondaryIndicator(
                modifier = Modifier.tabIndicatorOffset(
                    tabPositions[pagerState.currentPage]
                )
            )

        },
        divider = divider
    ) {
        // Only the first four positions get test tags; a fifth item gets an empty tag.
        items.forEachIndexed { index: Int, element: T ->
            val testTag = when (index) {
                0 -> "anestheticRecordInfoTab"
                1 -> "anestheticRecordPreTab"
                2 -> "anestheticRecordTransTab"
                3 -> "anestheticRecordPostTab"
                else -> ""
            }

            Tab(
                selected = pagerState.currentPage == index,
                onClick = remember(scope, pagerState, index, selectedTabChanged) {
                    {
                        scope.launch {
                            horizontalTabClick(pagerState, index, selectedTabChanged)
                        }
                    }
                },
                modifier = Modifier.testTag(testTag),
                text = {
                    Text(
                        text = getItemText(element),
                        style = MaterialTheme.typography.bodyLarge,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        maxLines = 1
                    )
                }
            )
        }
    }
}

/**
 * Scrolls the pager to the clicked tab, then reports the tab as selected.
 */
private suspend fun horizontalTabClick(
    pagerState: PagerState,
    index: Int,
    selectedTabChanged: (Int) -> Unit,
) {
    // This call suspends until the animation ends; if the scroll is cancelled, the next line never
    // runs.
    pagerState.animateScrollToPage(index)
    selectedTabChanged(index)
}
