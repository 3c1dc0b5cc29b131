/*
 * Shows the drawer's account section by passing every profile value and action callback unchanged
 * to AuthView, adding only drawer-specific spacing and full width.
 */
package vet.inpulse.app.root.views

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import vet.inpulse.app.shared.auth.AuthView

/**
 * Holds no state: the caller decides what sign-out, access change, telemedicine control and org
 * management do.
 */
@Composable
internal fun RootDrawerAccountItem(
    personName: String,
    email: String,
    accessName: String,
    isOrg: Boolean,
    pictureUrl: String?,
    showChangeAccessButton: Boolean,
    onSignOutRequest: () -> Unit,
    onTelemedicineControlRequest: () -> Unit,
    onChangeAccessRequested: () -> Unit,
    onOpenOrgManagerRequest: () -> Unit
) {
    // Padding comes before fillMaxWidth, so the view spans the full available width while its
    // content sits inside 40dp of horizontal inset and 8dp at the bottom.
    AuthView(
        modifier = Modifier
            .padding(start = 16.dp, end = 24.dp, bottom = 8.dp)
            .fillMaxWidth(),
        personName = personName,
        email = email,
        accessName = accessName,
        isOrg = isOrg,
        pictureUrl = pictureUrl,
        showChangeAccessButton = showChangeAccessButton,
        onSignOutRequest = onSignOutRequest,
        onTelemedicineControlRequest = onTelemedicineControlRequest,
        onChangeAccessRequested = onChangeAccessRequested,
        onOpenOrgManagerRequest = onOpenOrgManagerRequest
    )
}
