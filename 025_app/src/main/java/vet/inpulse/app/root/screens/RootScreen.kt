/*
 * Builds the app's root UI, an animated switch over the root view model's state. It shows a
 * launcher, sign-in, access choice, a no-access message, or the signed-in drawer shell hosting the
 * screens of the chosen access. The view model's flows are collected as Compose state, and its
 * one-off notifications go either to a snackbar host or to two alert-dialog flags. Most dialogs
 * are driven by remembered dialog controllers that drawer callbacks open: the org dashboard and
 * change-access dialogs live inside the signed-in branch, the rest sit beside the animated
 * content. Window close and sign-out both consult the close guard, which can divert them to a
 * blocking-work dialog.
 */
package vet.inpulse.app.root.screens

import androidx.compose.ui.unit.Density

import cafe.adriel.voyager.core.screen.Screen

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.access_changed
import zalnenex.app.generated.resources.access_was_changed_by_admin
import zalnenex.app.generated.resources.change_access
import zalnenex.app.generated.resources.change_access_cannot_be_changed_due_to_access_limiters
import zalnenex.app.generated.resources.check_your_internet_connection
import zalnenex.app.generated.resources.error_while_changing_database
import zalnenex.app.generated.resources.failed_to_sign_out
import zalnenex.app.generated.resources.invalid_notification_type

import kotlinx.atomicfu.atomic

import org.jetbrains.compose.resources.getString

import vet.inpulse.app.registration.screens.RegistrationScreen
import vet.inpulse.app.root.viewModels.RootNotification
import vet.inpulse.app.shared.auth.AccessOption
import vet.inpulse.app.shared.utils.NotificationType
import vet.inpulse.app.telemedicineCenter.screens.TelemedicineScreen
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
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
import cafe.adriel.voyager.navigator.currentOrThrow
import zalnenex.app.generated.resources.confirm_logout_message
import zalnenex.app.generated.resources.logout
import zalnenex.app.generated.resources.ok
import zalnenex.app.generated.resources.telemedicine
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
import vet.inpulse.app.root.views.ChangeAccessControl
import vet.inpulse.app.root.views.ChangeAccessView
import vet.inpulse.app.root.views.LocalChangeAccessControl
import vet.inpulse.app.root.views.NotificationCenterView
import vet.inpulse.app.root.views.RootDrawerScreenRequest
import vet.inpulse.app.root.views.RootDrawerView
import vet.inpulse.app.root.views.SyncStatusDetailsView
import vet.inpulse.app.settings.PersistentFlags
import vet.inpulse.app.settings.screens.SettingsNavScreen
import vet.inpulse.app.shared.auth.SignInScreen
import vet.inpulse.app.shared.auth.SignInState
import vet.inpulse.app.shared.utils.AppNotificationContent
import vet.inpulse.app.shared.utils.AppSnackbarSenderImpl
import vet.inpulse.app.shared.utils.AppSnackbarVisuals
import vet.inpulse.app.shared.utils.SnackbarNotificationCollector

import vet.inpulse.app.shared.utils.ScreenOrientation
import vet.inpulse.app.shared.utils.ScreenScaffold
import vet.inpulse.app.shared.utils.rememberScreenOrientation
import vet.inpulse.app.shared.views.ConfirmDialog
import vet.inpulse.app.shared.window.LocalWindowManager
import vet.inpulse.app.shared.window.rememberDialogController
import vet.inpulse.app.theme.LocalIsDarkTheme
import vet.inpulse.app.util.DialogWithController
import vet.inpulse.app.util.ScreenDialogWithController
import vet.inpulse.shared.models.KotlinPlatform
import vet.inpulse.shared.models.NativePlatform
import vet.inpulse.shared.utils.toUuid

/**
 * Holds the last composed density in an atomicfu reference, so a write from composition is seen
 * whole by readers on other threads; it starts at a scale of 1 until RootScreen's density effect
 * first runs.
 */
@Suppress("MagicNumber")
private val currentDensityRef = atomic(initial = Density(density = 1f))

/**
 * Property delegation sends every read and write straight to the atomic reference, so there is no
 * separate backing field to keep in sync.
 */
internal var currentDensity: Density by currentDensityRef

/**
 * Picks the screen shown first after an access is chosen and again on the drawer's HOME request: a
 * telemedicine center gets TelemedicineScreen, and any organization gets RegistrationScreen.
 */
internal fun getHomeScreen(
	selectedAccess: AccessOption,
): Screen = when (selectedAccess) {
	AccessOption.TelemedicineCenter -> TelemedicineScreen()
	is AccessOption.Organization -> RegistrationScreen()
}

/**
 * Dialog-type notifications get an empty text, because RootScreen shows them through its own
 * dialog flags and never puts them in a snackbar. The two access notifications map to the
 * invalid-notification-type text, which appears only if one of them arrives with a non-dialog
 * type.
 */
internal suspend fun RootNotification.getMessage(): String = if (type == NotificationType.DIALOG)
	""
else when (this) {
	RootNotification.FailedToSignOut -> getString(Res.string.failed_to_sign_out)
	RootNotification.FailedToChangeDatabase -> getString(Res.string.error_while_changing_database)
	RootNotification.AccessOptionChanged,
	RootNotification.ChangeAccessNotAvailable ->
		getString(Res.string.invalid_notification_type)

	RootNotification.VerifyConnection -> getString(Res.string.check_your_internet_connection)
}

/**
 * Root of the navigation tree, whose Content reads all its state from the injected RootViewModel
 * and renders one branch per view state.
 */
class RootScreen : Screen {
    @Composable
    override fun Content() {
        val viewModel: RootViewModel = koinInject()
        val appCloseGuard = koinInject<AppCloseGuard>()
        val persistentFlags = koinInject<PersistentFlags>()
        // Remembered, so the logger is looked up once per composition instead of on every
        // recomposition.
        val logger = remember { appLogModule.getLogger(this::class) }
        val scope = rememberCoroutineScope()

        // Both are remembered together: the sender's flow is collected into this host by the
        // snackbar effect below, and recreating either would break that link.
        val snackbarHostState = remember { SnackbarHostState() }
        val snackbarSender = remember { AppSnackbarSenderImpl() }
        val windowManager = LocalWindowManager.current
        // currentOrThrow fails fast when the window controller or size class was not provided
        // higher up, instead of running with a missing value.
        val windowController = LocalWindowController.currentOrThrow
        val windowClass = LocalWindowSizeClass.currentOrThrow
        val density = LocalDensity.current

        // Each flow becomes Compose state, so any emission recomposes only the readers of that
        // value.
        val viewState by viewModel.viewState.collectAsState()
        val syncStatus by viewModel.syncStatus.collectAsState()
        val lastSyncedAt by viewModel.lastSyncedAt.collectAsState()
        val hasPendingChanges by viewModel.hasPendingChanges.collectAsState()
        val notificationList by viewModel.notificationList.collectAsState()
        val unseenNotificationCount by viewModel.unseenNotificationCount.collectAsState()
        val unseenNotificationIds by viewModel.unseenNotificationIds.collectAsState()
        val notificationLocaleTag by viewModel.currentLocaleTag.collectAsState()

        // Starts as true so the release-notes dialog cannot open before the stored flag has been
        // read; it becomes false only when the stored version differs from the current one.
        val hasSeenLastReleaseNotes by produceState(true) {
            hasSeenLastReleaseNotes(persistentFlags)
        }
        // rememberSaveable keeps these dialog flags across saved-state restoration, so an open
        // alert reappears after recreation.
        var showChangeAccessNotAvailableDialog by rememberSaveable { mutableStateOf(false) }
        var showAccessOptionChangedDialog by rememberSaveable { mutableStateOf(false) }
        val orgDashboardDialogController = rememberDialogController()
        val lastReleaseNotesController = rememberDialogController()
        val settingsDialog = rememberDialogController()
        val createNewOrgDialogController = rememberDialogController()

        // The safe cast yields null for every state except a selected access, and null is not an
        // Organization, so sign-out, loading or switching to a telemedicine center all close the
        // org dashboard.
        LaunchedEffect(viewState) {
            if ((viewState as? RootViewState.Authenticated.AccessSelected)?.selected !is AccessOption.Organization) {
                orgDashboardDialogController.close()
            }
        }
        // Opens the notes once and stores the version at the same time. The produced state is not
        // read again, so the key stays false and the effect does not repeat in this composition,
        // while the next launch reads the matching version and skips the dialog.
        LaunchedEffect(hasSeenLastReleaseNotes) {
            if (!hasSeenLastReleaseNotes) {
                lastReleaseNotesController.open()
                persistentFlags.setHasSeenWhatsNewForVersion("26.4.4")
            }
        }
        // The density is kept for code outside composition that sizes new windows.
        LaunchedEffect(density) {
            currentDensity = density
        }
        // A constant key attaches the host once for the life of this screen.
        LaunchedEffect("snackbar") {
            snackbarSender.notifications.collect(SnackbarNotificationCollector(snackbarHostState))
        }
        // Keyed on the view model, so its notifications are collected for as long as this view
        // model instance is in use. A new instance restarts the collection.
        LaunchedEffect(viewModel) {
            viewModel.notifications.collect { notification ->
                when (notification.type) {
                    // The message is resolved inside this collecting coroutine because getMessage
                    // suspends to load a string resource.
                    NotificationType.SNACKBAR -> snackbarSender.send(
                        AppNotificationContent(
                            AppSnackbarVisuals(message = notification.getMessage(), level = notification.level)
                        )
                    )
                    // Each dialog flag follows its own notification.
                    NotificationType.DIALOG -> {
                        // Both flags are assigned on every dialog notification. For example,
                        // ChangeAccessNotAvailable sets the first to true and the second to false,
                        // which replaces an open access-changed alert; a dialog notification
                        // matching neither clears both.
                        showChangeAccessNotAvailableDialog = notification == RootNotification.ChangeAccessNotAvailable
                        showAccessOptionChangedDialog = notification == RootNotification.AccessOptionChanged
                    }
                }
            }
        }

        var isShowingLogoutConfirmationDialog by rememberSaveable {
            mutableStateOf(false)
        }
        // Set either by the window close handler or by a logout that meets blocking work, and read
        // by the BlockingWorkDialog near the end.
        var isShowingCannotCloseDueAcquisitionOrAnalysisDialog by rememberSaveable {
            mutableStateOf(false)
        }
        val devicesDialogController = rememberDialogController()
        val aboutDialogController = rememberDialogController()
        val changeAccessDialogController = rememberDialogController()
        val syncStatusDetailsDialogController = rememberDialogController()
        val telemedicineControlDialogController = rememberDialogController()
        val notificationCenterDialogController = rememberDialogController()

        // Records that the blocking-work dialog came from logout rather than a window close, so
        // "close anyway" signs out instead of closing the window; both dialog callbacks reset it.
        var isClosingFromLogout by rememberSaveable { mutableStateOf(false) }
        val screenOrientation = rememberScreenOrientation()

        // Android in landscape uses the full height, since 70% of a short landscape screen leaves
        // too little room; every other case uses 0.7.
        val dialogHeightFraction = if (
            NativePlatform.current == KotlinPlatform.Android &&
            screenOrientation.value == ScreenOrientation.LANDSCAPE
        ) 1f else 0.7f

        // Compact widths fill the whole window; wider windows get a 600 dp wide dialog at the
        // height fraction above.
        val defaultDialogModifier = when (windowClass.widthSizeClass) {
            WindowWidthSizeClass.Compact -> Modifier.fillMaxSize()
            else -> Modifier.fillMaxHeight(dialogHeightFraction).width(600.dp)
        }

        // The access content now composed below. Each access content holds a nested navigator
        // whose saved state and screen models are keyed by screen key, so two of them must never
        // be composed together.
        var composedAccessContent by remember { mutableStateOf<Any?>(null) }

        // During a transition AnimatedContent composes the outgoing and incoming targets together,
        // and this is why the access branch below checks targetState against viewState.
        AnimatedContent(viewState) { targetState ->
            when (val vs = targetState) {
                // The launcher, sign-in and access-choice states are plain screens with no drawer
                // or shell-level effects.
                RootViewState.Loading -> LauncherScreen().Content()

                RootViewState.Anonymous -> SignInScreen(SignInState.Authenticate).Content()

                is RootViewState.Authenticated.SelectAccess ->
                    SignInScreen(SignInState.SelectAccess(vs.options)).Content()

                is RootViewState.Authenticated.NoAccessOptions ->
                    ScreenScaffold(modifier = Modifier) { paddingValues ->
                        Column(Modifier.fillMaxSize().padding(paddingValues)) {
                            Text("No access")
                        }
                    }

                is RootViewState.Authenticated.AccessSelected -> {
                    // A fresh identity token for this composition of the branch, compared by
                    // reference so that two panes holding equal view states still count as
                    // different.
                    val accessContent = remember { Any() }
                    // A leaving access state shows nothing, and the new one waits until the old
                    // content has left the composition, so the new screens do not reuse the old
                    // ones' state and screen models.
                    if (vs != viewState || composedAccessContent.let { it != null && it !== accessContent }) {
                        // Example: when switching from org A to org B, the outgoing pane fails the
                        // vs check and returns at once, and its DisposableEffect leaves
                        // composition and clears the token. The incoming pane returns while A's
                        // token is still set, then recomposes when the token becomes null and
                        // registers its own.
                        return@AnimatedContent
                    }
                    // Registers this pane as the composed access content and clears the
                    // registration when the pane leaves, which lets a waiting pane compose.
                    DisposableEffect(accessContent) {
                        composedAccessContent = accessContent
                        onDispose { composedAccessContent = null }
                    }
                    val telemedicineCenterText = stringResource(Res.string.telemedicine)
                    // Organizations show their own name; a telemedicine center shows the localized
                    // telemedicine label. The remember key recomputes this when the selected
                    // access changes.
                    val accessName by remember(vs.selected) {
                        derivedStateOf {
                            (vs.selected as? AccessOption.Organization)?.name ?: telemedicineCenterText
                        }
                    }
                    val isTelemedicineCenter by remember(vs.selected) {
                        derivedStateOf { vs.selected is AccessOption.TelemedicineCenter }
                    }
                    val drawerState = rememberDrawerState(DrawerValue.Closed)
                    // Keyed on the selected access, so changing access discards the current screen
                    // and starts again from that access's home screen.
                    var showingScreen by remember(vs.selected) {
                        mutableStateOf(
                            getHomeScreen(vs.selected)
                        )
                    }

                    // Drawer callbacks are not suspend functions, so closing the drawer is
                    // launched in the screen's remembered scope.
                    fun closeDrawer() {
                        scope.launch { drawerState.close() }
                    }

                    fun showScreenAndCloseDrawer(screen: Screen) {
                        // Asking for the screen already shown does nothing, keeping its state and
                        // leaving the drawer open; any other key replaces the screen and closes
                        // the drawer.
                        if (showingScreen.key == screen.key) return
                        showingScreen = screen
                        closeDrawer()
                    }

                    // These constant-key effects run once each time this branch enters composition
                    // and are cancelled when it leaves, so the observers below live only while an
                    // access is selected.
                    LaunchedEffect("maximize") {
                        windowController.maximize()
                    }
                    LaunchedEffect("acquisitionsWindowLauncher") {
                        observeNewAcquisitions(viewModel, windowManager, logger)
                    }
                    LaunchedEffect("analysesWindowLauncher") {
                        observeAnalysisWindowEvents(viewModel, logger, windowManager)
                    }
                    // Refuses to close the window while work is blocking and shows the blocking-work dialog instead.
                    windowController.closeHandler = {
                        isShowingCannotCloseDueAcquisitionOrAnalysisDialog = appCloseGuard.hasBlockingWork()
                        !isShowingCannotCloseDueAcquisitionOrAnalysisDialog
                    }
                    // Drawer shell around the current screen: sync, notification and account
                    // callbacks go straight to the view model, and dialog requests open the
                    // matching controllers.
                    RootDrawerView(
                        personName = vs.personName,
                        email = vs.email,
                        accessName = accessName,
                        isOrg = !isTelemedicineCenter,
                        pictureUrl = vs.avatarUrl,
                        darkMode = LocalIsDarkTheme.current,
                        isTelemedicineCenter = isTelemedicineCenter,
                        syncStatus = syncStatus,
                        lastSyncedAt = lastSyncedAt,
                        hasPendingChanges = hasPendingChanges,
                        drawerState = drawerState,
                        snackbarHostState = snackbarHostState,
                        showChangeAccessButton = vs.canChangeAccess,
                        unseenNotificationCount = unseenNotificationCount,
                        unseenNotificationIds = unseenNotificationIds,
                        notifications = notificationList,
                        notificationLocaleTag = notificationLocaleTag,
                        onMarkNotificationAsRead = viewModel::markNotificationAsRead,
                        onMarkAllNotificationsAsRead = viewModel::markAllNotificationsAsRead,
                        onOpenNotificationCenter = notificationCenterDialogController::open,
                        onChangeAccessRequested = changeAccessDialogController::open,
                        onSignOutRequest = { isShowingLogoutConfirmationDialog = true },
                        onStartSyncRequest = viewModel::startSync,
                        onOpenSyncStatusDetailsRequest = syncStatusDetailsDialogController::open,
                        onForceSyncRequest = viewModel::forceSync,
                        onCancelSyncRequest = viewModel::cancelSync,
                        onOpenOrgManagerRequest = orgDashboardDialogController::open,
                        onTelemedicineControlRequest = telemedicineControlDialogController::open,
                        onScreenRequest = { request ->
                            when (request) {
                                // HOME builds a fresh home screen; if the home screen is already
                                // showing, the key check makes it a no-op, but the analytics event
                                // is still sent.
                                RootDrawerScreenRequest.HOME -> {
                                    showScreenAndCloseDrawer(getHomeScreen(vs.selected))
                                    Analytics.instance().screen("Home")
                                }
                                // CHAT only records the analytics event; it opens no screen or
                                // dialog.
                                RootDrawerScreenRequest.CHAT -> {
                                    Analytics.instance().screen("Chat")
                                }
                                RootDrawerScreenRequest.DEVICES -> {
                                    devicesDialogController.open()
                                    Analytics.instance().screen("Devices")
                                }
                                // SETTINGS and CREATE_ORG open their dialogs without sending an
                                // analytics event.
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
                        },
                    ) {
                        // Exposes the access permission and the shell's change-access dialog to
                        // nested screens, so they open the same dialog as the drawer does.
                        CompositionLocalProvider(
                            LocalChangeAccessControl provides ChangeAccessControl(
                                canChangeAccess = vs.canChangeAccess,
                                openChangeAccess = changeAccessDialogController::open,
                            ),
                        ) {
                            showingScreen.Content()
                        }
                    }
                    // The org dashboard gets a 1000 dp width on non-compact windows, wider than
                    // the default dialog; it exists only while an organization is selected.
                    val orgDashboardModifier = when (windowClass.widthSizeClass) {
                        WindowWidthSizeClass.Compact -> Modifier.fillMaxSize()
                        else -> Modifier.fillMaxHeight(dialogHeightFraction).width(1000.dp)
                    }
                    (vs.selected as? AccessOption.Organization)?.let { selected ->
                        ScreenDialogWithController(
                            controller = orgDashboardDialogController,
                            screen = OrgDashboardControlScreen(
                                organizationId = selected.id.toUuid(),
                                organizationName = selected.name
                            ),
                            modifier = orgDashboardModifier,
                            dialogProperties = DialogProperties(
                                dismissOnClickOutside = false,
                                usePlatformDefaultWidth = false,
                            ),
                        )
                    }
                    // The change-access dialog is shorter than other dialogs, at half the height,
                    // rising to 0.8 on Android in landscape.
                    val changeAccessDialogHeightFraction = if (
                        NativePlatform.current == KotlinPlatform.Android &&
                        screenOrientation.value == ScreenOrientation.LANDSCAPE
                    ) 0.8f else 0.5f
                    DialogWithController(
                        controller = changeAccessDialogController,
                    ) {
                        // Picking an access asks the view model to change it and closes both the
                        // dialog and the drawer; the view state that follows swaps the access
                        // content through the guard above.
                        ChangeAccessView(
                            modifier = Modifier
                                .fillMaxWidth()
                                .fillMaxHeight(fraction = changeAccessDialogHeightFraction)
                                .padding(vertical = 8.dp),
                            selectedAccessOption = vs.selected,
                            accessOptions = vs.options,
                            onCancelRequest = changeAccessDialogController::close,
                            onSelectAccessRequest = {
                                viewModel.changeAccess(it)
                                changeAccessDialogController.close()
                                closeDrawer()
                            }
                        )
                    }
                }
            }
        }
        // The dialogs from here on sit outside the animated content, so a view-state transition
        // does not recreate them; they stay closed until a drawer request or an effect opens them.
        ScreenDialogWithController(
            controller = settingsDialog,
            screen = SettingsNavScreen(),
            modifier = defaultDialogModifier,
            dialogProperties = DialogProperties(usePlatformDefaultWidth = false),
        )
        // Opened by the drawer's CREATE_ORG request. Clicking outside does not dismiss it, so the
        // flow can only be left from inside.
        ScreenDialogWithController(
            controller = createNewOrgDialogController,
            screen = DeviceSerialNumberScreen(openAsDialog = true),
            modifier = defaultDialogModifier,
            dialogProperties = DialogProperties(
                dismissOnClickOutside = false,
                usePlatformDefaultWidth = false,
            ),
        )
        // Shown when a ChangeAccessNotAvailable dialog notification arrives; dismissing or
        // pressing OK only clears the flag.
        if (showChangeAccessNotAvailableDialog) {
            AlertDialog(
                onDismissRequest = { showChangeAccessNotAvailableDialog = false },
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
        // Shown when an AccessOptionChanged dialog notification arrives; it closes the same way as
        // the alert above.
        if (showAccessOptionChangedDialog) {
            AlertDialog(
                onDismissRequest = { showAccessOptionChangedDialog = false },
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
        }
        // Device locator opened from the drawer's DEVICES request, with the AcceptAllDevices
        // argument as given.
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
        // The sync details view takes the default dialog size and the same sync status the drawer
        // shows.
        DialogWithController(
            controller = syncStatusDetailsDialogController
        ) {
            SyncStatusDetailsView(
                modifier = defaultDialogModifier,
                syncProgress = syncStatus,
                onBackRequest = syncStatusDetailsDialogController::close,
            )
        }
        // Mirrors the drawer's notification data, so marking items read here and in the drawer
        // updates the same view model state.
        DialogWithController(
            controller = notificationCenterDialogController,
            dialogProperties = DialogProperties(usePlatformDefaultWidth = false)
        ) {
            NotificationCenterView(
                notifications = notificationList,
                currentLocaleTag = notificationLocaleTag,
                unseenIds = unseenNotificationIds,
                unseenCount = unseenNotificationCount,
                onMarkAsRead = viewModel::markNotificationAsRead,
                onMarkAllSeen = viewModel::markAllNotificationsAsRead,
                onDismiss = notificationCenterDialogController::close,
                onClear = viewModel::clearNotifications,
                modifier = defaultDialogModifier,
            )
        }
        // Opened only by the release-notes effect when the stored version differs.
        ScreenDialogWithController(
            controller = lastReleaseNotesController,
            screen = ReleaseNotesScreen(true),
            modifier = defaultDialogModifier,
            dialogProperties = DialogProperties(usePlatformDefaultWidth = false),
        )
        // Same sizing as the org dashboard, but this one is hosted outside the animated content.
        val telemedicineControlModifier = when (windowClass.widthSizeClass) {
            WindowWidthSizeClass.Compact -> Modifier.fillMaxSize()
            else -> Modifier.fillMaxHeight(dialogHeightFraction).width(1000.dp)
        }
        ScreenDialogWithController(
            controller = telemedicineControlDialogController,
            screen = MyTelemedicineCentersListScreen(),
            modifier = telemedicineControlModifier,
            dialogProperties = DialogProperties(
                dismissOnClickOutside = false,
                usePlatformDefaultWidth = false,
            ),
        )

        // Shown when a window close or a logout meets blocking work. "Close anyway" signs out when
        // logout started it and otherwise closes the window, while dismissing cancels either path.
        if (isShowingCannotCloseDueAcquisitionOrAnalysisDialog) {
            BlockingWorkDialog(
                onCloseAnyway = {
                    if (isClosingFromLogout) {
                        viewModel.signOut()
                        isClosingFromLogout = false
                    } else {
                        windowController.close()
                    }
                    isShowingCannotCloseDueAcquisitionOrAnalysisDialog = false
                },
                onDismiss = {
                    isShowingCannotCloseDueAcquisitionOrAnalysisDialog = false
                    isClosingFromLogout = false
                },
            )
        }
        // Confirming checks the close guard first: with blocking work it defers to the
        // blocking-work dialog and marks the logout path, otherwise it signs out at once; in both
        // cases this confirmation closes.
        if (isShowingLogoutConfirmationDialog) {
            val message = stringResource(Res.string.confirm_logout_message)
            ConfirmDialog(
                title = message,
                onDismissRequest = { isShowingLogoutConfirmationDialog = false },

                confirmButton = {
                    Button(
                        onClick = {
                            if (appCloseGuard.hasBlockingWork()) {
                                isClosingFromLogout = true
                                isShowingCannotCloseDueAcquisitionOrAnalysisDialog = true
                            } else {
                                viewModel.signOut()
                            }
                            isShowingLogoutConfirmationDialog = false
                        },
                        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                    ) {
                        Text(stringResource(Res.string.logout))
                    }
                },
            )
        }
    }
}
