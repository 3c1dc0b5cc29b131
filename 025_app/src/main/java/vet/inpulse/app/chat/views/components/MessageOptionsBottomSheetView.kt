package vet.inpulse.app.chat.views.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import vet.inpulse.app.chat.views.components.message.MessageOptionItemState

/**
 * Bottom sheet listing what can be done with a chat message. Choosing an entry hands it to
 * [onClick]; closing the sheet any other way calls [onDismiss].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MessageOptionsBottomSheetView(
    actions: List<MessageOptionItemState>,
    onDismiss: () -> Unit,
    onClick: (MessageOptionItemState) -> Unit,
) {
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp)) {
            actions.forEach { item ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onClick(item) }
                        .padding(horizontal = 24.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(imageVector = item.icon, contentDescription = null)
                    Text(text = item.label, style = MaterialTheme.typography.bodyLarge)
                }
            }
        }
    }
}
