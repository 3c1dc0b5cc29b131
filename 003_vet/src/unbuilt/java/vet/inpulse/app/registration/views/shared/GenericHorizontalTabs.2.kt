/*
 * Shows a Material 3 tab row that follows a PagerState. The pager's current page picks both the
 * selected tab and where the indicator sits. Tapping a tab animates the pager to that page and
 * then reports the index. Each item gets its label from getItemText, and the first four positions
 * get fixed test tags.
 */
package vet.inpulse.app.registration.views.shared

import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import kotlinx.coroutines.launch

/**
 * Generischer horizontaler Tab für unterschiedliche Items
 *
 * @param items Item-Content
 * @param pagerState HorizontalPagerState
 * @param getItemText Lambda, um einen String aus einem Item zu generieren
 * @param modifier Modifier
 */
@Composable
fun <T> GenericHorizontalTabs(
    modifier: Modifier = Modifier,
    items: List<T>,
    pagerState: PagerState,
    getItemText: @Composable (T) -> String = { it.toString() },
    selectedTabChanged: (Int) -> Unit,
    divider: @Composable () -> Unit = {}
) {
    // animateScrollToPage suspends but onClick does not, so clicks launch in this
    // composition-bound scope.
    val scope = rememberCoroutineScope()

    // The selected tab and the indicator both read currentPage, which must be below items.size
    // because tabPositions holds one entry per tab; with four items and currentPage 2, the
    // indicator sits under the third tab.
    TabRow(
        selectedTabIndex = pagerState.currentPage,
        modifier = modifier,
        containerColor = Color.Unspecified,
        indicator = { tabPositions ->
            TabRowDefaults.SecondaryIndicator(
                modifier = Modifier.tabIndicatorOffset(tabPositions[pagerState.currentPage]
                )
            )
        },
        divider = divider
    ) {

        items.forEachIndexed { index, item ->
            val testTags =
                when (index) {
                    // Tags depend only on position, not on the item: indexes 0 to 3 get fixed tags
                    // and any later tab gets an empty tag.
                    0 -> {
                        "anestheticRecordInfoTab"
                    }
                    1 -> {
                        "anestheticRecordPreTab"
                    }
                    2 -> {
                        "anestheticRecordTransTab"
                    }
                    3 -> {
                        "anestheticRecordPostTab"
                    }
                    else -> {
                        ""
                    }
                }

            Tab(
                selected = pagerState.currentPage == index,
                onClick = {
                    scope.launch {
                        pagerState.animateScrollToPage(index)
                        // This runs only after the scroll animation finishes, so if the scroll is
                        // cancelled the callback is not called.
                        selectedTabChanged(index)
                    }
                },
                modifier = Modifier
                    .testTag(testTags),
                text = {
                    Text(
                        text = getItemText(item),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.bodyLarge
                    )
                }
            )
        }
    }
}
