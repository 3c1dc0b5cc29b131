/*
 * Shows the app's root UI and hosts its app-wide dialogs. The view model's view state picks which
 * screen shows: launcher, sign-in, access selection, or the signed-in drawer shell. Drawer
 * callbacks either open a dialog controller or replace the screen shown inside the drawer. The
 * view model reports access events through callbacks given to onStart, and these set saveable
 * flags that show alert dialogs. Closing the window and signing out both go through appCloseGuard.
 * When blocking work exists, each shows BlockingWorkDialog, and isClosingFromLogout records which
 * path led there.
 */
package vet.inpulse.app.root.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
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
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.currentOrThrow
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.access_changed
import zalnenex.app.generated.resources.access_was_changed_by_admin
import zalnenex.app.generated.resources.change_access
import zalnenex.app.generated.resources.change_access_cannot_be_changed_due_to_access_limiters
import zalnenex.app.generated.resources.confirm_logout_message
import zalnenex.app.generated.resources.ok
import zalnenex.app.generated.resources.sign_out
import zalnenex.app.generated.resources.telemedicine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import vet.inpulse.analytics.Analytics
import vet.inpulse.app.LocalWindowController
import vet.inpulse.app.LocalWindowSizeClass
import vet.inpulse.app.appLogModule
import vet.inpulse.app.devicePicker.screens.AcceptAllDevices
import vet.inpulse.app.devicePicker.screens.LocateDeviceScreen
import vet.inpulse.app.lifecycle.AppCloseGuard
import vet.inpulse.app.lifecycle.BlockingWorkDialog
import vet.inpulse.app.registration.screens.ReleaseNotesScreen
import vet.inpulse.app.registration.screens.about.AboutScreen
import vet.inpulse.app.root.screens.orgDashboard.OrgDashboardControlScreen
import vet.inpulse.app.root.screens.telemedControl.MyTelemedicineCentersListScreen
import vet.inpulse.app.root.viewModels.RootViewModel
import vet.inpulse.app.root.viewModels.RootViewState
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
import vet.inpulse.app.shared.utils.ScreenOrientation
import vet.inpulse.app.shared.utils.ScreenScaffold
import vet.inpulse.app.shared.utils.rememberScreenOrientation
import vet.inpulse.app.shared.views.ConfirmDialog
import vet.inpulse.app.shared.window.LocalWindowManager
import vet.inpulse.app.shared.window.WindowController
import vet.inpulse.app.shared.window.WindowManager
import vet.inpulse.app.shared.window.rememberDialogController
import vet.inpulse.app.theme.LocalIsDarkTheme
import vet.inpulse.app.util.DialogWithController
import vet.inpulse.app.util.ScreenDialogWithController
import vet.inpulse.shared.log.LoggerInterface
import vet.inpulse.shared.models.KotlinPlatform
import vet.inpulse.shared.models.NativePlatform
import vet.inpulse.shared.utils.toUuid

/**
 * Holds no constructor state: everything below lives in Content through remember, rememberSaveable
 * or injected objects.
 */
class RootScreen : Screen {

	@Composable
	override fun Content() {
		val viewModel: RootViewModel = koinInject()
		val appCloseGuard: AppCloseGuard = koinInject()
		val persistentFlags: PersistentFlags = koinInject()
		// Remembered so getLogger is not called again on each recomposition; it is handed to both
		// window launchers below.
		val logger: LoggerInterface = remember { appLogModule.getLogger(this::class) }
		val scope = rememberCoroutineScope()
		val snackBarHostState = remember { SnackbarHostState() }
		// Attached to snackBarHostState by the "snackbar" effect and passed to viewModel.onStart,
		// so the view model can post snackbars that the drawer's host displays.
		val snackbarSender = remember { AppSnackbarSenderImpl() }
		val windowManager: WindowManager = LocalWindowManager.current
		// currentOrThrow fails here if no WindowController was provided above this screen, so
		// RootScreen must be shown inside a window that supplies one.
		val windowController: WindowController = LocalWindowController.currentOrThrow
		val windowClass = LocalWindowSizeClass.currentOrThrow
		val density = LocalDensity.current
		// Each new value both swaps the AnimatedContent branch and reruns the effect that closes
		// the org dashboard dialog.
		val viewState by viewModel.viewState
			.collectAsState()
		val syncStatus by viewModel.syncStatus.collectAsState()

		// Starts as true so the release notes dialog does not open before the stored flag has been
		// read; if the read returns false, the effect keyed on this value opens it.
		val hasSeenLastReleaseNotes by produceState(true) { value = persistentFlags.hasSeenLastReleaseNotes() }

		// rememberSaveable keeps these dialog flags across configuration changes; they are set
		// only by callbacks given to viewModel.onStart.
		var showChangeAccessNotAvailableDialog by rememberSaveable { mutableStateOf(false) }
		var showAccessOptionChangedDialog by rememberSaveable { mutableStateOf(false) }

		// Dialog controllers are created unconditionally, so they exist even while the view state
		// is Loading or Anonymous.
		val orgDashboardDialogController = rememberDialogController()
		val lastReleaseNotesController = rememberDialogController()
		val settingsDialog = rememberDialogController()
		val createNewOrgDialogController = rememberDialogController()

		// try to close dialog if something happens and viewState changed
		LaunchedEffect(viewState) { orgDashboardDialogController.close() }

		// Runs first with the initial true and does nothing; it runs again after produceState
		// loads the real flag. The flag is saved after opening, so the notes appear on this launch
		// and not on the next.
		LaunchedEffect(hasSeenLastReleaseNotes) {
			if (!hasSeenLastReleaseNotes) {
				// show release notes dialog
				lastReleaseNotesController.open()

				// set flag that user has seen this version's release notes
				persistentFlags.setHasSeenLastReleaseNotes()
			}
		}

		// Rerun on every density change, printing the density and font scale to standard output.
		LaunchedEffect(density) {
			println("Density: ${density.density}, fontScale: ${density.fontScale}")
		}

		// A constant key makes this run once while Content stays in composition.
		LaunchedEffect("snackbar") {
			snackbarSender.attach(snackBarHostState)
		}

		// Keyed on the view model, so onStart is called again only if a different instance is
		// injected. The two lambdas only flip the saveable flags that show the alert dialogs
		// further down.
		LaunchedEffect(viewModel) {
			viewModel.onStart(
				snackbarSender,
				onChangeAccessNotAvailable = { showChangeAccessNotAvailableDialog = true },
				onAccessOptionChanged = { showAccessOptionChangedDialog = true },
			)
		}

		var isShowingLogoutConfirmationDialog by rememberSaveable { mutableStateOf(false) }
		// Set to true both by the window close handler and by the sign-out path when appCloseGuard
		// reports blocking work.
		var isShowingCannotCloseDueAcquisitionOrAnalysisDialog by rememberSaveable { mutableStateOf(false) }
		val devicesDialogController = rememberDialogController()
		val aboutDialogController = rememberDialogController()
		val changeAccessDialogController = rememberDialogController()
		val syncStatusDetailsDialogController = rememberDialogController()
		val telemedicineControlDialogController = rememberDialogController()

		// Tells BlockingWorkDialog's onDismiss whether to sign out (true) or close the window
		// (false).
		var isClosingFromLogout by rememberSaveable { mutableStateOf(false) }

		val screenOrientation = rememberScreenOrientation()

		// Full height for landscape on Android, 70% height otherwise.
		val dialogHeightFraction = when {
			// For example, desktop gives 0.7, Android landscape 1.0 and Android portrait 0.7.
			NativePlatform.current != KotlinPlatform.Android -> 0.7f // Desktop: always compact
			screenOrientation.value == ScreenOrientation.LANDSCAPE -> 1.0f // Android landscape: full height
			else -> 0.7f // Android portrait: 70% height
		}

		// Compact width fills the screen; otherwise 600dp wide at the height fraction above.
		// Settings, create-org, devices, about, sync details and release notes dialogs share this
		// modifier.
		val defaultModifier = when (windowClass.widthSizeClass) {
			WindowWidthSizeClass.Compact -> Modifier.fillMaxSize()
			else -> Modifier.fillMaxHeight(dialogHeightFraction).width(600.dp)
		}

		// Each distinct viewState value animates to its own branch; AccessSelected keeps
		// per-selection state keyed on it.selected.
		AnimatedContent(viewState) {
			when (it) {
				RootViewState.Loading -> LauncherScreen().Content()
				RootViewState.Anonymous -> SignInScreen(SignInState.Authenticate).Content()

				is RootViewState.Authenticated.SelectAccess -> SignInScreen(SignInState.SelectAccess(it.options)).Content()
				is RootViewState.Authenticated.NoAccessOptions -> ScreenScaffold(Modifier) {}

				is RootViewState.Authenticated.AccessSelected -> {
					// Resolved outside derivedStateOf because stringResource is composable and
					// cannot be called inside that lambda.
					val telemedicineCenterText = stringResource(Res.string.telemedicine)
					// Keyed on it.selected, so a new access selection recomputes the shown name.
					val accessName by remember(it.selected) {
						derivedStateOf {
							when (it.selected) {
								is AccessOption.Organization -> it.selected.name
								AccessOption.TelemedicineCenter -> telemedicineCenterText
							}
						}
					}
					val isTelemedicineCenter by remember(it.selected) {
						derivedStateOf { it.selected is AccessOption.TelemedicineCenter }
					}
					val drawerState = rememberDrawerState(DrawerValue.Closed)
					// Reset to the new access's home screen whenever it.selected changes; drawer
					// requests replace it in between.
					var showingScreen: Screen by remember(it.selected) { mutableStateOf(it.selected.getHomeScreen()) }

					// drawerState.close is a suspend call, so it is launched in the remembered
					// coroutine scope.
					fun closeDrawer(
						scope: CoroutineScope,
						drawerState: DrawerState
					) {
						scope.launch { drawerState.close() }
					}

					// Compares screen keys, not instances, because HOME builds a new home screen
					// each time. If the key matches, the drawer is left open and nothing changes.
					fun showScreenAndCloseDrawer(scope: CoroutineScope, drawerState: DrawerState, screen: Screen) {
						if (showingScreen.key == screen.key) return
						showingScreen = screen
						closeDrawer(scope, drawerState)
					}

					// A constant key maximizes the window once each time the AccessSelected branch
					// enters composition.
					LaunchedEffect("maximize") {
						windowController.maximize()
					}

					// Window launching is delegated to the view model with the shared window
					// manager and logger; both launcher effects run once per entry into this
					// branch.
					LaunchedEffect("acquisitionsWindowLauncher") {
						viewModel.openAcquisitionsWindow(windowManager, logger)
					}

					LaunchedEffect("analysesWindowLauncher") {
						viewModel.openAnalysesWindow(windowManager, logger)
					}

					// Closing is allowed only when there is no blocking work; otherwise the warning dialog is shown
					windowController.setCloseHandler {
						// Returns true, allowing the close, only when hasBlockingWork is false;
						// otherwise the dialog flag turns on. isClosingFromLogout stays false
						// here, so dismissing that dialog closes the window.
						isShowingCannotCloseDueAcquisitionOrAnalysisDialog = appCloseGuard.hasBlockingWork()
						!isShowingCannotCloseDueAcquisitionOrAnalysisDialog
					}

					// Arguments are positional; the two boolean flags derived from
					// isTelemedicineCenter are passed negated and as-is. The trailing lambda
					// renders the current screen as the drawer's content.
					RootDrawerView(
						it.personName,
						it.email,
						accessName,
						!isTelemedicineCenter,
						it.avatarUrl,
						LocalIsDarkTheme.current,
						isTelemedicineCenter,
						syncStatus,
						drawerState,
						snackBarHostState,
						it.canChangeAccess,
						changeAccessDialogController::open,
						{ isShowingLogoutConfirmationDialog = true },
						viewModel::syncNow,
						syncStatusDetailsDialogController::open,
						viewModel::openAcquisitions,
						viewModel::openAnalyses,
						orgDashboardDialogController::open,
						telemedicineControlDialogController::open,
						{ request ->
							when (request) {
								// Analytics is logged even when the early return in
								// showScreenAndCloseDrawer leaves the screen unchanged.
								RootDrawerScreenRequest.HOME -> {
									showScreenAndCloseDrawer(scope, drawerState, it.selected.getHomeScreen())
									Analytics.instance().screen("Home")
								}
								// CHAT only logs an analytics screen; it neither changes
								// showingScreen nor closes the drawer.
								RootDrawerScreenRequest.CHAT -> {
									Analytics.instance().screen("Chat")
								}
								RootDrawerScreenRequest.DEVICES -> {
									devicesDialogController.open()
									Analytics.instance().screen("Devices")
								}
								// SETTINGS and CREATE_ORG open their dialogs without logging an
								// analytics screen.
								RootDrawerScreenRequest.SETTINGS -> {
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
					) {
						showingScreen.Content()
					}
					// Same rule as defaultModifier, but 1000dp wide for the wider dashboard.
					val orgDashboardControlModifier = when (windowClass.widthSizeClass) {
						WindowWidthSizeClass.Compact -> Modifier.fillMaxSize()
						else -> Modifier.fillMaxHeight(dialogHeightFraction).width(1000.dp)
					}
					// The org dashboard dialog exists only for organization access; its id is
					// converted to a UUID for the screen.
					if (it.selected is AccessOption.Organization)
						ScreenDialogWithController(
							orgDashboardDialogController,
							OrgDashboardControlScreen(
								it.selected.id.toUuid(),
								it.selected.name
							),
							orgDashboardControlModifier,
							dialogProperties = DialogProperties(
								dismissOnClickOutside = false,
								usePlatformDefaultWidth = false
							)
						)

					// On desktop, always use 0.5f.
					val changeAccessDialogHeightFraction = when {
						NativePlatform.current != KotlinPlatform.Android -> 0.5f
						// Example: Android landscape gives 0.8, and both desktop and Android
						// portrait give 0.5.
						screenOrientation.value == ScreenOrientation.LANDSCAPE -> 0.8f // Android landscape: 80% height
						else -> 0.5f // Android portrait: 50% height
					}

					// In onAccessChange, `it` is the chosen option, not the view state. Choosing
					// one requests the change, then closes both the dialog and the drawer.
					DialogWithController(changeAccessDialogController) {
						ChangeAccessView(
							Modifier.fillMaxWidth()
								.fillMaxHeight(changeAccessDialogHeightFraction)
								.padding(vertical = 8.dp),
							it.selected,
							it.options,
							onCancel = changeAccessDialogController::close,
							onAccessChange = {
								viewModel.changeAccess(it)
								changeAccessDialogController.close()
								closeDrawer(scope, drawerState)
							},
						)
					}
				}
			}
		}

		// SettingsNavScreen
		ScreenDialogWithController(
			settingsDialog,
			screen = SettingsNavScreen(),
			modifier = defaultModifier,
			dialogProperties = DialogProperties(
				usePlatformDefaultWidth = false
			)
		)
		// CreateOrm screen
		ScreenDialogWithController(
			createNewOrgDialogController,
			screen = DeviceSerialNumberScreen(isFromCreateOrm = true),
			modifier = defaultModifier,
			dialogProperties = DialogProperties(
				dismissOnClickOutside = false,
				usePlatformDefaultWidth = false
			)
		)

		// Either the OK button or dismissing the dialog clears the flag, which is the only way it
		// disappears.
		if (showChangeAccessNotAvailableDialog) {
			AlertDialog(
				onDismissRequest = {
					showChangeAccessNotAvailableDialog = false
				},
				confirmButton = {
					Button(onClick = { showChangeAccessNotAvailableDialog = false }) {
						Text(stringResource(Res.string.ok))
					}
				},
				title = {
					Text(stringResource(Res.string.change_access))
				},
				text = {
					Text(stringResource(Res.string.change_access_cannot_be_changed_due_to_access_limiters))
				},
			)
		}
		// Shown after the view model reports that the access option was changed, and cleared the
		// same way as the dialog above.
		if (showAccessOptionChangedDialog)
			AlertDialog(
				onDismissRequest = {
					showAccessOptionChangedDialog = false
				},
				confirmButton = {
					Button(onClick = { showAccessOptionChangedDialog = false }) {
						Text(stringResource(Res.string.ok))
					}
				},
				title = {
					Text(stringResource(Res.string.access_changed))
				},
				text = {
					Text(stringResource(Res.string.access_was_changed_by_admin))
				},
			)
		// Opened only from the drawer's DEVICES request, with AcceptAllDevices passed to the
		// locate screen.
		ScreenDialogWithController(
			devicesDialogController,
			LocateDeviceScreen(null, null, AcceptAllDevices),
			modifier = defaultModifier,
		)
		ScreenDialogWithController(
			aboutDialogController,
			screen = AboutScreen(),
			modifier = defaultModifier,
		)
		// Shows the same collected syncStatus that the drawer displays, and closes through its
		// controller.
		DialogWithController(syncStatusDetailsDialogController) {
			SyncStatusDetailsView(
				defaultModifier,
				syncStatus,
				syncStatusDetailsDialogController::close
			)
		}
		// Opened by the release notes effect when the stored flag says the notes were not yet
		// seen.
		ScreenDialogWithController(
			lastReleaseNotesController,
			ReleaseNotesScreen(isDialog = true),
			modifier = defaultModifier,
			dialogProperties = DialogProperties(
				usePlatformDefaultWidth = false
			)
		)

		// Matches the org dashboard sizing so both management dialogs get the wider 1000dp layout
		// off compact widths.
		val telemedicineControlModifier = when (windowClass.widthSizeClass) {
			WindowWidthSizeClass.Compact -> Modifier.fillMaxSize()
			else -> Modifier.fillMaxHeight(dialogHeightFraction).width(1000.dp)
		}
		ScreenDialogWithController(
			telemedicineControlDialogController,
			MyTelemedicineCentersListScreen(),
			modifier = telemedicineControlModifier,
			dialogProperties = DialogProperties(
				dismissOnClickOutside = false,
				usePlatformDefaultWidth = false
			)
		)

		// onDismiss carries on with the blocked action: it signs out if the logout path set
		// isClosingFromLogout, otherwise it closes the window. onConfirm cancels and stays put.
		if (isShowingCannotCloseDueAcquisitionOrAnalysisDialog) {
			BlockingWorkDialog(
				onDismiss = {
					if (isClosingFromLogout) {
						// User wants to sign out - proceed with logout
						viewModel.signOut()
						// Reset so a later window close is not mistaken for a logout.
						isClosingFromLogout = false
					} else {
						// User wants to close the window - close it immediately
						windowController.close()
					}
					isShowingCannotCloseDueAcquisitionOrAnalysisDialog = false
				},
				onConfirm = {
					// Just dismiss the dialog, staying in current state
					isShowingCannotCloseDueAcquisitionOrAnalysisDialog = false
					isClosingFromLogout = false
				},
			)
		}
		// The button is colored with the error color; confirming checks appCloseGuard before
		// signing out.
		if (isShowingLogoutConfirmationDialog) {
			ConfirmDialog(
				stringResource(Res.string.confirm_logout_message),
				onDecline = {
					isShowingLogoutConfirmationDialog = false
				},
				confirmButton = {
					Button(
						onClick = {
							// If there is blocking work, warn before signing out
							if (appCloseGuard.hasBlockingWork()) {
								// Both flags are set together so the blocking-work dialog's
								// onDismiss signs out instead of closing the window.
								isClosingFromLogout = true
								isShowingCannotCloseDueAcquisitionOrAnalysisDialog = true
							} else {
								viewModel.signOut()
							}
							isShowingLogoutConfirmationDialog = false
						},
						colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
					) {
						Text(stringResource(Res.string.sign_out))
					}
				},
			)
		}
	}
}
