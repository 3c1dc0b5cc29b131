/*
 * Builds the body of a help dialog: a top app bar with a title and back navigation, then a
 * scrollable list of three sections, each a heading followed by its list of methods. A vertical
 * scrollbar is overlaid on the right edge. The caller supplies the back callback, scroll state and
 * scrollbar, and must call Content from inside a Column.
 */
package vet.inpulse.app.analysis.ecg.views.hrv.components

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.methods_in_domain_time
import zalnenex.app.generated.resources.methods_in_frequency_domain
import zalnenex.app.generated.resources.nonlinear_methods

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.inp_scrollbar.InpVerticalScrollBar

/**
 * Creates no state of its own; it only keeps the three values given by the caller.
 */
class HelpDialogCardContent(private val onBackRequest: () -> Unit,
                            private val scrollState: ScrollState,
                            private val scrollBar: InpVerticalScrollBar)
{
    /**
     * Content is an extension on ColumnScope, so the app bar and the Box below stack vertically in
     * the caller's Column.
     */
    @Composable
    fun ColumnScope.Content()
    {
        TopAppBar(
            title = { HelpDialogTitle() },
            navigationIcon = { HelpDialogBackNavigation(onBackRequest) }
        )
        // The Box lets the scrollbar be drawn over the scrolling column instead of taking space
        // beside it.
        Box(
            modifier = Modifier
                .fillMaxWidth()
        )
        {
            // The column scrolls with the caller's scrollState, and the 4.dp spacing separates
            // each heading from its list.
            Column(modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(scrollState),
                verticalArrangement = Arrangement.spacedBy(4.dp))
            {
                // Headings get 8.dp of side padding and lists get 16.dp, so each list is indented
                // 8.dp further than its heading.
                Text(
                    text = stringResource(Res.string.methods_in_domain_time),
                    modifier = Modifier.padding(horizontal = 8.dp),
                    style = MaterialTheme.typography.titleMedium
                )

                timeDomainMethods(modifier = Modifier.padding(horizontal = 16.dp))

                Text(
                    text = stringResource(Res.string.methods_in_frequency_domain),
                    modifier = Modifier.padding(horizontal = 8.dp),
                    style = MaterialTheme.typography.titleMedium
                )

                frequencyDomainMethods(modifier = Modifier.padding(horizontal = 16.dp))

                Text(
                    text = stringResource(Res.string.nonlinear_methods),
                    modifier = Modifier.padding(horizontal = 8.dp),
                    style = MaterialTheme.typography.titleMedium
                )

                nonLinearMethods(modifier = Modifier.padding(horizontal = 16.dp))
            }

            // Placed after the column so it is drawn on top, and aligned CenterEnd to sit at the
            // right edge.
            InpScrollbarView(
                scrollBar = scrollBar,
                modifier = Modifier.align(Alignment.CenterEnd),
                background = true
            )
        }
    }
}
