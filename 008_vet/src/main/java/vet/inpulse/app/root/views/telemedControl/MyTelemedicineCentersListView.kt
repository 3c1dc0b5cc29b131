/*
 * Renders telemedicine centers as a scrollable list with a custom vertical scrollbar overlaid on
 * its right edge. One lazy list state is shared by the LazyColumn and the scrollbar adapter, so
 * the scrollbar follows the list's scroll position. Each row shows the center's name and icon, and
 * a tap passes the center's id and name to onClick.
 */
package vet.inpulse.app.root.views.telemedControl

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.uuid.Uuid
import vet.inpulse.app.settings.views.SettingsSectionItemView
import vet.inpulse.app.settings.views.SettingsSectionView
import vet.inpulse.app.shared.utils.toAnnotatedString
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.inp_scrollbar.inpLocalScrollbarStyle
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberLazyListScrollbarAdapter
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineCenterDTO

@Composable
fun MyTelemedicineCentersListView(
    modifier: Modifier = Modifier,
    telemedicineGroups: List<IncloudTelemedicineCenterDTO>,
    onClick: (Uuid, String) -> Unit,
) {
    // Remembered so the scroll position survives recomposition; the same instance must reach both
    // the list and the adapter, or the scrollbar would not track the list.
    val lazyListState = rememberLazyListState()
    val adapterScroll = inpRememberLazyListScrollbarAdapter(lazyListState)

    Box(modifier) {
        LazyColumn(
            state = lazyListState,
            modifier = Modifier
                .padding(end = inpLocalScrollbarStyle.current.thickness)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // All centers are emitted inside a single section call, so an empty list gives a
            // section with no rows.
            SettingsSectionView {
                telemedicineGroups.forEach { group ->
                    SettingsSectionItemView(
                        title = group.name.toAnnotatedString(),
                        onClick = { onClick(group.id, group.name) },
                        icon = { TelemedicineCenterIcon(group) },
                    )
                }
            }
        }

        // Placed after the list so it draws on top.
        InpScrollbarView(
            adapterScroll,
            Modifier.align(Alignment.CenterEnd),
            isVertical = true,
        )
    }
}
