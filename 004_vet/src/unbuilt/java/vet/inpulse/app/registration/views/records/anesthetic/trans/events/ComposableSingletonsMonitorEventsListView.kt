/*
 * Provides a composable block that renders MonitorEventsListView with a fixed list of three sample
 * events, filling the width with 16 dp horizontal and 8 dp vertical padding. Its click and edit
 * handlers do nothing, so the block only displays data.
 */
package vet.inpulse.app.registration.views.records.anesthetic.trans.events

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.uuid.Uuid
import vet.inpulse.core.models.model.MonitorEventElement
import vet.inpulse.core.models.model.MonitorEventType

internal val lambda_628952859: @Composable () -> Unit = @Composable {
    // The samples are an empty-valued SURGERY_START, a CUSTOM and a DEATH entry, all at timestamp
    // 0. Each gets a fresh random id every time the block runs.
    MonitorEventsListView(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                horizontal = 16.dp,
                vertical = 8.dp
            ),
        elements = listOf(
            MonitorEventElement(
                timestamp = 0,
                value = "",
                type = MonitorEventType.SURGERY_START,
                id = Uuid.random()
            ),
            MonitorEventElement(
                timestamp = 0,
                value = "SESTS",
                type = MonitorEventType.CUSTOM,
                id = Uuid.random()
            ),
            MonitorEventElement(
                timestamp = 0,
                value = "SESTS",
                type = MonitorEventType.DEATH,
                id = Uuid.random()
            )
        ),
        onElementClick = {},
        onElementEdit = {}
    )
}
