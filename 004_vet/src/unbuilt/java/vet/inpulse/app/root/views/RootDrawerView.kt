/*
 * Builds the app's root screen as a modal navigation drawer wrapped around a Scaffold that hosts
 * the caller's content. Account, theme, sync and navigation values flow one way, from the
 * parameters into the drawer sheet, and user actions flow back out through the callbacks. The same
 * DrawerState drives both the drawer and the scaffold content, so both see whether the drawer is
 * open.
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

/**
 * Logger obtained once at file level under the tag RootDrawerView.
 */
private val logger: LoggerInterface = appLogModule.getLogger("RootDrawerView")

/**
 * Holds no state of its own, so opening and closing the drawer and showing snackbars are driven
 * entirely by the drawerState and snackbarHostState objects the caller supplies.
 */
@Composable
fun RootDrawerView(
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
    onScreenRequest: (RootDrawerScreenRequest) -> Unit,
    content: @Composable () -> Unit,
) {
    // The testTag navRailButton lets UI tests locate the drawer, and fillMaxHeight makes it span
    // the available height.
    ModalNavigationDrawer(
        drawerContent = {
            ModalDrawerSheet {
                // Every drawer-sheet value and callback is forwarded by name, and a null
                // syncStatus is passed through as is.
                drawerSheetContent(
                    darkMode = darkMode,
                    personName = personName,
                    email = email,
                    accessName = accessName,
                    isOrg = isOrg,
                    pictureUrl = pictureUrl,
                    showChangeAccessButton = showChangeAccessButton,
                    onSignOutRequest = onSignOutRequest,
                    onChangeAccessRequested = onChangeAccessRequested,
                    onOpenOrgManagerRequest = onOpenOrgManagerRequest,
                    isTelemedicineCenter = isTelemedicineCenter,
                    syncStatus = syncStatus,
                    onStartSyncRequest = onStartSyncRequest,
                    onOpenSyncStatusDetailsRequest = onOpenSyncStatusDetailsRequest,
                    onForceSyncRequest = onForceSyncRequest,
                    onCancelSyncRequest = onCancelSyncRequest,
                    onScreenRequest = onScreenRequest,
                )
            }
        },
        modifier = Modifier.fillMaxHeight().testTag("navRailButton"),
        drawerState = drawerState,
    ) {
        // snackbarHostContent and scaffoldContent are called here and return the slot lambdas that
        // Scaffold takes. scaffoldContent also receives the shared drawerState along with the
        // caller's content.
        Scaffold(
            snackbarHost = snackbarHostContent(
                snackbarHostState = snackbarHostState,
            ),
            content = scaffoldContent(
                drawerState = drawerState,
                content = content,
            ),
        )
    }
}
