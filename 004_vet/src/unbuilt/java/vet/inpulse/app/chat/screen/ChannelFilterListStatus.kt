/*
 * Pairs each channel filter state with a tooltip string and an icon composable, so a filter list
 * can draw both from the enum value alone.
 */
package vet.inpulse.app.chat.screen

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.baseline_chat_bubble_24
import zalnenex.app.generated.resources.outline_chat_bubble_outline_24
import zalnenex.app.generated.resources.room_closed
import zalnenex.app.generated.resources.room_open
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.painterResource

enum class ChannelFilterListStatus(
    val tooltipDescription: StringResource,
    val icon: @Composable () -> Unit
) {
    /**
     * Both icons pass a null content description. OPEN shows the filled bubble and CLOSED shows
     * the outlined one.
     */
    OPEN(Res.string.room_open, { Icon(painterResource(Res.drawable.baseline_chat_bubble_24), null) }),
    CLOSED(Res.string.room_closed, { Icon(painterResource(Res.drawable.outline_chat_bubble_outline_24), null) })
}
