/*
 * Renders the ECG report's pages as a scrollable list of cards, with a preview thumbnail, a
 * page-type title and a page number on each. AnalysisPdfPageListView sorts the incoming pages,
 * lays one AnalysisPdfPagesItemView per entry into a LazyColumn, and turns the row index into the
 * selection, delete and move callbacks. A single LazyListState is shared by the list, the reorder
 * state and the scrollbar adapter, so all three see the same scroll position. Each card animates
 * its colours from the selection flag and swaps its contents with AnimatedContent as the page type
 * or render status changes.
 */
package vet.inpulse.app.analysis.ecg.views.pdf.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.StackedLineChart
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.surfaceColorAtElevation
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.clock
import zalnenex.app.generated.resources.cover_page
import zalnenex.app.generated.resources.earthquake
import zalnenex.app.generated.resources.hrv_abbreviation
import zalnenex.app.generated.resources.mini_holter
import zalnenex.app.generated.resources.page
import zalnenex.app.generated.resources.parallel
import zalnenex.app.generated.resources.waveform_pages
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import sh.calvin.reorderable.ReorderableItem
import sh.calvin.reorderable.rememberReorderableLazyListState
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportState
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportViewPage
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.SectionCardTitleView
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberLazyListScrollbarAdapter

/**
 * Every index this view reports is a position in the list sorted by page, not a position in the
 * pages argument, so callers must resolve it against the same sorted order. A null
 * selectedPageIndex leaves every card unselected.
 */
@Composable
internal fun AnalysisPdfPageListView(
    modifier: Modifier = Modifier,
    pages: List<EcgReportState.PageAsImage>,
    selectedPageIndex: Int?,
    onPdfItemSelected: (Int) -> Unit,
    onPdfFileDeleteRequest: (Int) -> Unit,
    onPdfFilePageChanged: (Int, Int) -> Unit,
) {
    // One state object is shared by the LazyColumn, the reorder state and the scrollbar adapter;
    // separate instances would let the scrollbar or the move callback drift from what is on
    // screen.
    val state = rememberLazyListState()
    // Forwards a move as a pair of sorted-list indices, for example (2, 0) when the third card is
    // moved to the top, leaving the caller to reorder its own data.
    val reorderableLazyListState = rememberReorderableLazyListState(lazyListState = state) { from, to ->
        onPdfFilePageChanged(from.index, to.index)
    }
    val adapter = inpRememberLazyListScrollbarAdapter(state)

    Column(modifier = modifier) {
        ElevatedCard(modifier = modifier.fillMaxWidth()) {
            SectionCardTitleView(title = stringResource(Res.string.waveform_pages))

            Box {
                LazyColumn(
                    modifier = Modifier.fillMaxHeight(), state = state
                ) {
                    // Keys come from pdfPage.id, so ids must be unique: LazyColumn rejects
                    // duplicate keys. The same id is also given to ReorderableItem, and the two
                    // must match for the item to be tracked.
                    itemsIndexed(
                        items = pages.sortedBy { it.page }, key = { _, pdfPage -> pdfPage.id }
                    ) { index, pdfPage ->
                        ReorderableItem(
                            state = reorderableLazyListState, key = pdfPage.id, enabled = false
                        ) { isDragging ->
                            val elevation = animateDpAsState(
                                if (isDragging) 16.dp else 0.dp
                            )
                            // page is index + 1 so the label counts from one; the first sorted
                            // card shows page 1. The shadow elevation animates from 0 dp to 16 dp
                            // while isDragging is true and is clipped to the same 8 dp rounded
                            // shape as the card.
                            AnalysisPdfPagesItemView(
                                reportPdfFile = pdfPage,
                                page = index + 1,
                                itemIsSelected = selectedPageIndex == index,
                                modifier = Modifier.shadow(
                                    elevation = elevation.value,
                                    clip = true,
                                    shape = RoundedCornerShape(8.dp)
                                ),
                                onDeleteRequest = { onPdfFileDeleteRequest(index) },
                                onClick = { onPdfItemSelected(index) },
                            )
                        }
                    }
                }

                // Drawn after the LazyColumn in the same Box, so it sits on top of the list at the
                // right edge and stays visible even while the list is not scrolling.
                InpScrollbarView(adapter, Modifier.align(Alignment.CenterEnd), alwaysVisible = true)
            }
        }
    }
}

/**
 * Builds one card from a PageAsImage: a title row with the page type, its interval and details and
 * a delete icon, then the preview area driven by the render status, then the page label. Tapping
 * anywhere on the card calls onClick, while the delete icon calls only onDeleteRequest.
 */
@Composable
internal fun AnalysisPdfPagesItemView(
    modifier: Modifier = Modifier,
    reportPdfFile: EcgReportState.PageAsImage,
    page: Int,
    itemIsSelected: Boolean,
    onDeleteRequest: () -> Unit,
    onClick: () -> Unit
) {
    // The thumbnail size is kept as plain numbers and turned into dp where it is used, giving an
    // 84 × 120 dp preview in a 7:10 portrait ratio. The loading box reuses it so the card does not
    // change height when the image arrives.
    val imageWidth = 84
    val imageHeight = 120
    val iconSize = 18.dp
    // Selected cards use primaryContainer; the others use the surface colour at 1 dp elevation.
    // Both the background and the text colour are animated, so changing the selection fades the
    // colours instead of switching them at once.
    val backgroundColor =
        if (itemIsSelected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceColorAtElevation(
            1.dp
        )
    val backgroundAnimateColor by animateColorAsState(backgroundColor)
    val cardTextColor by animateColorAsState(
        if (itemIsSelected) MaterialTheme.colorScheme.onPrimaryContainer
        else MaterialTheme.colorScheme.onSurfaceVariant
    )

    // These local helpers capture cardTextColor and iconSize from the enclosing scope, so every
    // text and icon in the card follows the selection colour without passing it in.
    @Composable
    fun itemTextView(
        modifier: Modifier = Modifier,
        text: String,
        style: TextStyle = MaterialTheme.typography.bodySmall,
        color: Color = cardTextColor
    ) {
        Text(
            text = text,
            modifier = modifier,
            color = color,
            style = style
        )
    }

    // The icon slot defaults to an empty composable, which the cover page relies on to show its
    // title with no icon.
    @Composable
    fun titleTextView(title: String, icon: @Composable () -> Unit = {}) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            icon()
            itemTextView(text = title, style = MaterialTheme.typography.bodyMedium)
        }
    }

    @Composable
    fun intervalTextView(interval: String) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                painter = painterResource(Res.drawable.clock),
                contentDescription = null,
                modifier = Modifier.size(iconSize),
                tint = cardTextColor
            )
            // The interval is shown in square brackets after a clock icon, so an interval string s
            // appears as [s].
            itemTextView(text = "[$interval]")
        }
    }

    // clip comes before background and clickable, so both the fill and the touch ripple follow the
    // 8 dp rounded corners. padding comes last, so the whole rounded area, padding included,
    // responds to a click.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(8.dp))
            .background(backgroundAnimateColor)
            .clickable { onClick() }
            .padding(4.dp)

    ) {

        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(4.dp)

        ) {

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Picks the title and icon from the page type. The cover page has a title only,
                // HRV and mini-Holter pages use drawable icons, and parallel pages use a Material
                // vector icon.
                when (reportPdfFile.page) {
                    is EcgReportViewPage.CoverPage -> {
                        titleTextView(title = stringResource(Res.string.cover_page))
                    }

                    is EcgReportViewPage.Hrv -> {
                        titleTextView(title = stringResource(Res.string.hrv_abbreviation)) {
                            Icon(
                                painter = painterResource(Res.drawable.earthquake),
                                contentDescription = null,
                                modifier = Modifier.size(iconSize),
                                tint = cardTextColor
                            )
                        }
                    }

                    is EcgReportViewPage.Waveform.MiniHolter -> {
                        titleTextView(title = stringResource(Res.string.mini_holter)) {
                            Icon(
                                painter = painterResource(Res.drawable.mini_holter),
                                contentDescription = null,
                                modifier = Modifier.size(iconSize),
                                tint = cardTextColor
                            )
                        }
                    }

                    is EcgReportViewPage.Waveform.Parallel -> {
                        titleTextView(title = stringResource(Res.string.parallel)) {
                            Icon(
                                imageVector = Icons.Default.StackedLineChart,
                                contentDescription = null,
                                modifier = Modifier.size(iconSize),
                                tint = cardTextColor
                            )
                        }
                    }
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Animates between detail layouts whenever the page value changes. A cover
                    // page shows nothing here, an HRV page shows only its interval, and any
                    // waveform page adds a line made of its gain and speed display texts, joined
                    // by " - ".
                    AnimatedContent(targetState = reportPdfFile.page) { pageType ->
                        when (pageType) {
                            is EcgReportViewPage.CoverPage -> {}
                            is EcgReportViewPage.Hrv -> {
                                intervalTextView(pageType.interval)
                            }

                            is EcgReportViewPage.Waveform -> {
                                Column(
                                    verticalArrangement = Arrangement.spacedBy(4.dp)
                                ) {
                                    intervalTextView(pageType.interval)
                                    itemTextView(
                                        text = "${pageType.gain.fullDisplayText} - ${pageType.speed.fullDisplayText}"
                                    )
                                }
                            }
                        }
                    }
                    // The cover page gets no delete icon, so it cannot be removed from this card.
                    // For every other page type the icon is clipped to a circle so its ripple
                    // stays round, and its click goes only to onDeleteRequest, not to the card's
                    // onClick.
                    AnimatedContent(targetState = reportPdfFile.page) { type ->
                        when (type) {
                            is EcgReportViewPage.CoverPage -> {

                            }

                            else -> {
                                Icon(
                                    imageVector = Icons.Default.Delete,
                                    contentDescription = null,
                                    modifier = Modifier
                                        .size(24.dp)
                                        .clip(CircleShape)
                                        .clickable { onDeleteRequest() },
                                    tint = cardTextColor
                                )
                            }
                        }
                    }
                }
            }
            Row(
                modifier = modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {

                // Switches the preview as the render job moves between states. Waiting shows a
                // spinner centred in a thumbnail-sized box, Success draws the rendered bitmap at
                // the same 84 × 120 dp size, and Error shows the job's message in place of an
                // image.
                AnimatedContent(
                    targetState = reportPdfFile.status,
                    modifier = Modifier.fillMaxWidth()
                ) { status ->
                    when (status) {
                        is EcgReportState.PageAsImage.JobStatus.Waiting -> {
                            Box(
                                modifier = Modifier
                                    .width(imageWidth.dp)
                                    .height(imageHeight.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                CircularProgressIndicator()
                            }
                        }

                        is EcgReportState.PageAsImage.JobStatus.Success -> {
                            Image(
                                bitmap = status.image,
                                contentDescription = null,
                                modifier = Modifier
                                    .width(imageWidth.dp)
                                    .height(imageHeight.dp)
                            )
                        }

                        is EcgReportState.PageAsImage.JobStatus.Error -> {
                            itemTextView(text = status.message)
                        }
                    }
                }


            }

            // Aligned to the end of the Column, so the page label sits in the bottom-right corner
            // of the card. The number is the one-based position passed in by the list, not a value
            // read from reportPdfFile.
            itemTextView(
                modifier = Modifier.align(Alignment.End),
                text = "${stringResource(Res.string.page)} $page"
            )
        }

    }

}
