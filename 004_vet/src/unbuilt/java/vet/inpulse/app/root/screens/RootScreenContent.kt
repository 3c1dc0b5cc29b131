/*
 * Renders the app's root content from a RootViewState: a launcher while loading, sign-in flows for
 * anonymous or access-selection states, a navigator when no access options exist, and a drawer
 * shell once an access is chosen. RootScreenContent receives dialog controllers, mutable flags, a
 * coroutine scope and sync status from its caller, and its invoke runs inside an
 * AnimatedContentScope for each state. In the access-selected branch, the screen being shown is
 * kept in a MutableState. Drawer menu requests go through onDrawerRequest, which either swaps that
 * screen or opens a dialog. A window close handler asks the view model whether closing is allowed.
 */
package vet.inpulse.app.root.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.DialogProperties
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.Navigator
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.telemedicine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.analytics.Analytics
import vet.inpulse.app.root.screens.orgDashboard.OrgDashboardControlScreen
import vet.inpulse.app.root.viewModels.RootViewModel
import vet.inpulse.app.root.viewModels.RootViewState
import vet.inpulse.app.root.views.RootDrawerScreenRequest
import vet.inpulse.app.root.views.RootDrawerView
import vet.inpulse.app.shared.auth.AccessOption
import vet.inpulse.app.shared.auth.SignInScreen
import vet.inpulse.app.shared.auth.SignInState
import vet.inpulse.app.shared.window.DialogController
import vet.inpulse.app.shared.window.WindowController
import vet.inpulse.app.shared.window.WindowManager
import vet.inpulse.app.theme.LocalIsDarkTheme
import vet.inpulse.app.util.DialogWithController
import vet.inpulse.app.util.ScreenDialogWithController
import vet.inpulse.core.client.cloudSync.SyncProgress
import vet.inpulse.shared.log.LoggerInterface
import vet.inpulse.shared.utils.toUuid

/**
 * Owns no state of its own; the MutableState flags and DialogControllers belong to the caller and
 * are only read, opened or written here. For example, a sign-out click sets the shared logout flag
 * to true, and whoever composes that dialog reacts to it.
 */
private class RootScreenContent(
    private val windowController: WindowController,
    private val viewModel: RootViewModel,
    private val windowManager: WindowManager,
    private val logger: LoggerInterface,
    private val isShowingCannotCloseDueAcquisitionOrAnalysisDialog: MutableState<Boolean>,
    private val changeAccessDialogController: DialogController,
    private val orgDashboardDialogController: DialogController,
    private val syncStatusDetailsDialogController: DialogController,
    private val snackbarHostState: SnackbarHostState,
    private val isShowingLogoutConfirmationDialog: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val devicesDialogController: DialogController,
    private val settingsDialog: DialogController,
    private val aboutDialogController: DialogController,
    private val createNewOrgDialogController: DialogController,
    private val defaultDialogModifier: Modifier,
    private val syncStatus: State<SyncProgress>,
) {

    /**
     * Picks one composable per view state. The branches run with contentScope as receiver, so
     * content composed inside them has access to the animation scope.
     */
    @Composable
    operator fun invoke(contentScope: AnimatedContentScope, vs: RootViewState) {
        with(contentScope) {
            when (vs) {
                RootViewState.Loading -> LauncherScreen().Content()

                RootViewState.Anonymous -> SignInScreen(SignInState.Authenticate).Content()

                is RootViewState.Authenticated.SelectAccess ->
                    SignInScreen(SignInState.SelectAccess(vs.options)).Content()

                is RootViewState.Authenticated.NoAccessOptions -> Navigator(
                    NoAccessOptionsScreen(),
                )

                is RootViewState.Authenticated.AccessSelected -> {
                    // Resolved here during composition because stringResource is composable and
                    // cannot be called inside the non-composable derivedStateOf lambda below.
                    val telemedicineCenterText = stringResource(Res.string.telemedicine)
                    val selected = vs.selected
                    // Keyed on selected, so the label is rebuilt only when the chosen access
                    // changes: an organization shows its own name, and the telemedicine center
                    // shows the localized label.
                    val accessNameState = remember(selected) {
                        derivedStateOf {
                            when (selected) {
                                is AccessOption.Organization -> selected.name
                                AccessOption.TelemedicineCenter -> telemedicineCenterText
                            }
                        }
                    }
                    val isTelemedicineCenterState = remember(selected) {
                        derivedStateOf {
                            selected is AccessOption.TelemedicineCenter
                        }
                    }
                    val drawerState = rememberDrawerState(initialValue = DrawerValue.Closed)
                    // Keyed on selected, so switching access discards whatever screen was open and
                    // starts again from the new access's home screen.
                    val showingScreenState = remember(selected) {
                        mutableStateOf(selected.getHomeScreen())
                    }

                    // These effects have constant keys, so each runs once while this branch stays
                    // composed. Leaving the branch and returning to AccessSelected runs them
                    // again.
                    LaunchedEffect("maximize") {
                        windowController.maximize()
                    }
                    LaunchedEffect("acquisitionsWindowLauncher") {
                        viewModel.launchAcquisitionsWindow(windowManager, logger)
                    }
                    LaunchedEffect("analysesWindowLauncher") {
                        viewModel.launchAnalysesWindow(
                            logger,
                            windowManager,
                        )
                    }
                    // Called on every recomposition of this branch, and each call installs a fresh
                    // handler. The handler's Boolean result comes from handleCloseRequest.
                    windowController.setCloseHandler {
                        handleCloseRequest(
                            isShowingCannotCloseDueAcquisitionOrAnalysisDialog,
                        )
                    }

                    // Local composable that captures vs and drawerState. A selection updates the
                    // view model, closes the access dialog, and starts closing the drawer, in that
                    // order.
                    @Composable
                    fun changeAccessContent() {
                        SelectAccessWidget(
                            selected = vs.selected,
                            onSelect = { option ->
                                viewModel.selectAccess(option)
                                changeAccessDialogController.close()
                                closeDrawer(scope, drawerState)
                            },
                        )
                    }

                    val personName = vs.personName
                    val email = vs.email
                    val avatarUrl = vs.avatarUrl

                    // The organization dashboard entry is hidden for the telemedicine center.
                    // rootContent draws whatever screen showingScreenState currently holds, so
                    // replacing that value swaps the main area.
                    RootDrawerView(
                        personName = personName,
                        email = email,
                        organization = accessNameState.value,
                        showOrgDashboard = !isTelemedicineCenterState.value,
                        avatarUrl = avatarUrl,
                        isDarkTheme = LocalIsDarkTheme.current,
                        isTelemedicineCenter = isTelemedicineCenterState.value,
                        syncStatus = syncStatus.value,
                        drawerState = drawerState,
                        snackbarHostState = snackbarHostState,
                        canChangeAccess = vs.canChangeAccess,
                        onChangeAccessClicked = { changeAccessDialogController.open() },
                        onSignOutClicked = { isShowingLogoutConfirmationDialog.value = true },
                        onAccountClicked = { viewModel.launchAccountPage() },
                        onSyncStatusClicked = { syncStatusDetailsDialogController.open() },
                        onSyncClicked = { viewModel.obtainAllConversationsAndSync() },
                        onAnalysesClicked = { viewModel.openAnalysesWindow() },
                        onOrgDashboardClicked = { orgDashboardDialogController.open() },
                        onMenuItemClicked = { newScreenType ->
                            onDrawerRequest(
                                vs,
                                devicesDialogController,
                                settingsDialog,
                                aboutDialogController,
                                createNewOrgDialogController,
                                showingScreenState,
                                scope,
                                drawerState,
                                newScreenType,
                            )
                        },
                        rootContent = { showingScreenState.value.Content() },
                    )

                    // The dashboard dialog is composed only for organization access, since it
                    // needs the organization id, converted here to a UUID, and its name. Clicking
                    // outside does not dismiss it.
                    if (selected is AccessOption.Organization) {
                        ScreenDialogWithController(
                            dialogController = orgDashboardDialogController,
                            screen = OrgDashboardControlScreen(selected.id.toUuid(), selected.name),
                            modifier = defaultDialogModifier,
                            properties = DialogProperties(
                                dismissOnClickOutside = false,
                                usePlatformDefaultWidth = false,
                            ),
                        )
                    }

                    DialogWithController(
                        dialogController = changeAccessDialogController,
                        content = { changeAccessContent() },
                    )
                }
            }
        }
    }

    /**
     * DrawerState.close suspends, so it is launched on the supplied scope. This function returns
     * before the drawer has finished closing.
     */
    private fun closeDrawer(scope: CoroutineScope, drawerState: DrawerState) {
        scope.launch { drawerState.close() }
    }

    /**
     * Maps a drawer menu request to either a screen change or a dialog. Some branches also report
     * an analytics screen name.
     */
    private fun onDrawerRequest(
        vs: RootViewState,
        devicesDialogController: DialogController,
        settingsDialog: DialogController,
        aboutDialogController: DialogController,
        createNewOrgDialogController: DialogController,
        showingScreen: MutableState<Screen>,
        scope: CoroutineScope,
        drawerState: DrawerState,
        request: RootDrawerScreenRequest,
    ) {
        when (request) {
            RootDrawerScreenRequest.HOME -> {
                // Only reached from the AccessSelected branch of invoke, so the cast below holds
                // on that path. The home screen is derived again from the current selection.
                showingScreen.showScreenAndCloseDrawer(
                    scope,
                    drawerState,
                    (vs as RootViewState.Authenticated.AccessSelected).selected.getHomeScreen(),
                )
                Analytics.instance().screen("Home")
            }
            // Only records the analytics screen. The shown screen and the drawer are left
            // unchanged.
            RootDrawerScreenRequest.CHAT -> {
                Analytics.instance().screen("Chat")
            }
            RootDrawerScreenRequest.DEVICES -> {
                devicesDialogController.open()
                Analytics.instance().screen("Devices")
            }
            RootDrawerScreenRequest.SETTINGS -> {
                // Opens the settings dialog without recording an analytics screen.
                settingsDialog.open()
            }
            RootDrawerScreenRequest.ABOUT -> {
                aboutDialogController.open()
                Analytics.instance().screen("About")
            }

            RootDrawerScreenRequest.CREATE_ORG -> {
                createNewOrgDialogController.open()
            }
        }
    }

    /**
     * Replaces the shown screen only when its key differs. For example, picking Home while the
     * home screen is shown keeps the same screen instance and leaves the drawer open.
     */
    private fun MutableState<Screen>.showScreenAndCloseDrawer(
        scope: CoroutineScope,
        drawerState: DrawerState,
        screen: Screen,
    ) {
        // Screens are compared by key rather than by identity, so a new instance with the same key
        // counts as the same screen.
        if (value.key == screen.key) return
        value = screen
        closeDrawer(scope, drawerState)
    }

    // Window may only close when no acquisition or analysis is open; otherwise the warning dialog is shown.
    private fun handleCloseRequest(isShowing: MutableState<Boolean>): Boolean {
        // The flag works both as the warning dialog's visibility and as the close decision. If
        // acquisitions or analyses exist, the flag becomes true and the function returns false. If
        // none exist, the flag is cleared to false and the function returns true.
        isShowing.value = viewModel.hasAcquisitionsOrAnalyses()
        return !isShowing.value
    }
}
