/*
 * Shows the report's pages as a vertical list of cards that can be dragged into a new order,
 * selected by tapping, and deleted. AnalysisPdfPageListView owns the scroll and drag state and
 * reports every move, selection and delete to the caller as list positions; it never changes the
 * list itself. Each card comes from AnalysisPdfPagesItemView, which picks its title, icon and
 * detail lines from the page type and hands the status-dependent preview to
 * AnalysisPdfPagesItemViewContent. The three private helpers below share one text colour, so a
 * card's title, interval, settings and page label all change colour together.
 */
package vet.inpulse.app.analysis.ecg.views.pdf.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.StackedLineChart
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.surfaceColorAtElevation
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import sh.calvin.reorderable.ReorderableItem
import sh.calvin.reorderable.rememberReorderableLazyListState
import vet.inpulse.app.shared.analysis.ecg.data.report.EcgReportPageImageState
import vet.inpulse.app.shared.analysis.ecg.data.report.EcgReportPdfStatus
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportViewPage
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.SectionCardTitleView
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberLazyListScrollbarAdapter
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.clock
import zalnenex.app.generated.resources.cover_page
import zalnenex.app.generated.resources.earthquake
import zalnenex.app.generated.resources.hrv_abbreviation
import zalnenex.app.generated.resources.mini_holter
import zalnenex.app.generated.resources.page
import zalnenex.app.generated.resources.parallel
import zalnenex.app.generated.resources.waveform_pages

@Composable
fun AnalysisPdfPageListView(
    modifier: Modifier = Modifier,
    pages: List<EcgReportPageImageState>,
    selectedPageIndex: Int?,
    onPdfItemSelected: (Int) -> Unit,
    onPdfFileDeleteRequest: (Int) -> Unit,
    onMovePdfPageRequest: (Int, Int) -> Unit
) {
    val listState = rememberLazyListState()
    // The drag callback passes the positions in the lazy list straight on as page indices. This
    // works because the list holds only the page items. The caller must reorder pages for the move
    // to show; until it does, the list keeps the old order.
    val reorderableListState = rememberReorderableLazyListState(listState) { from, to ->
        onMovePdfPageRequest(from.index, to.index)
    }
    // The scrollbar reads the same listState as the LazyColumn, so it follows scrolling and
    // drag-triggered scrolling alike.
    val scrollbarAdapter = inpRememberLazyListScrollbarAdapter(listState)
    Column(modifier = modifier) {
        // The caller's modifier is applied to the outer Column only; the card just fills its
        // width.
        ElevatedCard(modifier = Modifier.fillMaxWidth()) {
            SectionCardTitleView(title = stringResource(Res.string.waveform_pages))
            Box(contentAlignment = Alignment.TopStart) {
                LazyColumn(modifier = Modifier.fillMaxHeight(), state = listState) {
                    // Compose requires unique item keys, so two pages with the same id would fail
                    // at runtime. The ReorderableItem key below must equal this key, or dragging
                    // cannot find the item.
                    itemsIndexed(pages, key = { _, pdfPage -> pdfPage.id }) { index, page ->
                        ReorderableItem(reorderableListState, key = page.id) {
                            // Selection, deletion and numbering all use the current position, not
                            // the id. After a move, the card at the same index stays highlighted
                            // until the caller updates selectedPageIndex. A null selectedPageIndex
                            // highlights no card. For example, the third page gets index 2 and
                            // shows "Page 3".
                            AnalysisPdfPagesItemView(
                                modifier = Modifier.longPressDraggableHandle(),
                                page = page,
                                pageNumber = index + 1,
                                itemIsSelected = index == selectedPageIndex,
                                onDeleteRequest = { onPdfFileDeleteRequest(index) },
                                onClick = { onPdfItemSelected(index) }
                            )
                        }
                    }
                }
                // Drawn after the list inside the Box, so it sits on top of the list at its right
                // edge rather than taking width from it.
                InpScrollbarView(
                    adapter = scrollbarAdapter,
                    modifier = Modifier.align(Alignment.CenterEnd),
                    isVertical = true
                )
            }
        }
    }
}

@Composable
fun AnalysisPdfPagesItemView(
    modifier: Modifier = Modifier,
    page: EcgReportPageImageState,
    pageNumber: Int,
    itemIsSelected: Boolean,
    onDeleteRequest: () -> Unit,
    onClick: () -> Unit
) {
    // These are plain numbers, not Dp. They are passed through unchanged to
    // AnalysisPdfPagesItemViewContent.
    val width = 84
    val height = 120
    val iconSize = 18.dp
    // Selected cards use the primary container colours. All others use the surface tinted for 1.dp
    // elevation. Both background and content colours are animated, so toggling selection fades
    // them instead of switching at once.
    val backgroundColor = if (itemIsSelected)
        MaterialTheme.colorScheme.primaryContainer
    else
        MaterialTheme.colorScheme.surfaceColorAtElevation(1.dp)
    val backgroundColorAnimated by animateColorAsState(backgroundColor)
    val itemColor = if (itemIsSelected)
        MaterialTheme.colorScheme.onPrimaryContainer
    else
        MaterialTheme.colorScheme.onSurfaceVariant
    val itemColorAnimated by animateColorAsState(itemColor)
    // Order matters here. The clip comes before the background and the click, so the fill and the
    // ripple both take the rounded shape. Padding comes after the clickable, so the padded border
    // still counts as part of the tap target.
    Box(
        modifier = modifier.fillMaxSize()
            .clip(RoundedCornerShape(8.dp))
            .background(backgroundColorAnimated)
            .clickable(onClick = onClick)
            .padding(4.dp)
    ) {
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Only the four page kinds listed here get a title. The cover page passes no icon,
                // so titleTextView's empty default shows the text alone.
                when (page.viewPage) {
                    is EcgReportViewPage.CoverPage -> {
                        titleTextView(
                            cardTextColor = itemColorAnimated,
                            title = stringResource(Res.string.cover_page)
                        )
                    }

                    is EcgReportViewPage.Hrv -> {
                        titleTextView(
                            cardTextColor = itemColorAnimated,
                            title = stringResource(Res.string.hrv_abbreviation)
                        ) {
                            Icon(
                                painter = painterResource(Res.drawable.earthquake),
                                contentDescription = null,
                                modifier = Modifier.size(iconSize),
                                tint = itemColorAnimated
                            )
                        }
                    }

                    is EcgReportViewPage.Waveform.MiniHolter -> {
                        titleTextView(
                            cardTextColor = itemColorAnimated,
                            title = stringResource(Res.string.mini_holter)
                        ) {
                            Icon(
                                painter = painterResource(Res.drawable.mini_holter),
                                contentDescription = null,
                                modifier = Modifier.size(iconSize),
                                tint = itemColorAnimated
                            )
                        }
                    }

                    is EcgReportViewPage.Waveform.Parallel -> {
                        titleTextView(
                            cardTextColor = itemColorAnimated,
                            title = stringResource(Res.string.parallel)
                        ) {
                            Icon(
                                imageVector = Icons.Default.StackedLineChart,
                                contentDescription = null,
                                modifier = Modifier.size(iconSize),
                                tint = itemColorAnimated
                            )
                        }
                    }
                }
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // This branch matches the Waveform parent type, so MiniHolter and Parallel
                    // pages share the same details. These are the interval line and a "gain -
                    // speed" line built from each setting's fullDisplayText. Hrv pages show only
                    // the interval.
                    when (val pageType = page.viewPage) {
                        is EcgReportViewPage.CoverPage -> Unit
                        is EcgReportViewPage.Hrv -> {
                            intervalTextView(
                                itemColor = itemColorAnimated,
                                interval = pageType.interval,
                                iconSize = iconSize
                            )
                        }

                        is EcgReportViewPage.Waveform -> {
                            Column(
                                verticalArrangement = Arrangement.spacedBy(4.dp)
                            ) {
                                intervalTextView(
                                    itemColor = itemColorAnimated,
                                    interval = pageType.interval,
                                    iconSize = iconSize
                                )
                                itemTextView(
                                    cardTextColor = itemColorAnimated,
                                    text = "${pageType.gain.fullDisplayText} - ${pageType.speed.fullDisplayText}"
                                )
                            }
                        }
                    }
                    // No delete icon is drawn for the cover page, so this card offers no way to
                    // remove it. On other pages the icon's own circular clickable takes the tap,
                    // so deleting does not also select the card.
                    if (page.viewPage !is EcgReportViewPage.CoverPage) {
                        // Deleting is disabled while the page is still being generated
                        Icon(
                            imageVector = Icons.Default.Delete,
                            contentDescription = null,
                            modifier = Modifier
                                .size(24.dp)
                                .clip(CircleShape)
                                .clickable(
                                    enabled = page.status != EcgReportPdfStatus.Generating,
                                    onClick = onDeleteRequest
                                ),
                            tint = itemColorAnimated
                        )
                    }
                }
            }
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The preview is re-run whenever page.status changes, and AnimatedContent animates
                // between the old and new content. The call returns a lambda that is invoked with
                // the AnimatedContent scope and the status it is showing. rememberUpdatedState
                // lets that lambda read the latest animated colour while a transition is running.
                AnimatedContent(
                    targetState = page.status,
                    modifier = Modifier.fillMaxWidth()
                ) { status ->
                    AnalysisPdfPagesItemViewContent(width, height, rememberUpdatedState(itemColorAnimated))
                        .invoke(this, status)
                }
            }
            // The page number is right-aligned at the bottom of the card. It uses the default
            // bodySmall style.
            itemTextView(
                cardTextColor = itemColorAnimated,
                text = "${stringResource(Res.string.page)} $pageNumber",
                modifier = Modifier.align(Alignment.End)
            )
        }
    }
}

/**
 * Draws a clock icon next to the interval text. The text is wrapped in square brackets, so an
 * interval "x" shows as "[x]". iconSize is passed in so the clock matches the title icons.
 */
@Composable
private fun intervalTextView(
    itemColor: Color,
    interval: String,
    iconSize: Dp
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            painter = painterResource(Res.drawable.clock),
            contentDescription = null,
            modifier = Modifier.size(iconSize),
            tint = itemColor
        )
        itemTextView(
            cardTextColor = itemColor,
            text = "[$interval]"
        )
    }
}

/**
 * Puts an optional icon before the title, 4.dp apart. The title uses bodyMedium so it stands out
 * from the bodySmall detail lines.
 */
@Composable
private fun titleTextView(
    cardTextColor: Color,
    title: String,
    icon: @Composable () -> Unit = {}
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        icon()
        itemTextView(
            cardTextColor = cardTextColor,
            text = title,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

/**
 * Shared text helper. color falls back to cardTextColor, so callers that pass only cardTextColor
 * still follow the card's animated selection colour. style defaults to bodySmall unless a caller
 * overrides it.
 */
@Composable
private fun itemTextView(
    cardTextColor: Color,
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = MaterialTheme.typography.bodySmall,
    color: Color = cardTextColor
) {
    Text(
        text = text,
        style = style,
        modifier = modifier,
        color = color
    )
}
