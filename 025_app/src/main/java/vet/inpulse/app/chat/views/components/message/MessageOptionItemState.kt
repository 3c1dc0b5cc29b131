package vet.inpulse.app.chat.views.components.message

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One entry of the message options sheet: its text, its icon and the action it stands for.
 */
data class MessageOptionItemState(
    val label: String,
    val icon: ImageVector,
    val action: MessageAction,
)
