/*
 * Renders a Compose test screen, as an extension on Koin taking the window's ApplicationScope,
 * with its own remembered state. A button in the left column sets a flag that shows a dialog, the
 * dialog edits the email state, and dismissing it clears the flag.
 */
package test.ui.root

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Dialog
import org.koin.core.Koin
import vet.inpulse.core.client.apis.incloud.OrganizationUserPermissionType

internal object OrgVeterinarianViewTestApp {
    @Composable
    operator fun Koin.invoke(app: ApplicationScope) {
        // Each remember keeps its value across recompositions, and the by delegates make writes
        // trigger recomposition.
        var vetUserAccess by remember { mutableStateOf(OrganizationUserPermissionType.OWNER) }
        var isSelected by remember { mutableStateOf(false) }
        var email by remember { mutableStateOf("") }
        var openInviteVetDialog by remember { mutableStateOf(false) }
        Row(
            modifier = Modifier
                .fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // fillMaxWidth(0.4f) gives this column 40% of the row's width.
            Column(
                modifier = Modifier.fillMaxWidth(0.4f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                TextButton(
                    { openInviteVetDialog = true },
                    modifier = Modifier.align(Alignment.End)
                ) {
                    Text("邀请或注册")
                }
            }
            // Animates between contents whenever isSelected changes; for true the lambda emits
            // nothing.
            AnimatedContent(targetState = isSelected) {
                if (it) {

                }
            }
        }
        // The dialog is composed only while the flag is true; the typed email survives closing
        // because its state lives outside the dialog.
        if (openInviteVetDialog) {
            Dialog(
                onDismissRequest = { openInviteVetDialog = false }
            ) {
                TextField(value = email, onValueChange = { email = it })
            }
        }
    }
}
