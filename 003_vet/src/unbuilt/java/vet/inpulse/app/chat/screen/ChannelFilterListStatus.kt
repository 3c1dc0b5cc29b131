/*
 * Defines the two channel filter states. Each one pairs a tooltip string resource with a
 * composable that draws its outlined icon.
 */
package vet.inpulse.app.chat.screen

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.material.icons.outlined.PersonOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.room_closed
import zalnenex.app.generated.resources.room_open
import org.jetbrains.compose.resources.StringResource

/**
 * The icon is a composable lambda, so each entry draws its icon only when called from composable
 * code.
 */
enum class ChannelFilterListStatus(
    val tooltipDescription: StringResource,
    val icon: @Composable () -> Unit,
) {
    OPEN(
        tooltipDescription = Res.string.room_open,
        icon = { Icon(imageVector = Icons.Outlined.Forum, null) }
    ),
    /**
     * Both icons pass null as their content description.
     */
    CLOSED(
        tooltipDescription = Res.string.room_closed,
        icon = { Icon(imageVector = Icons.Outlined.PersonOff, null) }
    )
}
