/*
 * Pairs each channel filter state with a localized tooltip string resource and a composable icon,
 * so a list screen can show the status by calling icon() inside a composition.
 */
package vet.inpulse.app.chat.screen

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.room_closed
import zalnenex.app.generated.resources.room_open
import org.jetbrains.compose.resources.StringResource

/**
 * Represents the status of a channel in the list.
 */
enum class ChannelFilterListStatus(val tooltipDescription: StringResource, val icon: @Composable (() -> Unit)){
    /**
     * Uses the outlined Tune icon, with a fixed English content description rather than the
     * localized resource.
     */
    OPEN(Res.string.room_open, { Icon(Icons.Outlined.Tune, "Open") }),
    /**
     * Uses the same Tune glyph as OPEN but filled, so only the fill tells the two states apart.
     */
    CLOSED(Res.string.room_closed, { Icon(Icons.Filled.Tune, "Archived") });
}
