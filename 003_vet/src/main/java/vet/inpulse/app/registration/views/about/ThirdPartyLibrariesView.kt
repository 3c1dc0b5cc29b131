/*
 * Renders a scrolling list of library credits with a custom vertical scrollbar. The LazyColumn and
 * the scrollbar adapter share one LazyListState, so the scrollbar tracks and moves the same scroll
 * position, and the Box draws the scrollbar over the list at the end edge. Each library becomes
 * one column with a bold name, its coordinates, one line per license and an optional repository
 * link, then a divider. The row height therefore varies with the number of licenses a library has.
 */
package vet.inpulse.app.registration.views.about

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import vet.inpulse.app.registration.screens.about.LibraryInfo
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberLazyListScrollbarAdapter

/**
 * Lists the third-party libraries in the given order: name, Maven coordinates, licenses and source
 * repository. A license without a name shows its URL.
 */
@Composable
fun ThirdPartyLibrariesView(
    modifier: Modifier,
    libraries: List<LibraryInfo>,
) {
    val lazyListState = rememberLazyListState()
    // Uses the same state as the LazyColumn, which keeps the scrollbar in step with the list.
    val scrollbarAdapter = inpRememberLazyListScrollbarAdapter(lazyListState)
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart
    ) {
        LazyColumn(
            state = lazyListState,
            modifier = Modifier.fillMaxWidth(),
        ) {
            // Rows are keyed by position, because no key is passed to items.
            items(libraries) { library ->
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    Text(library.name, fontWeight = FontWeight.Bold)
                    // Joins the coordinates with colons, e.g. group a.b, artifact c and version
                    // 1.0 give a.b:c:1.0.
                    Text(
                        "${library.groupId}:${library.artifactId}:${library.version}",
                        style = MaterialTheme.typography.bodySmall
                    )
                    library.spdxLicenses.forEach { license ->
                        Text(license.name, style = MaterialTheme.typography.bodySmall)
                    }
                    library.unknownLicenses.forEach { license ->
                        Text(license.name ?: license.url, style = MaterialTheme.typography.bodySmall)
                    }
                    // scm is null by default in LibraryInfo, and a null scm adds no repository
                    // line at all.
                    library.scm?.let { scm ->
                        Text(
                            scm.url,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.primary
                        )
                    }
                }
                // Follows every row, including the last.
                HorizontalDivider(Modifier.fillMaxWidth())
            }
        }

        // Drawn after the list, so it lies on top of it at the end edge, centred vertically.
        InpScrollbarView(
            scrollbarAdapter, Modifier.align(Alignment.CenterEnd), isVertical = true
        )
    }
}
