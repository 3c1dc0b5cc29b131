/*
 * Supplies two composable lambdas for reuse: a sample MonitorEventItemView showing a surgery-end
 * event stamped with the current UTC time, and a delete icon. The sample's delete handler is
 * empty, so a delete request from it has no effect.
 */
package vet.inpulse.app.registration.views.records.anesthetic.trans.events

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.delete_icon_description

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.shared.utils.nowUtc
import vet.inpulse.core.models.model.MonitorEventElement
import vet.inpulse.core.models.model.MonitorEventType

/**
 * As a Kotlin object, its lambdas are built once, on first access, and the same instances are
 * shared by every caller.
 */
internal object ComposableSingletonsMonitorEventItemViewKt {
    // Sample item showing a surgery-end event that happened just now
    val monitorEventItemSample: @Composable () -> Unit = {
        MonitorEventItemView(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            event = MonitorEventElement(
                timestamp = nowUtc(),
                heartRate = null,
                type = MonitorEventType.SURGERY_END,
                interventionData = null
            ),
            0,
            1,
            onDeleteEventRequest = {
            }
        )
    }

    /**
     * Both the tint and the content description are read during composition, from the theme's
     * error color and the string resources.
     */
    val deleteIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Delete,
            contentDescription = stringResource(Res.string.delete_icon_description),
            tint = MaterialTheme.colorScheme.error
        )
    }
}
