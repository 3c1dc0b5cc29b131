/*
 * Shows a 600 dp high card holding the invite view, filled with sample data: two pending invites,
 * no error, no progress and a hidden email value. The email text is read from and written to the
 * MutableState passed into the constructor, through getEmail and setEmail on another object.
 * Typing therefore updates that shared state, and the change recomposes this view.
 */
package test.ui.root

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.invite_description
import zalnenex.app.generated.resources.new_vet
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.root.views.orgDashboard.vet.InviteUserWithPendingInvitesView

/**
 * The caller owns emailDelegate, and this class only reads and writes it through the helper
 * object.
 */
internal class ComposableSingletonsOrgVeterinarianViewTestKtLambda1701391_1_3(
    private val emailDelegate: MutableState<String>
) {
    @Composable
    private fun content() {
        Surface(
            modifier = Modifier.height(600.dp),
            shape = MaterialTheme.shapes.medium
        ) {
            // The change callback is wrapped in remember, so the same lambda instance is kept
            // across recompositions. The delete and button callbacks do nothing.
            InviteUserWithPendingInvitesView(
                modifier = Modifier.fillMaxWidth().padding(16.dp), // Fill the container's width
                mainTitle = stringResource(Res.string.new_vet),
                description = stringResource(Res.string.invite_description),
                errorMessage = null,
                hideEmailValue = true,
                showProgress = false,
                pendingInvites = listOf("invitee1@mail.example", "invitee2@mail.example"),
                emailValue = ComposableSingletonsOrgVeterinarianViewTestKtLambda1701391_1.getEmail(emailDelegate),
                onValueChange = remember {
                    { value -> ComposableSingletonsOrgVeterinarianViewTestKtLambda1701391_1.setEmail(emailDelegate, value) }
                },
                onDeleteInvite = remember { {} },
                onButtonClick = remember { {} })
        }
    }

    @Composable
    operator fun invoke() = this.content()
}
