/*
 * Builds the root layout: a modal navigation drawer whose sheet holds the account, sync and
 * navigation items, wrapped around a scaffold that hosts snackbars and the screen content. No
 * state lives here: open or closed comes from the caller's DrawerState, messages come from its
 * SnackbarHostState, and every user action goes back out through the callbacks. Data flows down
 * into RootDrawerSheetContent and RootDrawerScaffoldContent, and screen changes return through
 * onScreenRequest.
 */
package vet.inpulse.app.root.views

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.material3.DrawerState
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import vet.inpulse.app.appLogModule
import vet.inpulse.core.client.cloudSync.SyncProgress
import vet.inpulse.shared.log.LoggerInterface

private val logger: LoggerInterface = appLogModule.getLogger("RootDrawerView")

@Composable
internal fun RootDrawerView(
    personName: String,
    email: String,
    accessName: String,
    isOrg: Boolean,
    pictureUrl: String?,
    darkMode: Boolean,
    isTelemedicineCenter: Boolean,

    syncStatus: SyncProgress?,
    drawerState: DrawerState,
    snackbarHostState: SnackbarHostState,
    showChangeAccessButton: Boolean,

    onChangeAccessRequested: () -> Unit,
    onSignOutRequest: () -> Unit,
    onStartSyncRequest: () -> Unit,
    onOpenSyncStatusDetailsRequest: () -> Unit,
    onForceSyncRequest: () -> Unit,
    onCancelSyncRequest: () -> Unit,
    onOpenOrgManagerRequest: () -> Unit,
    onTelemedicineControlRequest: () -> Unit,

    onScreenRequest: (RootDrawerScreenRequest) -> Unit,
    content: @Composable () -> Unit,
) {
    // The same drawerState is also given to RootDrawerScaffoldContent, so drawer and content see
    // one open/closed state.
    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet {

                // Arguments are positional, and their order must match RootDrawerSheetContent's
                // parameters, which differ from this function's own order; most are () -> Unit
                // callbacks, so swapping two would still compile but wire the wrong action.
                RootDrawerSheetContent(
                    darkMode,
                    personName,
                    email,
                    accessName,
                    pictureUrl,
                    isOrg,
                    isTelemedicineCenter,
                    syncStatus,
                    showChangeAccessButton,
                    onChangeAccessRequested,
                    onCancelSyncRequest,
                    onSignOutRequest,
                    onStartSyncRequest,
                    onTelemedicineControlRequest,
                    onOpenOrgManagerRequest,
                    onForceSyncRequest,
                    onOpenSyncStatusDetailsRequest,
                    onScreenRequest
                )
            }

        },
        modifier = Modifier
            .fillMaxHeight()
            .testTag("navRailButton")

    ) {
        // Snackbars from snackbarHostState are shown by this scaffold, which is the drawer's main
        // content and not its sheet.
        Scaffold(
            snackbarHost = {
                RootDrawerSnackbarHost(snackbarHostState)
            },
            content = {
                RootDrawerScaffoldContent(drawerState, content)
            }
        )
    }
}
