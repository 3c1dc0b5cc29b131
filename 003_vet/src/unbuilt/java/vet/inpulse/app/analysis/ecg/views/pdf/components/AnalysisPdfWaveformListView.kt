/*
 * Draws the pages of an ECG PDF report as a list of cards that can be dragged into a new order.
 * Each card shows the page type, its settings, a delete control and a preview that follows the
 * page's generation status. AnalysisPdfPageListView holds the scroll state and the drag handling,
 * and it draws one AnalysisPdfPagesItemView for each EcgReportPageViewState. Small private text
 * helpers give all card text and icons one shared animated colour. Selection, deletion and
 * reordering are reported by page value through callbacks, and the caller must pass in a changed
 * list or selection before anything changes on screen.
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
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AssignmentLate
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import coil3.compose.AsyncImage
import coil3.compose.LocalPlatformContext
import coil3.request.ImageRequest
import coil3.request.crossfade
import coil3.size.Precision
import coil3.size.Scale

import cafe.adriel.voyager.navigator.currentOrThrow

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.clock
import zalnenex.app.generated.resources.cover_page
import zalnenex.app.generated.resources.earthquake
import zalnenex.app.generated.resources.hrv_abbreviation
import zalnenex.app.generated.resources.mini_holter
import zalnenex.app.generated.resources.page
import zalnenex.app.generated.resources.parallel
import zalnenex.app.generated.resources.unable_to_generate_image_for_this_report
import zalnenex.app.generated.resources.waveform_pages

import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

import sh.calvin.reorderable.ReorderableItem
import sh.calvin.reorderable.rememberReorderableLazyListState

import vet.inpulse.app.localImageLoader
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportPageViewState
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.SectionCardTitleView
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberLazyListScrollbarAdapter

/**
 * Shows the report pages as a reorderable, scrollable list with an always-visible scrollbar. All
 * changes go back to the caller through callbacks, and this view keeps no copy of the list.
 */
@Composable
fun AnalysisPdfPageListView(
    modifier: Modifier = Modifier,
    reportPdfFiles: List<EcgReportPageViewState>,
    selectedReportPdfFile: Int?,
    onPdfItemSelected: (index: Int) -> Unit,
    onPdfFileDeleteRequest: (index: Int) -> Unit,
    onPdfFilePageChanged: (oldIndex: Int, newIndex: Int) -> Unit,
) {
    // This one LazyListState is used in three places: the LazyColumn, the reorder state and the
    // scrollbar adapter. Giving any of them a separate state would put the drag offsets or the
    // scrollbar out of step with what is shown.
    val state: LazyListState = rememberLazyListState()

    // The from and to arguments give positions in the lazy list, and the code turns them into the
    // page values of the rows at those positions before calling back. For example, if the rows at
    // positions 3 and 1 have pages 3 and 1, dragging the first onto the second reports (3, 1).
    // Nothing is reordered here, so the new order shows only when the caller supplies a reordered
    // reportPdfFiles.
    val reorderableLazyListState = rememberReorderableLazyListState(state) { from, to ->
        val fromPageIndex: Int = reportPdfFiles[from.index].page
        // The positions index straight into reportPdfFiles, so the list given to this call must be
        // the same list the LazyColumn is showing.
        val toPageIndex: Int = reportPdfFiles[to.index].page
        // Each drag step calls this, so one long drag across several rows gives several calls, one
        // for each swap of neighbouring rows.
        onPdfFilePageChanged(fromPageIndex, toPageIndex)
    }
    // The scrollbar adapter shares the same LazyListState, so the scrollbar follows both scrolling
    // and reordering.
    val adapter = inpRememberLazyListScrollbarAdapter(state)

    Column(
        modifier = modifier,
    ) {
        ElevatedCard(
            modifier = Modifier.fillMaxWidth(),
        ) {
            SectionCardTitleView(
                title = stringResource(Res.string.waveform_pages)
            )

            // The Box lets the scrollbar sit on top of the list instead of taking space beside it.
            Box {
                // fillMaxHeight takes the height given by the parent, and the list scrolls inside
                // that height instead of growing the card.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxHeight(),
                    state = state,
                ) {
                    // Items are keyed by reportPdfFile.key, and the same key is given to
                    // ReorderableItem, so a dragged row keeps its identity and state while it
                    // moves. Keys must be unique in the list, or the lazy list throws.
                    items(
                        items = reportPdfFiles,
                        key = { reportPdfFile -> reportPdfFile.key },
                    ) { reportPdfFile ->
                        ReorderableItem(reorderableLazyListState, key = reportPdfFile.key) {
                            // The whole row is the drag handle, so a long drag anywhere on the
                            // card reorders it, while a tap still reaches onClick.
                            AnalysisPdfPagesItemView(
                                modifier = Modifier.draggableHandle(),
                                reportPdfFile = reportPdfFile,
                                itemIsSelected = selectedReportPdfFile == reportPdfFile.page,
                                onDeleteRequest = { onPdfFileDeleteRequest(reportPdfFile.page) },
                                onClick = { onPdfItemSelected(reportPdfFile.page) },
                            )
                        }
                    }
                }

                // Because it is declared after the LazyColumn, the scrollbar is drawn over the
                // list and aligned to the right edge, in the middle vertically.
                InpScrollbarView(
                    adapter = adapter,
                    modifier = Modifier.align(Alignment.CenterEnd),
                    alwaysVisible = true,
                )
            }
        }
    }
}

/**
 * Shows a single page card: the title and icon for the page type, the interval and settings, a
 * delete button, and a preview that depends on the generation status. The colours animate when
 * selection changes.
 */
@Composable
fun AnalysisPdfPagesItemView(
    modifier: Modifier = Modifier,
    reportPdfFile: EcgReportPageViewState,
    itemIsSelected: Boolean,
    onDeleteRequest: () -> Unit,
    onClick: () -> Unit,
) {
    // These are the preview size in dp. The Generating placeholder uses the same size, so the card
    // keeps its height while the image is being produced.
    val imageWidth = 84
    // The preview box is 84 × 120 dp. The same two numbers, times four, also set the decode size
    // of the preview image.
    val imageHeight = 120
    // One icon size is shared by the title icons and the clock icon, so the icons in a card line
    // up.
    val iconSize = 18.dp
    // The background and text colours both animate between the selected and unselected palettes,
    // so the card changes smoothly instead of flickering.
    val backgroundAnimateColor by animateColorAsState(
        targetValue = if (itemIsSelected) {
            MaterialTheme.colorScheme.primaryContainer
        } else {
            MaterialTheme.colorScheme.surfaceColorAtElevation(1.dp)
        },
    )
    // This colour is passed to every text, icon and progress indicator in the card, so all of them
    // animate together with the background.
    val cardTextColor by animateColorAsState(
        targetValue = if (itemIsSelected) {
            MaterialTheme.colorScheme.onPrimaryContainer
        } else {
            MaterialTheme.colorScheme.onSurfaceVariant
        },
    )
    // Modifier order matters here. The clip comes before the background and the clickable, so both
    // the fill and the ripple keep the rounded corners. The padding comes last, so the whole card,
    // padding included, responds to taps.
    Box(
        modifier = modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(8.dp))
            .background(backgroundAnimateColor)
            .clickable(onClick = onClick)
            .padding(4.dp),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // SpaceBetween puts the title on the left and the details and delete control on the
            // right.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A nested when is needed because Waveform has its own subtypes. Each page type
                // supplies its own title, and only the cover page has no icon.
                when (reportPdfFile) {
                    is EcgReportPageViewState.Waveform -> {
                        when (reportPdfFile) {
                            is EcgReportPageViewState.Waveform.MiniHolter -> {
                                // Mini Holter uses a drawable resource for its icon, while
                                // Parallel uses a built-in material vector. Both are tinted with
                                // the animated card colour.
                                titleTextView(
                                    cardTextColor = cardTextColor,
                                    title = stringResource(Res.string.mini_holter),
                                    icon = {
                                        Icon(
                                            painter = painterResource(Res.drawable.mini_holter),
                                            contentDescription = null,
                                            modifier = Modifier.size(iconSize),
                                            tint = cardTextColor,
                                        )
                                    },
                                )
                            }

                            is EcgReportPageViewState.Waveform.Parallel -> {
                                titleTextView(
                                    cardTextColor = cardTextColor,
                                    title = stringResource(Res.string.parallel),
                                    icon = {
                                        Icon(
                                            imageVector = Icons.Default.StackedLineChart,
                                            contentDescription = null,
                                            modifier = Modifier.size(iconSize),
                                            tint = cardTextColor,
                                        )
                                    },
                                )
                            }
                        }
                    }

                    is EcgReportPageViewState.Hrv -> {
                        // The HRV card has the same title layout as the waveform cards, with its
                        // own drawable icon.
                        titleTextView(
                            cardTextColor = cardTextColor,
                            title = stringResource(Res.string.hrv_abbreviation),
                            icon = {
                                Icon(
                                    painter = painterResource(Res.drawable.earthquake),
                                    contentDescription = null,
                                    modifier = Modifier.size(iconSize),
                                    tint = cardTextColor,
                                )
                            },
                        )
                    }

                    is EcgReportPageViewState.CoverPage -> {
                        // No icon argument is passed here, so the default empty icon slot applies.
                        titleTextView(
                            cardTextColor = cardTextColor,
                            title = stringResource(Res.string.cover_page),
                        )
                    }
                }

                // This group holds the page details and the delete control. Each part is animated
                // on its own, so they can change independently.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // targetState is the whole page state, so any change to it that is not equal
                    // to the old value starts a transition, not only a change of type. The lambda
                    // reads pageType rather than reportPdfFile, so the outgoing content keeps its
                    // old values while it fades out.
                    AnimatedContent(
                        targetState = reportPdfFile,
                    ) { pageType ->
                        when (pageType) {
                            is EcgReportPageViewState.Waveform -> {
                                // Waveform pages show two lines: the interval above and the gain
                                // and speed below.
                                Column(
                                    verticalArrangement = Arrangement.spacedBy(4.dp),
                                ) {
                                    intervalTextView(
                                        iconSize = iconSize,
                                        cardTextColor = cardTextColor,
                                        interval = pageType.interval,
                                    )
                                    // Joins gain and speed into one line, for example "10 mm/mV -
                                    // 25 mm/s" if those are the display texts.
                                    itemTextView(
                                        cardTextColor = cardTextColor,
                                        text = pageType.gain.fullDisplayText +
                                                " - " +
                                                pageType.speed.fullDisplayText,
                                    )
                                }
                            }

                            is EcgReportPageViewState.Hrv -> {
                                // HRV pages show only the interval, with no gain or speed line.
                                intervalTextView(
                                    iconSize = iconSize,
                                    cardTextColor = cardTextColor,
                                    interval = pageType.interval,
                                )
                            }

                            is EcgReportPageViewState.CoverPage -> {}
                        }
                    }

                    // The cover page cannot be deleted, so the delete button is left out for it.
                    // Every other type gets the button.
                    AnimatedContent(
                        targetState = reportPdfFile,
                    ) { type ->
                        when (type) {
                            is EcgReportPageViewState.CoverPage -> {}
                            else -> {
                                // The clip comes before clickable, so the press ripple is round.
                                // Because this clickable sits inside the card's clickable, a tap
                                // on the icon is used up here and requests deletion without also
                                // selecting the card.
                                Icon(
                                    imageVector = Icons.Default.Delete,
                                    contentDescription = null,
                                    tint = cardTextColor,
                                    modifier = Modifier
                                        .size(24.dp)
                                        .clip(
                                            shape = CircleShape,
                                        )
                                        .clickable { onDeleteRequest() },
                                )
                            }
                        }
                    }
                }
            }

            // This row holds only the status-driven preview, and fillMaxSize lets it use the rest
            // of the card's width.
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The animation follows only the status, so the preview cross-fades when
                // generation starts, ends or fails, even if the other page data stays the same.
                AnimatedContent(
                    targetState = reportPdfFile.status,
                    modifier = Modifier.fillMaxWidth(),
                ) { status ->
                    when (status) {
                        // Idle shows no preview, and the row takes no space.
                        EcgReportPageViewState.Status.Idle -> {}

                        is EcgReportPageViewState.Status.Error -> {
                            // The error row uses a large 42 dp icon next to the message, which
                            // stands in for the preview.
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Icon(
                                    imageVector = Icons.Default.AssignmentLate,
                                    contentDescription = null,
                                    tint = cardTextColor,
                                    modifier = Modifier.size(42.dp),
                                )
                                Text(
                                    text = stringResource(Res.string.unable_to_generate_image_for_this_report),
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = cardTextColor,
                                )
                            }
                        }

                        EcgReportPageViewState.Status.Generating -> {
                            // The box is given the preview's exact size, with a small spinner in
                            // the middle, so the card does not jump when the image arrives.
                            Box(
                                modifier = Modifier
                                    .size(width = imageWidth.dp, height = imageHeight.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(24.dp),
                                    color = cardTextColor,
                                    strokeWidth = 2.dp,
                                )
                            }
                        }

                        is EcgReportPageViewState.Status.Generated -> {
                            val context = LocalPlatformContext.current
                            // Only the first image of pageImages is previewed, and first() throws
                            // on an empty list, so a Generated status must carry at least one
                            // image. The decode size is four times the dp numbers, 336 × 480
                            // pixels. Scale.FIT keeps the aspect ratio inside that box, and
                            // Precision.EXACT asks for that size rather than an approximate one.
                            val request = ImageRequest.Builder(context)
                                .data(status.pageImages.first())
                                .scale(Scale.FIT)
                                .precision(Precision.EXACT)
                                .size(imageWidth * 4, imageHeight * 4)
                                .crossfade(true)
                                .build()

                            // currentOrThrow requires an image loader to be provided through
                            // localImageLoader somewhere above this composable, otherwise
                            // composition throws. The display size matches the Generating
                            // placeholder.
                            AsyncImage(
                                model = request,
                                contentDescription = null,
                                imageLoader = localImageLoader.currentOrThrow,
                                modifier = Modifier
                                    .size(width = imageWidth.dp, height = imageHeight.dp),
                                filterQuality = FilterQuality.High,
                            )
                        }
                    }
                }
            }

            // Pages are counted from zero in the state but shown counted from one, so page 0
            // appears as the page text followed by " 1".
            itemTextView(
                cardTextColor = cardTextColor,
                modifier = Modifier.align(Alignment.End),
                text = stringResource(Res.string.page) + " " + (reportPdfFile.page + 1),
            )
        }
    }
}

/**
 * A title row with an optional leading icon. The icon defaults to nothing, which the cover page
 * uses.
 */
@Composable
private fun titleTextView(
    cardTextColor: Color,
    title: String,
    icon: @Composable () -> Unit = {},
) {
    // The icon and the title sit in one row, 4 dp apart, and are centred vertically.
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // An empty default lambda draws nothing, and the spacing only applies between elements
        // that are present, so a title with no icon starts flush left.
        icon()
        itemTextView(
            cardTextColor = cardTextColor,
            text = title,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * Shows a clock icon followed by the interval in square brackets, so an interval text x is shown
 * as [x]. The text is passed through as it is, with no formatting.
 */
@Composable
private fun intervalTextView(
    iconSize: Dp,
    cardTextColor: Color,
    interval: String,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            painter = painterResource(Res.drawable.clock),
            contentDescription = null,
            modifier = Modifier.size(iconSize),
            tint = cardTextColor,
        )
        // This call uses itemTextView's default bodySmall style, so the interval appears smaller
        // than the title.
        itemTextView(
            cardTextColor = cardTextColor,
            text = "[$interval]",
        )
    }
}

/**
 * color defaults to cardTextColor, so callers only pass one colour unless they want to override
 * it. The style defaults to bodySmall.
 */
@Composable
private fun itemTextView(
    cardTextColor: Color,
    modifier: Modifier = Modifier,
    text: String,
    style: TextStyle = MaterialTheme.typography.bodySmall,
    color: Color = cardTextColor,
) {
    // The modifier is handed straight to Text, which lets the page label be aligned to the end of
    // the card's column.
    Text(
        text = text,
        modifier = modifier,
        color = color,
        style = style,
    )
}
