/*
 * Renders pending report requests as a scrolling list grouped by telemedicine center, with each
 * group drawn as a colored card made of a sticky header followed by one row per request. The
 * public list composable walks the map's keys in iteration order. For each group it emits an
 * optional spacer, a header and, while the group is expanded, the request rows. The private row
 * composable draws each row so that the header and rows together read as one rounded card.
 * Selection, keyword and click handling are passed straight down to each row, and the preview
 * builds sample data showing several groups with one selected row.
 */
package vet.inpulse.app.telemedicineCenter.views.pending_report_request

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SettingsSystemDaydream
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.navigator.currentOrThrow

import coil3.compose.AsyncImage
import coil3.compose.LocalPlatformContext
import coil3.request.ImageRequest

import kotlin.time.Clock
import kotlin.uuid.Uuid

import org.jetbrains.compose.ui.tooling.preview.Preview

import vet.inpulse.app.LocalImageLoader
import vet.inpulse.app.registration.views.shared.LazyColumnAnimatedSelected
import vet.inpulse.app.telemedicineCenter.data.RemoteReportRequestItem
import vet.inpulse.app.telemedicineCenter.data.TelemedicineCenterItem
import vet.inpulse.app.theme.AppTheme

/**
 * Groups are laid out in the iteration order of requestsByGroup, and the rows of each group in
 * list order. The caller owns selection and filtering: this composable only passes selectedItemId,
 * keyword and onClick through to the rows and reports a click as the request's id.
 */
@Composable
fun TelemedicinePendingReportRequestsListView(
    modifier: Modifier = Modifier,
    requestsByGroup: Map<TelemedicineCenterItem, List<RemoteReportRequestItem.Pending>>,
    selectedItemId: Uuid?,
    keyword: String,
    onClick: (Uuid) -> Unit,
) {
    /** group expanded flag */
    val expandedGroups = remember(requestsByGroup) {
        // Every center starts expanded. The state is remembered with requestsByGroup as its key,
        // so passing a map that is not equal to the previous one rebuilds it and sets all groups
        // back to true; an equal map keeps the current flags.
        mutableStateMapOf<TelemedicineCenterItem, Boolean>().apply {
            requestsByGroup.keys.forEach {
                this[it] = true
            }
        }
    }

    /** inner card padding */
    val innerCardPad = 4.dp

    // A leading 16dp spacer sits above the first header, and the content block then adds entries
    // through item, stickyHeader and itemsIndexed.
    LazyColumnAnimatedSelected(null, modifier = modifier) {
        item {
            Spacer(Modifier.height(16.dp))
        }
        // groupNum counts keys, so it drives both the spacer rule (nothing before the first group)
        // and the spacer's lazy key, which stays unique per position.
        requestsByGroup.keys.forEachIndexed { groupNum, group ->
            val list = requestsByGroup[group] ?: return@forEachIndexed
            // A center missing from the flag map counts as expanded.
            val expanded = expandedGroups[group] ?: true
            // The color is derived from the center id's hash, read as a packed ARGB int, with
            // alpha forced to 1 so the card is always opaque; the same id therefore yields the
            // same color on every recomposition.
            val groupColor = Color(group.id.hashCode()).copy(alpha = 1F)
            // Picks the content color for contrast. For example, a hash of 0x00FFFFFF becomes
            // opaque white with luminance 1, so text and icon turn black; a hash of 0 becomes
            // opaque black with luminance 0, so they stay white.
            val groupColorInvert = Color.Black.takeIf {
                groupColor.luminance() > 0.5F
            } ?: Color.White

            /** top spacer */
            if (groupNum != 0) {
                item(
                    key = "spacer_$groupNum",
                    contentType = "spacer"
                ) {
                    // Small gap separating one group's card from the previous one.
                    Spacer(Modifier.height(6.dp))
                }
            }

            // Lazy list keys must be unique across the whole list, so center ids must differ from
            // each other and from the request ids used as row keys.
            stickyHeader(
                key = group.id,
                contentType = "header"
            ) {
                // While expanded, the header's bottom corners are squared so it joins the first
                // row; collapsed, it keeps all four medium corners and stands alone. With an empty
                // list, an expanded header still has squared bottom corners and nothing below it.
                val shape = if (expanded) {
                    MaterialTheme.shapes.medium.copy(
                        bottomStart = CornerSize(0.dp),
                        bottomEnd = CornerSize(0.dp)
                    )
                } else MaterialTheme.shapes.medium

                // fillParentMaxWidth sizes the header to the list's width rather than to its
                // content.
                Card(
                    modifier = Modifier.fillParentMaxWidth(),
                    shape = shape,
                    colors = CardDefaults.cardColors(
                        containerColor = groupColor,
                        contentColor = groupColorInvert
                    )
                ) {
                    // Icon and name are centered horizontally within the header.
                    Row (
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Center
                    ) {
                        // The same painter serves as the fallback icon and as AsyncImage's
                        // placeholder while the picture loads.
                        val iconPainter = rememberVectorPainter(Icons.Default.SettingsSystemDaydream)

                        // In inspection mode, as in the preview, no image request is made, so
                        // previews show the icon instead of loading over the network.
                        if (LocalInspectionMode.current || group.pictureUrl == null) {
                            Icon(
                                modifier = Modifier.size(18.dp),
                                painter = iconPainter,
                                contentDescription = null
                            )
                        } else {
                            val request = ImageRequest.Builder(LocalPlatformContext.current)
                                .data(group.pictureUrl)
                                .build()
                            // Requires an image loader to be provided through LocalImageLoader
                            // higher in the composition; without one this throws rather than
                            // falling back.
                            val loader = LocalImageLoader.currentOrThrow
                            // The picture is cropped to an 18dp circle and bordered with the
                            // contrast color so it stays visible against the group color.
                            AsyncImage(
                                model = request,
                                contentDescription = null,
                                imageLoader = loader,
                                modifier = Modifier
                                    .size(18.dp)
                                    .clip(CircleShape)
                                    .border(1.dp, groupColorInvert),
                                placeholder = iconPainter,
                                contentScale = ContentScale.Crop
                            )
                        }

                        // Fixed gap between the icon or picture and the center's name.
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            text = group.name,
                            style = MaterialTheme.typography.labelLarge
                        )
                    }
                }
            }

            // Collapsed groups emit no rows, only the header. Rows are keyed by request id, which
            // lets animateItem in the row track a request across reorders.
            if (expanded) itemsIndexed(
                list,
                key = { _, it -> it.id }
            ) { index, item ->
                PendingReportRequestItem(
                    innerCardPadding = innerCardPad,
                    groupColor = groupColor,
                    selectedVetId = selectedItemId,
                    onItemClicked = onClick,
                    keyword = keyword,
                    index = index,
                    listSize = list.size,
                    item = item
                )
            }
        }
    }
}

/**
 * One pending request row inside its group's card: the group color frames the row, and only the
 * last row of the group gets rounded bottom corners and bottom padding, closing the card.
 */
@Composable
private fun LazyItemScope.PendingReportRequestItem(
    innerCardPadding: Dp,
    groupColor: Color,
    selectedVetId: Uuid?,
    onItemClicked: (Uuid) -> Unit,
    keyword: String,
    index: Int,
    listSize: Int,
    item: RemoteReportRequestItem.Pending,
) {
    // Index 0 of a one-element list is also the last, so a single row gets the rounded bottom;
    // with listSize 3, only index 2 does.
    val isLast = index == listSize - 1
    // Middle rows use RectangleShape so consecutive rows touch with no rounding between them.
    val rShape = if (isLast) {
        MaterialTheme.shapes.medium.copy(
            topStart = CornerSize(0.dp),
            topEnd = CornerSize(0.dp),
        )
    } else RectangleShape
    // Bottom padding under the last row lets the group color show as a closing strip below it,
    // while start and end padding on every row form the card's side edges.
    val bPad = if (isLast) innerCardPadding else 0.dp
    Box(
        Modifier.fillParentMaxWidth().background(groupColor, rShape)
            .padding(start = innerCardPadding, end = innerCardPadding, bottom = bPad)
    ) {
        // Modifier order matters here. clickable comes first so the whole row area receives
        // clicks, then clip shapes the background to rShape so the last row's bottom corners match
        // the outer box, and the final padding sits inside the colored area. animateItem needs
        // LazyItemScope, which is why this composable extends it.
        TelemedicinePendingReportRequestItemView(
            modifier = Modifier.animateItem().fillMaxWidth().clickable { onItemClicked(item.id) }
                .clip(rShape).background(
                    when (item.id) {
                        // The selected request gets the secondary container color and every other
                        // row uses the surface color; a null selectedVetId matches no row.
                        selectedVetId -> MaterialTheme.colorScheme.secondaryContainer
                        else -> MaterialTheme.colorScheme.surface
                    }
                ).padding(horizontal = 16.dp, vertical = 8.dp),
            telemedicineItem = item,
            keyword = keyword,
            isSelected = item.id == selectedVetId,
            onClick = { onItemClicked(item.id) },
        )
    }
}

/**
 * Shows the list in dark theme with four centers; the first center's first request reuses
 * selectedId, so that row is drawn selected.
 */
@Preview
@Composable
fun TelemedicinePendingReportRequestsListViewPreview() {
    // remember keeps the random ids stable across recompositions, so the selected row and the lazy
    // keys stay the same on each pass.
    val selectedId = remember {
        Uuid.random()
    }
    val requests = remember {
        mapOf(
            TelemedicineCenterItem(Uuid.random(), "Telemed Center 1", null) to listOf(
                RemoteReportRequestItem.Pending(
                    selectedId,
                    Uuid.random(),
                    "Telemed Center 1",
                    null,
                    "Patient 1",
                    null,
                    null,
                    null,
                    false,
                    Clock.System.now().toEpochMilliseconds(),
                    true
                ),
                RemoteReportRequestItem.Pending(
                    Uuid.random(),
                    Uuid.random(),
                    "Telemed Center 1",
                    null,
                    "Patient 1",
                    null,
                    null,
                    null,
                    false,
                    Clock.System.now().toEpochMilliseconds(),
                    true
                ),
                RemoteReportRequestItem.Pending(
                    Uuid.random(),
                    Uuid.random(),
                    "Telemed Center 1",
                    null,
                    "Patient 1",
                    null,
                    null,
                    null,
                    false,
                    Clock.System.now().toEpochMilliseconds(),
                    false
                ),
                RemoteReportRequestItem.Pending(
                    Uuid.random(),
                    Uuid.random(),
                    "Telemed Center 1",
                    null,
                    "Patient 1",
                    null,
                    null,
                    null,
                    false,
                    Clock.System.now().toEpochMilliseconds(),
                    false
                )
            ),
            TelemedicineCenterItem(Uuid.random(), "Telemed Center 2", null) to listOf(
                RemoteReportRequestItem.Pending(
                    Uuid.random(),
                    Uuid.random(),
                    "Telemed Center 2",
                    null,
                    "Patient 1",
                    null,
                    null,
                    null,
                    false,
                    Clock.System.now().toEpochMilliseconds(),
                    true
                ),
                RemoteReportRequestItem.Pending(
                    Uuid.random(),
                    Uuid.random(),
                    "Telemed Center 2",
                    null,
                    "Patient 1",
                    null,
                    null,
                    null,
                    false,
                    Clock.System.now().toEpochMilliseconds(),
                    false
                ),
                RemoteReportRequestItem.Pending(
                    Uuid.random(),
                    Uuid.random(),
                    "Telemed Center 2",
                    null,
                    "Patient 1",
                    null,
                    null,
                    null,
                    false,
                    Clock.System.now().toEpochMilliseconds(),
                    true
                ),
            ),
            TelemedicineCenterItem(Uuid.random(), "Telemed Center 2", null) to listOf(
                RemoteReportRequestItem.Pending(
                    Uuid.random(),
                    Uuid.random(),
                    "Telemed Center 2",
                    null,
                    "Patient 1",
                    null,
                    null,
                    null,
                    false,
                    Clock.System.now().toEpochMilliseconds(),
                    false
                ),
                RemoteReportRequestItem.Pending(
                    Uuid.random(),
                    Uuid.random(),
                    "Telemed Center 2",
                    null,
                    "Patient 1",
                    null,
                    null,
                    null,
                    false,
                    Clock.System.now().toEpochMilliseconds(),
                    false
                ),
                RemoteReportRequestItem.Pending(
                    Uuid.random(),
                    Uuid.random(),
                    "Telemed Center 2",
                    null,
                    "Patient 1",
                    null,
                    null,
                    null,
                    false,
                    Clock.System.now().toEpochMilliseconds(),
                    true
                ),
            ),
            TelemedicineCenterItem(Uuid.random(), "Telemed Center 2", null) to listOf(
                RemoteReportRequestItem.Pending(
                    Uuid.random(),
                    Uuid.random(),
                    "Telemed Center 2",
                    null,
                    "Patient 1",
                    null,
                    null,
                    null,
                    false,
                    Clock.System.now().toEpochMilliseconds(),
                    false
                ),
                RemoteReportRequestItem.Pending(
                    Uuid.random(),
                    Uuid.random(),
                    "Telemed Center 2",
                    null,
                    "Patient 1",
                    null,
                    null,
                    null,
                    false,
                    Clock.System.now().toEpochMilliseconds(),
                    false
                ),
                RemoteReportRequestItem.Pending(
                    Uuid.random(),
                    Uuid.random(),
                    "Telemed Center 2",
                    null,
                    "Patient 1",
                    null,
                    null,
                    null,
                    false,
                    Clock.System.now().toEpochMilliseconds(),
                    false
                ),
            ),
        )
    }

    // AppTheme and Surface supply the MaterialTheme shapes, colors and typography that the list
    // reads, so the preview resolves them to the app's values.
    AppTheme(darkTheme = true) {
        Surface {
            TelemedicinePendingReportRequestsListView(
                requestsByGroup = requests,
                selectedItemId = selectedId,
                keyword = "",
                onClick = {}
            )
        }
    }
}
