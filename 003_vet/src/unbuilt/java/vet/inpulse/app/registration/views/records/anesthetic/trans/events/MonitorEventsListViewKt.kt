/*
 * Holds one composable lambda that renders MonitorEventsListView at full width, padded 16 dp
 * horizontally and 8 dp vertically. It passes three sample elements, and its click and delete
 * callbacks ignore the element they receive.
 */
package vet.inpulse.app.registration.views.records.anesthetic.trans.events

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import vet.inpulse.core.models.model.MonitorEventElement
import vet.inpulse.core.models.model.MonitorEventType

/**
 * The opt-in is required because the sample elements call Uuid.random() from the experimental
 * kotlin.uuid API.
 */
@OptIn(ExperimentalUuidApi::class)
internal object `ComposableSingletons$MonitorEventsListViewKt` {
    /**
     * Every time this body executes, each element gets a new random Uuid and 0L as its first
     * argument. The list covers SURGERY_START, CUSTOM and DEATH, and the last two share the text
     * SESTS but carry distinct ids.
     */
    internal val `lambda$_628952859`: @Composable () -> Unit = {
        val modifier = Modifier.fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
        val elements = listOf(MonitorEventElement(0L,
            "",
            MonitorEventType.SURGERY_START,
            Uuid.random()),
            MonitorEventElement(0L,
            "SESTS",
            MonitorEventType.CUSTOM,
            Uuid.random()),
            MonitorEventElement(0L,
                "SESTS",
                MonitorEventType.DEATH,
                Uuid.random()))
        val onElementClick = fun(_: MonitorEventElement) {}
        val onElementDelete = fun(_: MonitorEventElement) {}
        MonitorEventsListView(modifier,
            elements,
            onElementClick,
            onElementDelete)
    }

}
