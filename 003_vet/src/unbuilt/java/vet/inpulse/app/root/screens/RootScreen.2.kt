/*
 * Hosts the application's root screen, switching between launcher, sign-in, no-access and the main
 * drawer shell according to the view model's collected view state. In the authenticated,
 * access-selected branch it wires the drawer's callbacks to the view model, to a local
 * showingScreen state and to a set of dialog controllers. It also registers a window close handler
 * that asks the view model whether acquisitions or analyses exist. Logout and window close share
 * the isClosingFromLogout flag, so one confirmation dialog serves both paths. The release-notes
 * flag is read from persistent storage once and marked as seen as soon as its dialog is opened.
 */
package vet.inpulse.app.root.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.rememberDrawerState
import androidx.compose.material3.windowsizeclass.ExperimentalMaterial3WindowSizeClassApi
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.currentOrThrow

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.confirm_close_message
import zalnenex.app.generated.resources.confirm_logout_message
import zalnenex.app.generated.resources.telemedicine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject

import vet.inpulse.analytics.Analytics
import vet.inpulse.app.LocalWindowController
import vet.inpulse.app.LocalWindowSizeClass
import vet.inpulse.app.appLogModule
import vet.inpulse.app.devicePicker.DevicePicker
import vet.inpulse.app.registration.screens.ReleaseNotesScreen
import vet.inpulse.app.registration.screens.about.AboutScreen
import vet.inpulse.app.root.viewModels.RootViewModel
import vet.inpulse.app.root.viewModels.RootViewState.Anonymous
import vet.inpulse.app.root.viewModels.RootViewState.Authenticated
import vet.inpulse.app.root.viewModels.RootViewState.Loading
import vet.inpulse.app.root.views.ChangeAccessView
import vet.inpulse.app.root.views.RootDrawerScreenRequest
import vet.inpulse.app.root.views.RootDrawerView
import vet.inpulse.app.root.views.SyncStatusDetailsView
import vet.inpulse.app.settings.PersistentFlags
import vet.inpulse.app.settings.screens.SettingsNavScreen
import vet.inpulse.app.shared.auth.AccessOption
import vet.inpulse.app.shared.auth.SignInScreen
import vet.inpulse.app.shared.auth.SignInState
import vet.inpulse.app.shared.utils.AppSnackbarSenderImpl
import vet.inpulse.app.shared.views.ConfirmDialog
import vet.inpulse.app.shared.window.rememberDialogController
import vet.inpulse.app.shared.window.LocalWindowManager
import vet.inpulse.app.theme.LocalIsDarkTheme
import vet.inpulse.app.util.DialogWithController
import vet.inpulse.app.util.ScreenDialogWithController

class RootScreen() : Screen {
    @OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterial3WindowSizeClassApi::class)
    @Composable
    override fun Content() {
        val viewModel = koinInject<RootViewModel>()
        val persistentFlags = koinInject<PersistentFlags>()
        // Created once per composition of Content; the class passed is RootScreen's, since this
        // inside the remember lambda refers to the screen.
        val logger = remember { appLogModule.getLogger(this::class) }
        val scope = rememberCoroutineScope()
        // The host state and the sender are both remembered, so the sender attached below keeps
        // pointing at the same host state that RootDrawerView receives across recompositions.
        val snackbarHostState = remember { SnackbarHostState() }
        val snackbarSender = remember { AppSnackbarSenderImpl() }
        val windowManager = LocalWindowManager.current
        val windowController = LocalWindowController.currentOrThrow
        // currentOrThrow fails if no enclosing composition local provides a window controller or a
        // size class.
        val windowClass = LocalWindowSizeClass.currentOrThrow
        val density = LocalDensity.current

        // collectAsState reads the flows' current values, so the first frame already shows
        // whichever state the view model holds.
        val viewState by viewModel.viewState.collectAsState()
        val syncStatus by viewModel.syncStatus.collectAsState()
        // Starts at true so the release-notes dialog is not opened before the stored flag is read;
        // if the read returns false, the key of the effect below changes and the dialog opens.
        val hasSeenLastReleaseNotes by produceState(initialValue = true) {
            value = persistentFlags.hasSeenLastReleaseNotes()
        }

        // Saved across configuration changes; these two flags only drive the two empty alert
        // dialogs in the AccessSelected branch.
        var showChangeAccessNotAvailableDialog by rememberSaveable { mutableStateOf(false) }
        var showAccessOptionChangedDialog by rememberSaveable { mutableStateOf(false) }

        // preparar dialogs
        val lastReleaseNotesController = rememberDialogController()
        // Both controllers live outside AnimatedContent so their state survives view state
        // switches, but their dialogs are composed only in the AccessSelected branch.
        val settingsDialog = rememberDialogController()

        // Persists the seen flag right after opening, so the notes appear at most once per stored
        // flag value; with a true value the effect does nothing.
        LaunchedEffect(hasSeenLastReleaseNotes) {
            if (!hasSeenLastReleaseNotes) {
                lastReleaseNotesController.open()
                persistentFlags.setHasSeenLastReleaseNotes(true)
            }
        }

        // Logs the density each time the LocalDensity value changes.
        LaunchedEffect(density) {
            println("density: $density")
        }
        // The constant key means the sender is attached once for as long as Content stays
        // composed, not on every recomposition.
        LaunchedEffect("snackbar") {
            snackbarSender.attach(snackbarHostState)
        }
        // Keyed on the view model, so the window listener is registered again only if a different
        // instance is injected.
        LaunchedEffect(viewModel) {
            windowManager.setupWindowListener(viewModel)
        }



        // Each new viewState value animates into its branch; the when covers Loading, Anonymous
        // and the three Authenticated variants.
        AnimatedContent(viewState) { vs ->
            when (vs) {
                Loading -> LauncherScreen().Content()
                Anonymous -> SignInScreen(SignInState.Authenticate).Content()
                is Authenticated.SelectAccess -> SignInScreen(SignInState.SelectAccess(vs.options))
                    .Content()

                is Authenticated.NoAccessOptions -> NoAccessOptionsScreen().Content()
                is Authenticated.AccessSelected -> {
                    // Resolved here in composable scope because the derivedStateOf lambda below
                    // cannot call stringResource.
                    val telemedicineCenterText = stringResource(Res.string.telemedicine)
                    // Both derived values are keyed on vs.selected, so choosing a different access
                    // rebuilds them; an Organization shows its own name, and the telemedicine
                    // center shows the localized label.
                    val accessName by remember(vs.selected) {
                        derivedStateOf {
                            when (vs.selected) {
                                is AccessOption.Organization -> vs.selected.name
                                AccessOption.TelemedicineCenter -> telemedicineCenterText
                            }
                        }
                    }
                    val isTelemedicineCenter by remember(vs.selected) {
                        derivedStateOf {
                            vs.selected is AccessOption.TelemedicineCenter
                        }
                    }

                    // The close-blocking and logout flags are saveable, so a pending confirmation
                    // survives configuration changes inside this branch.
                    var isShowingCannotCloseDueAcquisitionOrAnalysisDialog by rememberSaveable { mutableStateOf(false) }
                    var isShowingLogoutConfirmationDialog by rememberSaveable { mutableStateOf(false) }

                    // preparar dialogs
                    val devicesDialogController = rememberDialogController()
                    val aboutDialogController = rememberDialogController()
                    val changeAccessDialogController = rememberDialogController()
                    val syncStatusDetailsDialogController = rememberDialogController()

                    // estado das coisas a fechar
                    var isClosingFromLogout by rememberSaveable { mutableStateOf(false) }

                    val drawerState = rememberDrawerState(DrawerValue.Closed)
                    // Keyed on vs.selected: when the view state carries a new access option, the
                    // shown screen resets to that option's home screen; otherwise drawer
                    // navigation replaces it through showScreenAndCloseDrawer.
                    var showingScreen by remember(vs.selected) { mutableStateOf(vs.selected.getHomeScreen()) }

                    // Constant keys make these three effects run once each time the AccessSelected
                    // branch enters composition, for example after signing in again.
                    LaunchedEffect("maximize") {
                        windowController.maximize()
                    }
                    LaunchedEffect("acquisitionsWindowLauncher") {
                        windowManager.openAcquisitionsWindow(viewModel, logger)
                    }
                    LaunchedEffect("analysesWindowLauncher") {
                        windowManager.openAnalysesWindow(viewModel, logger)
                    }
                    // Registered again on every recomposition of this branch. It stores the result
                    // of hasAcquisitionsOrAnalyses in the dialog flag and returns its negation, so
                    // it yields false exactly when the blocking dialog is raised.
                    windowController.setCloseHandler {
                        isShowingCannotCloseDueAcquisitionOrAnalysisDialog =
                            viewModel.hasAcquisitionsOrAnalyses()
                        !isShowingCannotCloseDueAcquisitionOrAnalysisDialog
                    }

                    // The drawer wraps the current screen's content, passed as the trailing
                    // lambda; its callbacks only flip local flags, open dialog controllers or
                    // forward to the view model.
                    RootDrawerView(
                        vs.personName,
                        vs.email,
                        accessName,
                        isTelemedicineCenter = !isTelemedicineCenter,
                        vs.avatarUrl,
                        isDarkTheme = LocalIsDarkTheme.current,
                        isTelemedicineCenterSelected = isTelemedicineCenter,
                        progress = syncStatus,
                        drawerState = drawerState,
                        snackbarHostState = snackbarHostState,
                        canChangeAccess = vs.canChangeAccess,
                        onChangeAccess = changeAccessDialogController::open,
                        onLogout = {
                            isShowingLogoutConfirmationDialog = true
                        },
                        onToggleTheme = viewModel::toggleTheme,
                        onSync = viewModel::startSync,
                        onSupport = viewModel::openSupport,
                        onSyncStatus = syncStatusDetailsDialogController::open,
                        onRequest = {
                            when (it) {
                                // Navigates to the selected access's home screen; if that screen
                                // is already shown, nothing changes and the drawer stays open, but
                                // the analytics event is still sent.
                                RootDrawerScreenRequest.HOME -> {
                                    showScreenAndCloseDrawer(
                                        showingScreen,
                                        {
                                            showingScreen = it
                                        },
                                        scope,
                                        drawerState,
                                        vs.selected.getHomeScreen()
                                    )
                                    Analytics.instance().screen("Home")
                                }

                                // CHAT only records an analytics screen event; no screen or dialog
                                // is opened for it.
                                RootDrawerScreenRequest.CHAT -> Analytics.instance().screen("Chat")
                                // Devices and About open dialogs over the current screen instead
                                // of replacing showingScreen, so closing them returns to the same
                                // screen.
                                RootDrawerScreenRequest.DEVICES -> {
                                    devicesDialogController.open()
                                    Analytics.instance().screen("Devices")
                                }

                                // Settings opens its dialog without sending an analytics event.
                                RootDrawerScreenRequest.SETTINGS -> {
                                    settingsDialog.open()
                                }

                                RootDrawerScreenRequest.ABOUT -> {
                                    aboutDialogController.open()
                                    Analytics.instance().screen("About")
                                }
                            }
                        }
                    ) { showingScreen.Content() }

                    // Shared by the devices, about and sync details dialogs: 80% of the available
                    // height and the full width.
                    val defaultDialogModifier = Modifier.fillMaxHeight(0.8f).fillMaxWidth()

                    // On a compact width the settings dialog fills the window; otherwise it is 70%
                    // high and 600 dp wide. usePlatformDefaultWidth is turned off so the
                    // platform's default dialog width does not override that width.
                    ScreenDialogWithController(
                        settingsDialog,
                        SettingsNavScreen(),
                        modifier = if (windowClass.widthSizeClass == WindowWidthSizeClass.Compact) {
                            Modifier.fillMaxSize()
                        } else {
                            Modifier.fillMaxHeight(0.7f).width(600.dp)
                        },
                        dialogProperties = DialogProperties(
                            usePlatformDefaultWidth = false,
                        )
                    )

                    if (showChangeAccessNotAvailableDialog) {
                        AlertDialog(
                            onDismissRequest = { showChangeAccessNotAvailableDialog = false },
                            confirmButton = {
                                Button(onClick = { showChangeAccessNotAvailableDialog = false }) {}
                            },
                            title = {},
                            text = {}
                        )
                    }

                    if (showAccessOptionChangedDialog) {
                        AlertDialog(
                            onDismissRequest = { showAccessOptionChangedDialog = false },
                            confirmButton = {
                                Button(onClick = { showAccessOptionChangedDialog = false }) {}
                            },
                            title = {},
                            text = {}
                        )
                    }

                    // Selecting an option forwards it to the view model, closes the dialog and
                    // closes the drawer in the screen's coroutine scope, since DrawerState.close
                    // suspends.
                    DialogWithController(changeAccessDialogController) {
                        ChangeAccessView(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                            selected = vs.selected,
                            options = vs.options,
                            onBack = {
                                changeAccessDialogController.close()
                            },
                            onSelect = { option ->
                                viewModel.changeAccess(option)
                                changeAccessDialogController.close()
                                scope.launch { drawerState.close() }
                            }
                        )
                    }

                    DialogWithController(devicesDialogController) {
                        DevicePicker(modifier = defaultDialogModifier)
                    }

                    ScreenDialogWithController(
                        aboutDialogController,
                        AboutScreen(),
                        modifier = defaultDialogModifier
                    )
                    // The details view receives the same syncStatus value that the drawer shows as
                    // progress.
                    DialogWithController(syncStatusDetailsDialogController) {
                        SyncStatusDetailsView(modifier = defaultDialogModifier, syncStatus) {
                            syncStatusDetailsDialogController.close()
                        }
                    }


                    // Uses the controller opened by the release-notes effect near the top of
                    // Content, with the same size rules as settings.
                    ScreenDialogWithController(
                        lastReleaseNotesController,
                        ReleaseNotesScreen(true),
                        modifier = if (windowClass.widthSizeClass == WindowWidthSizeClass.Compact) {
                            Modifier.fillMaxSize()
                        } else {
                            Modifier.fillMaxHeight(0.7f).width(600.dp)
                        },
                        dialogProperties = DialogProperties(
                            usePlatformDefaultWidth = false,
                        )
                    )

                    // One dialog serves two paths: a window close refused by the close handler,
                    // and a logout while acquisitions or analyses exist. isClosingFromLogout
                    // decides which action the confirm button takes, and cancelling clears both
                    // flags.
                    if (isShowingCannotCloseDueAcquisitionOrAnalysisDialog) {
                        ConfirmDialog(
                            stringResource(Res.string.confirm_close_message),
                            onCancel = {
                                isShowingCannotCloseDueAcquisitionOrAnalysisDialog = false
                                isClosingFromLogout = false
                            },
                            onConfirm = {
                                Button(
                                    onClick = {
                                        if (isClosingFromLogout) {
                                            // On the logout path the user is signed out and both
                                            // flags are reset; on the close path the window is
                                            // closed directly.
                                            viewModel.signOut()
                                            isClosingFromLogout = false
                                            isShowingCannotCloseDueAcquisitionOrAnalysisDialog = false
                                        } else {
                                            windowController.close()
                                        }
                                    },
                                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
                                ) {}
                            },
                        )
                    }
                    // Confirming either signs out at once or hands over to the close-confirmation
                    // dialog with isClosingFromLogout set, hiding this dialog.
                    if (isShowingLogoutConfirmationDialog) {
                        ConfirmDialog(
                            stringResource(Res.string.confirm_logout_message),
                            onCancel = {
                            isShowingLogoutConfirmationDialog = false
                        },
                        onConfirm = {
                            Button(
                                onClick = {
                                    // with pending acquisitions or analyses the close confirmation is shown first
                                    if (viewModel.hasAcquisitionsOrAnalyses()) {
                                        isClosingFromLogout = true
                                        isShowingCannotCloseDueAcquisitionOrAnalysisDialog = true
                                        isShowingLogoutConfirmationDialog = false
                                    } else {
                                        // With no acquisitions or analyses the sign-out runs
                                        // immediately; this dialog's own flag is not cleared on
                                        // this path.
                                        viewModel.signOut()
                                    }
                                },
                                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
                            ) {}
                        })
                    }
                }
            }
        }
    }

    /**
     * Replaces the shown screen only when the target's key differs from the current one, then
     * closes the drawer; for an equal key it returns before either step. Example: requesting HOME
     * while the home screen is shown leaves both the screen and the open drawer as they are.
     */
    private fun showScreenAndCloseDrawer(
        current: Screen,
        setScreen: (Screen) -> Unit,
        scope: CoroutineScope,
        drawerState: DrawerState,
        screen: Screen,
    ) {
        if(current.key == screen.key){
            return
        }
        setScreen(screen)
        closeDrawer(scope, drawerState)
    }

    /**
     * DrawerState.close suspends while the drawer animates, so it is launched in the given scope
     * rather than called directly.
     */
    private fun closeDrawer(scope: CoroutineScope, drawerState: DrawerState) {
        scope.launch { drawerState.close() }
    }
}
