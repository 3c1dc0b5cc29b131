/*
 * Renders the app's root UI from the current RootViewState. The loading, anonymous,
 * access-selection and no-access states each map to a single screen, while the AccessSelected
 * state builds the main drawer UI. The class takes the window controller, view model, dialog
 * controllers and shared mutable state through its constructor, and invoke must be called from
 * composition with a view state. In the selected-access branch, drawer requests either swap the
 * screen shown inside the drawer or open one of the held dialog controllers. View-model flows are
 * collected to open acquisition and analysis windows, and a close handler on the window reports
 * whether closing may proceed.
 */
package vet.inpulse.app.root.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.material3.windowsizeclass.WindowSizeClass
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.telemedicine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

import org.jetbrains.compose.resources.stringResource

import cafe.adriel.voyager.core.screen.Screen

import vet.inpulse.analytics.Analytics
import vet.inpulse.app.root.screens.orgDashboard.OrgDashboardControlScreen
import vet.inpulse.app.root.viewModels.RootViewModel
import vet.inpulse.app.root.viewModels.RootViewState
import vet.inpulse.app.root.viewModels.RootViewState.Authenticated.AccessSelected
import vet.inpulse.app.root.viewModels.RootViewState.Authenticated.NoAccessOptions
import vet.inpulse.app.root.viewModels.RootViewState.Authenticated.SelectAccess
import vet.inpulse.app.root.views.RootDrawerScreenRequest
import vet.inpulse.app.root.views.RootDrawerView
import vet.inpulse.app.shared.auth.AccessOption
import vet.inpulse.app.shared.auth.SignInScreen
import vet.inpulse.app.shared.auth.SignInState
import vet.inpulse.app.shared.utils.ScreenScaffold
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
 * Holds every dependency the root content needs, so invoke only takes the animation scope and the
 * view state; the MutableState fields are shared objects, so the flags written here are visible to
 * any other holder of the same state.
 */
private class RootScreenContent6(
    private val windowController: WindowController,
    private val viewModel: RootViewModel,
    private val windowManager: WindowManager,
    private val logger: LoggerInterface,
    private val isShowingCannotCloseDueAcquisitionOrAnalysisDialog: MutableState<Boolean>,
    private val changeAccessDialogController: DialogController,
    private val orgDashboardDialogController: DialogController,
    private val syncStatusDetailsDialogController: DialogController,
    private val telemedicineControlDialogController: DialogController,
    private val snackbarHostState: SnackbarHostState,
    private val isShowingLogoutConfirmationDialog: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val devicesDialogController: DialogController,
    private val settingsDialog: DialogController,
    private val aboutDialogController: DialogController,
    private val createNewOrgDialogController: DialogController,
    private val windowClass: WindowSizeClass,
    private val dialogHeightFraction: Float,
    private val syncStatus: State<SyncProgress>,
) {
    /**
     * Chooses content purely by the runtime type of vs; only the AccessSelected branch creates
     * remembered state, effects and dialogs.
     */
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        vs: RootViewState,
    ) {
        when (vs) {
            RootViewState.Loading -> LauncherScreen().Content()
            RootViewState.Anonymous -> SignInScreen(SignInState.Authenticate).Content()
            is SelectAccess -> SignInScreen(
                SignInState.SelectAccess(vs.options)
            ).Content()

            is NoAccessOptions -> ScreenScaffold { Text("You have no access options") }
            is AccessSelected -> {
                // Resolved here rather than inside derivedStateOf because stringResource is
                // composable and cannot be called from the derived-state lambda.
                val telemedicineCenterText = stringResource(Res.string.telemedicine)
                // Keyed on vs.selected, so switching access rebuilds the derived name: an
                // organization shows its own name, and the telemedicine center shows the localized
                // label.
                val accessName = remember(vs.selected) {
                    derivedStateOf {
                        when (val s = vs.selected) {
                            is AccessOption.Organization -> s.name
                            AccessOption.TelemedicineCenter -> telemedicineCenterText
                        }
                    }
                }
                // Drives isShowingOrganization and isShowingTelemedicineCenter below as exact
                // inverses of each other.
                val isTelemedicineCenter = remember(vs.selected) {
                    derivedStateOf {
                        vs.selected is AccessOption.TelemedicineCenter
                    }
                }
                // Starts closed whenever this branch is first composed.
                val drawerState = rememberDrawerState(DrawerValue.Closed)
                // Keyed on the selection, so choosing a different access resets the drawer content
                // to that access's home screen. For example, moving from one organization to
                // another discards whatever screen the first one was showing.
                val showingScreen = remember(vs.selected) { mutableStateOf(vs.selected.homeScreen) }

                // DrawerState.close is a suspending animation, so it runs in the held coroutine
                // scope instead of blocking the click handler.
                fun closeDrawer() {
                    scope.launch { drawerState.close() }
                }

                // Does nothing if a screen with the same key is already showing
                fun showScreenAndCloseDrawer(screen: Screen) {
                    if (showingScreen.value.key == screen.key) return
                    showingScreen.value = screen
                    closeDrawer()
                }

                // The constant key runs this once each time the AccessSelected branch enters
                // composition, not on every recomposition.
                LaunchedEffect("maximize") { windowController.maximize() }
                // Collection is launched in the effect's own scope, so it stops when vs becomes
                // any other state and this branch leaves composition.
                LaunchedEffect("acquisitionsWindowLauncher") {
                    viewModel.requestAcquisitionsWindow.onEach {
                        windowManager.showAcquisitionsWindow()
                    }.launchIn(this)
                }
                LaunchedEffect("analysesWindowLauncher") {
                    viewModel.requestAnalysesWindow.onEach {
                        // Each emitted request is logged at warn level, then passed unchanged to
                        // showAnalysesWindow.
                        logger.warn("LaunchedEffect: analysesWindowLauncher: requestAnalysesWindow: $it")
                        windowManager.showAnalysesWindow(it)
                    }.launchIn(this)
                }
                // Blocks closing the window while acquisitions or analyses are open
                val closeHandler = remember(
                    isShowingCannotCloseDueAcquisitionOrAnalysisDialog,
                    viewModel
                ) {
                    // Returns the inverse of hasAcquisitionsOrAnalyses and copies the raw value
                    // into the dialog flag. With open work it returns false and sets the flag to
                    // true; with none it returns true and clears the flag.
                    fun() = (!viewModel.hasAcquisitionsOrAnalyses().also {
                        isShowingCannotCloseDueAcquisitionOrAnalysisDialog.value = it
                    })
                }
                // Called on every recomposition, but remember keeps the same function instance
                // while its two keys are unchanged.
                windowController.setCloseHandler(closeHandler)
                // Reading showingScreen.value inside drawerContent means that when the value
                // changes, the content recomposes with the new screen's Content.
                RootDrawerView(
                    personName = vs.personName,
                    email = vs.email,
                    selectedAccessName = accessName.value,
                    isShowingOrganization = !isTelemedicineCenter.value,
                    avatarUrl = vs.avatarUrl,
                    isDarkTheme = LocalIsDarkTheme.current,
                    isShowingTelemedicineCenter = isTelemedicineCenter.value,
                    syncStatus = syncStatus.value,
                    drawerState = drawerState,
                    snackbarHostState = snackbarHostState,
                    canChangeAccess = vs.canChangeAccess,
                    onChangeAccessClick = changeAccessDialogController::open,
                    onSignOutClick = remember(isShowingLogoutConfirmationDialog) {
                        { isShowingLogoutConfirmationDialog.value = true }
                    },
                    onImmediateSignOutClick = viewModel::signOut,
                    onSyncStatusClick = syncStatusDetailsDialogController::open,
                    onCloseAccountClick = viewModel::closeAccount,
                    onSwitchAccountClick = viewModel::switchAccess,
                    onOrganizationDashboardClicked = orgDashboardDialogController::open,
                    onTelemedicineCenterControlClick = telemedicineControlDialogController::open,
                    onRequest = remember(
                        showingScreen,
                        scope,
                        drawerState,
                        vs,
                        devicesDialogController,
                        settingsDialog,
                        aboutDialogController,
                        createNewOrgDialogController
                    ) {
                        // Maps each drawer request to one action. HOME swaps the inner screen,
                        // CHAT only records analytics, and the rest open dialogs; SETTINGS and
                        // CREATE_ORG record no analytics event.
                        fun(request: RootDrawerScreenRequest) {
                            when (request) {
                                RootDrawerScreenRequest.HOME -> {
                                    // Requesting home while already on the home screen leaves the
                                    // screen and drawer untouched because of the key check, but
                                    // the Home analytics event is still sent.
                                    showScreenAndCloseDrawer((vs as AccessSelected).selected.homeScreen)
                                    Analytics.instance().screen("Home")
                                }

                                // No screen change or dialog here, so the drawer stays as it is.
                                RootDrawerScreenRequest.CHAT -> {
                                    Analytics.instance().screen("Chat")
                                }

                                RootDrawerScreenRequest.DEVICES -> {
                                    // Opens the dialog without closing the drawer, unlike the HOME
                                    // path.
                                    devicesDialogController.open()
                                    Analytics.instance().screen("Devices")
                                }

                                RootDrawerScreenRequest.SETTINGS -> settingsDialog.open()
                                RootDrawerScreenRequest.ABOUT -> {
                                    aboutDialogController.open()
                                    Analytics.instance().screen("About")
                                }
                                RootDrawerScreenRequest.CREATE_ORG -> createNewOrgDialogController.open()
                            }
                        }
                    },
                    drawerContent = { showingScreen.value.Content() },
                )
                // A compact width fills the whole window. Otherwise the dialog takes
                // dialogHeightFraction of the height and a fixed 1000dp width; for example, a
                // fraction of 0.9 gives 90% of the available height.
                val modifier = if (windowClass.widthSizeClass == WindowWidthSizeClass.Compact) {
                    Modifier.fillMaxSize()
                } else {
                    Modifier
                        .fillMaxHeight(dialogHeightFraction)
                        .width(1000.dp)
                }
                // The smart cast on vs.selected exposes id and name. No dashboard dialog is
                // composed for the telemedicine center, even if orgDashboardDialogController is
                // opened.
                if (vs.selected is AccessOption.Organization) {
                    // usePlatformDefaultWidth = false lets the 1000dp modifier width apply, and
                    // dismissOnClickOutside = false keeps outside taps from dismissing the
                    // dashboard.
                    ScreenDialogWithController(
                        orgDashboardDialogController,
                        screen = OrgDashboardControlScreen(orgId = vs.selected.id.toUuid(), name = vs.selected.name),
                        modifier = modifier,
                        properties = DialogProperties(dismissOnClickOutside = false, usePlatformDefaultWidth = false)
                    )
                }
                // The access-change content receives this branch's drawerState and scope along
                // with the view model and controller, so it works against the same drawer instance
                // that was remembered above.
                DialogWithController(changeAccessDialogController) {
                    changeAccessContent(
                        dialogHeightFraction = dialogHeightFraction,
                        vs = vs,
                        changeAccessDialogController = changeAccessDialogController,
                        viewModel = viewModel,
                        scope = scope,
                        drawerState = drawerState
                    )
                }
            }
        }
    }
}
