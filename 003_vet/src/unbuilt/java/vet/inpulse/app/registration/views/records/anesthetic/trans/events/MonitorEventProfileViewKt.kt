/*
 * Holds five composable lambdas as fixed values of an internal object. Four of them draw the same
 * 18 dp check icon, whose accessibility text comes from the check_icon_description string
 * resource. The fifth renders MonitorEventProfileView filling the available space, with
 * SURGERY_START as the type, a fixed date-time text, a null duration and nulls in the two
 * following positions. Its five callbacks ignore their arguments, so interacting with the rendered
 * view changes nothing.
 */
package vet.inpulse.app.registration.views.records.anesthetic.trans.events

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.check_icon_description
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.core.models.model.MonitorEventType

/**
 * Its members are vals of an object, so each lambda is built once on first access to the object,
 * and every read returns that same instance.
 */
internal object `ComposableSingletons$MonitorEventProfileViewKt` {
    /**
     * stringResource resolves the description during composition, so this lambda only works when
     * invoked inside a composition where the generated resources are available.
     */
    internal val `lambda$666692583`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Check,
            contentDescription = stringResource(Res.string.check_icon_description),
            modifier = Modifier.size(18.dp))
    }

    internal val `lambda$818762014`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Check,
            contentDescription = stringResource(Res.string.check_icon_description),
            modifier = Modifier.size(18.dp))
    }

    internal val `lambda$267979816`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Check,
            contentDescription = stringResource(Res.string.check_icon_description),
            modifier = Modifier.size(18.dp))
    }

    /**
     * All four check-icon lambdas have identical bodies, so a change to the icon, its size or its
     * description has to be repeated in each one to stay consistent.
     */
    internal val `lambda$420049247`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Check,
            contentDescription = stringResource(Res.string.check_icon_description),
            modifier = Modifier.size(18.dp))
    }

    // Sample content with no-op callbacks
    internal val `lambda$1569763255`: @Composable () -> Unit = {
        val type = MonitorEventType.SURGERY_START
        val dateTimeText = "2021-10-10 10:10"
        val duration: String? = null
        val onTypeChange =
            fun(_: MonitorEventType) {}
        val onOnDelete = fun() {}
        val onOnEdit = fun() {}
        val onOnAuthorIconClick = fun() {}
        val onOnElementClick = fun(_: String) {}
        MonitorEventProfileView(Modifier.fillMaxSize(),
            type,
            dateTimeText,
            duration,
            null,
            null,
            onTypeChange,
            onOnDelete,
            onOnEdit,
            onOnAuthorIconClick,
            onOnElementClick)
    }

}
