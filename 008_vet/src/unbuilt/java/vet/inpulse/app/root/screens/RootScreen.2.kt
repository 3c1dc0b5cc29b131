/*
 * Hosts the app's root screen, which picks a full-screen view (error, loading, analysis,
 * acquisition or dashboard) from the view model's state and stacks a set of controller-driven
 * dialogs over it. View-model state, sync status and a persisted release-notes flag are collected
 * as Compose state. Side-effect blocks turn view-model app events and window lifecycle events into
 * snackbar messages, dialog flags or view-model calls. Child screens only get callbacks, which
 * open dialog controllers or flip remembered flags. The dialogs are composed after the main
 * content, so they draw above it.
 */
package vet.inpulse.app.root.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.compose.runtime.LaunchedEffect
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.currentOrThrow
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.confirm_close_message
import zalnenex.app.generated.resources.confirm_logout_message
import kotlinx.coroutines.channels.consumeAsFlow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import vet.inpulse.app.appLogModule
import vet.inpulse.app.devicePicker.screens.AcceptAllDevices
import vet.inpulse.app.devicePicker.screens.LocateDeviceScreen
import vet.inpulse.app.localWindowController
import vet.inpulse.app.localWindowSizeClass
import vet.inpulse.app.registration.screens.ReleaseNotesScreen
import vet.inpulse.app.registration.screens.about.AboutScreen
import vet.inpulse.app.root.screens.telemedControl.MyTelemedicineCentersListScreen
import vet.inpulse.app.root.viewModels.RootViewModel
import vet.inpulse.app.root.viewModels.RootViewState
import vet.inpulse.app.settings.PersistentFlags
import vet.inpulse.app.settings.screens.SettingsNavScreen
import vet.inpulse.app.shared.utils.AppSnackbarSenderImpl
import vet.inpulse.app.shared.utils.rememberScreenOrientation
import vet.inpulse.app.shared.utils.ScreenOrientation
import vet.inpulse.app.shared.views.ConfirmDialog
import vet.inpulse.app.shared.window.WindowManager
import vet.inpulse.app.shared.window.localWindowManager
import vet.inpulse.app.util.ScreenDialogWithController
import vet.inpulse.app.util.DialogWithController
import vet.inpulse.app.shared.window.rememberDialogController
import vet.inpulse.shared.models.KotlinPlatform
import vet.inpulse.shared.models.NativePlatform

/**
 * Voyager screen with no constructor state; everything it shows comes from injected objects and
 * composition locals read inside Content.
 */
class RootScreen: Screen {

    @Composable
    override fun Content() {
        // The view model and persistent flags come from Koin, not from constructor parameters, so
        // the screen can be created with no arguments.
        val viewModel = koinInject<RootViewModel>()
        val persistentFlags = koinInject<PersistentFlags>()
        val logger = remember { appLogModule.getLogger(this::class) }

        val scope = rememberCoroutineScope()

        // Both are remembered so the host state and the sender's channel outlive recompositions; a
        // new sender on each pass would drop the collector started below.
        val snackbarHostState = remember { SnackbarHostState() }
        val snackbarSender = remember { AppSnackbarSenderImpl() }

        val windowManager = localWindowManager.current
        val windowController = localWindowController.currentOrThrow
        val windowClass = localWindowSizeClass.currentOrThrow
        val density = LocalDensity.current

        // Collected as Compose state so any new value from the view model recomposes the screen
        // and drives the AnimatedContent switch further down.
        val viewState by viewModel.viewState.collectAsState()

        val syncStatus by viewModel.syncStatus.collectAsState()

        // Starts as true so the release-notes dialog does not open before the stored flag is read;
        // collectLatest then copies each emitted flag into the state.
        val hasSeenLastReleaseNotes by produceState(initialValue = true) {
            persistentFlags.isLastReleaseNotesSeen().collectLatest {
                value = it
            }
        }
        // rememberSaveable keeps these alert flags through configuration changes such as rotation,
        // so an open alert stays open.
        var showChangeAccessNotAvailableDialog by rememberSaveable { mutableStateOf(false) }
        var showAccessOptionChangedDialog by rememberSaveable { mutableStateOf(false) }
        val orgDashboardDialogController = rememberDialogController()
        val lastReleaseNotesController = rememberDialogController()
        val settingsDialog = rememberDialogController()
        val createNewOrgDialogController = rememberDialogController()

        // Keyed on viewState, so this runs again on every state change, and the org dashboard
        // dialog opens each time the state becomes CanOperate.
        LaunchedEffect(viewState) {
            if (viewState is RootViewState.CanOperate) {
                orgDashboardDialogController.openDialog()
            }
        }

        // The opening runs in the remembered composition scope, not the effect's own scope, so a
        // change of the key does not cancel it; it waits 1 ms and then opens the release-notes
        // dialog only while the flag is false.
        LaunchedEffect(hasSeenLastReleaseNotes) {
            scope.launch {
                if (!hasSeenLastReleaseNotes) {
                    delay(1)
                    lastReleaseNotesController.openDialog()
                }
            }
        }

        // Re-runs when LocalDensity changes and copies the current density scale factor into
        // snackbar.density.
        LaunchedEffect(density) {
            snackbar.density = density.density
        }

        // The constant key starts this collector once per entry into composition. showSnackbar
        // suspends until the snackbar goes away, so messages from the channel are shown one after
        // another.
        LaunchedEffect("snackbar") {
            snackbarSender.channel.consumeAsFlow()
                .collect {
                    snackbarHostState.showSnackbar(it.message)
                }
        }

        // Each collector gets its own child coroutine because collect suspends; inside one
        // coroutine the window-event collector would not start until the app-event flow ended.
        LaunchedEffect(viewModel) {
            launch {
                viewModel.appEvents.collect {
                    when (it) {
                        is AppEvent.Error -> snackbarSender.send(it.message)
                        is AppEvent.AcquisitionRunning -> showChangeAccessNotAvailableDialog = true
                        is AppEvent.Fatal -> {}
                        is AppEvent.PatientCreationAttemptFailedForSanitizedNames -> {
                            snackbarSender.send("Failed to create Patient for Sanitized Names")
                        }
                        is AppEvent.AcquisitionAbortedDueReceiveError -> {
                            // listOfNotNull drops a missing part before joining: device info "A"
                            // with error "B" gives "A: B", and device info "A" with no error gives
                            // just "A".
                            with(it.exceptionFromDriver) {
                                snackbarSender.send(
                                    listOfNotNull(
                                        deviceInfo,
                                        error
                                    ).joinToString(separator = ": ")
                                )
                            }

                        }

                        // Only sets a flag; the "Access option changed" alert further down reads
                        // it.
                        AppEvent.OrgAccessOptionChanged -> {
                            showAccessOptionChangedDialog = true
                        }
                    }
                }
            }
            launch {
                // Resuming the app asks the view model to recheck the release notes, and pausing
                // it starts a sync; USB device changes are ignored here.
                windowManager.windowEvents.collect {
                    when (it) {
                        WindowManager.WindowEvent.USBDevicesChanged -> {}
                        WindowManager.WindowEvent.AppResumed -> {
                            viewModel.checkReleaseNotes()
                        }

                        WindowManager.WindowEvent.AppPaused -> {
                            viewModel.sync()
                        }
                    }
                }
            }
        }

        // Saveable, like the flags above; the close-confirmation flag is set by the analysis,
        // acquisition and dashboard exit callbacks.
        var isShowingLogoutConfirmationDialog by rememberSaveable { mutableStateOf(false) }
        var isShowingCannotCloseDueAcquisitionOrAnalysisDialog by rememberSaveable {
            mutableStateOf(
                false
            )
        }
        val devicesDialogController = rememberDialogController()
        val aboutDialogController = rememberDialogController()
        val changeAccessDialogController = rememberDialogController()
        val syncStatusDetailsDialogController = rememberDialogController()
        val telemedicineControlDialogController = rememberDialogController()
        // Chooses between logging out and minimizing in the confirmation handlers below; both
        // handlers reset it to false after they act.
        var isClosingFromLogout by rememberSaveable { mutableStateOf(false) }
        val screenOrientation = rememberScreenOrientation()
        // Dialogs take the full height on Android in landscape
        val dialogHeightFraction =
            if (NativePlatform.current == KotlinPlatform.Android && screenOrientation.value == ScreenOrientation.LANDSCAPE) {
                1f
            } else 0.7f
        // Compact widths get a full-screen dialog, others a 600 dp wide one at the height fraction
        // above: an Android tablet in landscape gets full height, a desktop window gets 70 %.
        val defaultDialogModifier =
            if (windowClass.widthSizeClass == WindowWidthSizeClass.Compact) {
                Modifier.fillMaxSize()
            } else {
                Modifier
                    .fillMaxHeight(dialogHeightFraction)
                    .width(600.dp)
            }

        // The lambda parameter shadows the outer viewState, so every branch reads the state this
        // content was animated to, not a newer one.
        AnimatedContent(targetState = viewState) { viewState ->
            when (viewState) {
                is RootViewState.Error -> ErrorScreen(screen = viewState.message, onReload = {
                    settingsDialog.openDialog()
                }, onCreateNewOrg = {
                    viewModel.createNewOrgAccessOption()
                })

                // Bootstrap draws nothing under the dialogs.
                RootViewState.Loading -> LoadingScreen("Loading App")
                RootViewState.Bootstrap -> {}

                is RootViewState.AnalysisRunning -> AnalysisScreen(viewState.analysis) {
                    // While the window is visible, only an analysis whose status is Error closes
                    // at once, and any other status asks for confirmation first; a hidden window
                    // finishes the analysis with no prompt.
                    if (windowController.isVisible) {
                        if (viewState.analysis.`analyse-status` == AnalyseStatusPayload.Error) {
                            viewModel.finishAnalysis(viewState.analysis)
                        } else {
                            isShowingCannotCloseDueAcquisitionOrAnalysisDialog = true
                        }
                    } else {
                        viewModel.finishAnalysis(viewState.analysis)
                    }
                }

                is RootViewState.AcquisitionRunning -> {
                    // Back and change-access act at once when the window is hidden; when it is
                    // visible, back opens the close confirmation and change-access opens its
                    // dialog.
                    MeasureScreen(
                        measure = viewState.measure,
                        drivers = viewState.drivers,
                        onBack = {
                            if (windowController.isVisible) {
                                isShowingCannotCloseDueAcquisitionOrAnalysisDialog = true
                            } else {
                                viewModel.stopAcquisition()
                            }
                        },
                        changeAccess = {
                            if (windowController.isVisible) {
                                changeAccessDialogController.openDialog()
                            } else {
                                viewModel.changeAccess()
                            }
                        },
                        showWorklistDialog = {
                            orgDashboardDialogController.openDialog()
                        },
                        canInviteTelemed = viewModel.canInviteTelemed,
                        inviteToTelemed = {
                            settingsDialog.openDialog()
                        },
                        onRequestNavigateToMyTelemedCenters = {
                            telemedicineControlDialogController.openDialog()
                        }
                    )
                }

                is RootViewState.CanOperate -> DashboardScreen(
                    viewState = viewState,
                    syncStatus = syncStatus,
                    onExitRequested = {
                        isShowingCannotCloseDueAcquisitionOrAnalysisDialog = true
                    },
                    onSetupOrganization = {
                        viewModel.createNewOrgAccessOption()
                        createNewOrgDialogController.openDialog()
                    },
                    openSettingsDialog = {
                        settingsDialog.openDialog()
                    },
                    openDeviceInfoDialog = {
                        devicesDialogController.openDialog()
                    },
                    openAboutDialog = {
                        aboutDialogController.openDialog()
                    },
                    openStatusDetailsDialog = {
                        syncStatusDetailsDialogController.openDialog()
                    },
                    onLogout = {
                        isShowingLogoutConfirmationDialog = true
                    },
                    openWorklist = {
                        if (viewState.access.worklistConfiguration.shouldShow) {
                            // Opens the worklist only when the access's worklist configuration
                            // allows it, and otherwise shows a toast through the view model.
                            orgDashboardDialogController.openDialog()
                        } else {
                            viewModel.toast("The `Worklist` that you don’t have a default worklist configured to use worklists.")
                        }
                    },
                    onLegalAccept = {
                        viewState.access.params?.let {
                            // When the access has no params, the accept callback saves nothing.
                            viewModel.saveLegalDocumentAccept(it)
                        }
                    },
                    viewTelemedicineInvites = {
                        telemedicineControlDialogController.openDialog()
                    }
                )
            }
        }
        // Settings dialog; usePlatformDefaultWidth is off so the width from defaultDialogModifier
        // takes effect rather than the platform's default dialog width.
        ScreenDialogWithController(
            controller = settingsDialog,
            screen = SettingsNavScreen(),
            modifier = defaultDialogModifier,
            properties = DialogProperties(
                usePlatformDefaultWidth = false
            )
        )
        // Clicking outside does not close this dialog; it is opened from onSetupOrganization right
        // after the view model starts creating the new org access option.
        ScreenDialogWithController(
            controller = createNewOrgDialogController,
            screen = DeviceSerialNumberScreen(isNewOrdDialog = true),
            modifier = defaultDialogModifier,
            properties = DialogProperties(
                dismissOnClickOutside = false,
                usePlatformDefaultWidth = false
            )
        )
        // Shown after the view model emits AcquisitionRunning; OK or dismissing it clears the
        // flag.
        if (showChangeAccessNotAvailableDialog) {
            AlertDialog(
                onDismissRequest = { showChangeAccessNotAvailableDialog = false },
                confirmButton = {
                    TextButton(onClick = { showChangeAccessNotAvailableDialog = false }) {
                        Text(text = "OK")
                    }
                },
                title = { Text(text = "Change access not available") },
                text = { Text(text = "You can't change access mode while acquisition is in process. Please stop acquisition first and then try again.") })
        }
        // Shown after an OrgAccessOptionChanged event and cleared the same way as the alert above.
        if (showAccessOptionChangedDialog) {
            AlertDialog(
                onDismissRequest = { showAccessOptionChangedDialog = false },
                confirmButton = {
                    TextButton(onClick = { showAccessOptionChangedDialog = false }) {
                        Text(text = "OK")
                    }
                },
                title = { Text(text = "Access option changed") },
                text = { Column {
                    Text(text = "Continuing with the previous organization")
                    Text(text = "organization due to internet connection error")
                } }
            )
        }

        // Device dialog, opened from the dashboard's device-info callback.
        ScreenDialogWithController(
            controller = devicesDialogController,
            screen = LocateDeviceScreen(null, null, AcceptAllDevices),
            modifier = defaultDialogModifier,
        )

        ScreenDialogWithController(
            controller = aboutDialogController,
            screen = AboutScreen(),
            modifier = defaultDialogModifier,
        )

        // The sync details take the current background task from the collected sync status and,
        // when it is null, use what processBackgroundTask returns instead; both helper objects are
        // built fresh each time this content composes.
        DialogWithController(
            controller = syncStatusDetailsDialogController,
        ) {
            val transportSycStatus = TransporSyncImpl()
            val androidSyncManager = AndroidSyncManager()
            transportSycStatus.SyncStatus(
                modifier = defaultDialogModifier,
                syncStatusDetailsDialogController,
                syncStatus.currentBackgroundTask?:androidSyncManager.processBackgroundTask()
            )
        }

        // Opened by the release-notes effect near the top when the stored flag says the latest
        // notes are unseen.
        ScreenDialogWithController(
            controller = lastReleaseNotesController,
            screen = ReleaseNotesScreen(true),
            modifier = defaultDialogModifier,
            properties = DialogProperties(
                usePlatformDefaultWidth = false
            )
        )

        // Wider than the other dialogs (1000 dp outside compact widths) and not closed by clicking
        // outside; opened from the acquisition and dashboard telemedicine callbacks.
        ScreenDialogWithController(
            controller = telemedicineControlDialogController,
            screen = MyTelemedicineCentersListScreen(),
            modifier = if (windowClass.widthSizeClass == WindowWidthSizeClass.Compact) Modifier.fillMaxSize() else
            Modifier.fillMaxHeight(dialogHeightFraction).width(1000.dp),
            properties = DialogProperties(dismissOnClickOutside = false, usePlatformDefaultWidth = false)
        )

        // Dismissing clears both flags. Confirming either logs out or tells the view model the
        // window is hidden and then minimizes it; the back handlers above check
        // windowController.isVisible for this case.
        if (isShowingCannotCloseDueAcquisitionOrAnalysisDialog) {
            ConfirmDialog(
                message = stringResource(Res.string.confirm_close_message),
                onDismiss = {
                    isShowingCannotCloseDueAcquisitionOrAnalysisDialog = false
                    isClosingFromLogout = false
                },
                icon = { Icon(Icons.Default.Warning, contentDescription = null) },
                confirmButton = {
                    TextButton(onClick = {
                        if (isClosingFromLogout) {
                            viewModel.accept(RootEvent.Logout)
                        } else {
                            viewModel.setWindowToNotVisible()
                            windowController.minimize()
                        }
                        isShowingCannotCloseDueAcquisitionOrAnalysisDialog = false
                        isClosingFromLogout = false
                    }) {
                        Text(text = "OK")
                    }
                }
            )
        }

        // Confirming sends Logout, with an ok callback that clears the close-confirmation flag
        // unless isClosingFromLogout is set; the logout dialog closes in every case.
        if (isShowingLogoutConfirmationDialog) {
            ConfirmDialog(
                message = stringResource(Res.string.confirm_logout_message),
                onDismiss = {
                    isShowingLogoutConfirmationDialog = false
                },
                confirmButton = {
                    TextButton(onClick = {
                        if (isClosingFromLogout) {
                            viewModel.accept(RootEvent.Logout)
                        } else {
                            viewModel.accept(RootEvent.Logout(ok = {
                                isShowingCannotCloseDueAcquisitionOrAnalysisDialog = false
                            }))
                        }
                        isShowingLogoutConfirmationDialog = false
                    }) {
                        Text(text = "OK")
                    }
                }
            )
        }
    }
}
