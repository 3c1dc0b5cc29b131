/*
 * Shows an organization's veterinarian list and sends taps either to an invite screen or to one
 * veterinarian's edit screen on the same navigator. Content builds the view model for orgId and
 * collects its veterinarians, loading and admin flows. It also forwards the view model's error
 * messages to the snackbar host, starts one load and sets the top bar. The two private helpers
 * keep at most one invite or edit screen above this one. They pop whichever of those is on top,
 * then push the new screen through onNextFrame on the composition's coroutine scope.
 */
package vet.inpulse.app.root.screens.orgDashboard.veterinarian

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.core.screen.ScreenKey
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.navigator.currentOrThrow

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.veterinarian_text

import kotlin.uuid.Uuid

import kotlinx.coroutines.CoroutineScope

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.root.viewModels.orgDashboard.OrgVeterinarianDetailViewModel
import vet.inpulse.app.root.views.orgDashboard.vet.OrgVeterinarianDetailView
import vet.inpulse.app.shared.utils.LocalSnackbarSender
import vet.inpulse.app.shared.utils.onNextFrame
import vet.inpulse.app.shared.utils.LocalTopBarState

class OrgVeterinarianDetailScreen(
    val orgId: Uuid
): Screen {
    override val key: ScreenKey
        get() = super.key

    // Veterinarian whose edit screen was last pushed from this screen.
    private var openedVetId: Uuid? = null

    @Composable
    override fun Content() {
        val viewModel = rememberScreenModel { OrgVeterinarianDetailViewModel(orgId) }
        val navigator = LocalNavigator.currentOrThrow
        val scope = rememberCoroutineScope()
        val snackbarSender = LocalSnackbarSender.current
        val veterinarians by viewModel.veterinarians.collectAsState()
        val isLoading by viewModel.isLoading.collectAsState()
        val isAdmin by viewModel.isAdmin.collectAsState()

        // Keyed on the view model, so the error collector keeps running across recompositions and
        // restarts only if the screen model instance changes.
        LaunchedEffect(viewModel) {
            viewModel.errorMessages.collect { message ->
                snackbarSender.sendToSnackbarHost(message = message)
            }
        }

        // Keyed on Unit, so the load runs each time Content enters composition, not on every
        // recomposition.
        LaunchedEffect(Unit) {
            viewModel.loadVeterinarians()
        }

        LocalTopBarState.currentOrThrow.properties(
            title = stringResource(Res.string.veterinarian_text),
            navigationIcon = {
                IconButton(onClick = { navigator.pop() }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                }
            }
        )

        OrgVeterinarianDetailView(
            modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
            veterinarians = veterinarians,
            isLoading = isLoading,
            isAdmin = isAdmin,
            openInviteScreen = { openInviteScreen(navigator, scope) },
            openVetDetails = { openVetDetails(navigator, scope, it) }
        )
    }

    private fun openVetDetails(
        navigator: Navigator,
        scope: CoroutineScope,
        vetId: Uuid
    ) {
        // Tapping the veterinarian whose edit screen is already on top does nothing. With A's
        // screen open, tapping A returns here, while tapping B pops A and pushes B.
        if (navigator.lastItemOrNull is OrgEditUserInfoScreen && openedVetId == vetId)
            return

        // An open invite screen, or another veterinarian's edit screen, is popped first, so the
        // edit screen replaces it instead of piling on top of it.
        if (navigator.lastItemOrNull is InviteVetToOrganizationScreen ||
            navigator.lastItemOrNull is OrgEditUserInfoScreen)
            navigator.pop()

        // Recorded before the deferred push, so a second tap on the same veterinarian is matched
        // by the check above.
        openedVetId = vetId

        scope.onNextFrame { navigator.push(OrgEditUserInfoScreen(orgId, vetId)) }
    }

    private fun openInviteScreen(
        navigator: Navigator,
        scope: CoroutineScope
    ) {
        // An invite screen already on top is kept as is rather than stacked again.
        if (navigator.lastItemOrNull is InviteVetToOrganizationScreen)
            return

        // An edit screen on top is popped so the invite replaces it. The stale openedVetId is
        // harmless because openVetDetails also requires an edit screen to be on top.
        if (navigator.lastItemOrNull is OrgEditUserInfoScreen)
            navigator.pop()

        scope.onNextFrame { navigator.push(InviteVetToOrganizationScreen(orgId)) }
    }
}
