/*
 * Shows the registration area as a Voyager navigator whose root is the first screen of the view
 * model's current tab. The layout depends on window width: narrow windows get a bottom bar and a
 * floating button, wider ones a navigation rail, and expanded ones show the first two stack
 * entries side by side, with any deeper screen in a dialog. The scaffold's measured width is kept
 * in shared state, and it sets how wide that dialog is. Choosing an option from either create-new
 * dropdown goes through handleNewEntityButton, which maps it to a tab and a blank profile screen
 * and passes both to the view model's switchTab.
 */
package vet.inpulse.app.registration.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SwitchAccessShortcut
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.CurrentScreen
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.navigator.currentOrThrow
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.change_access
import zalnenex.app.generated.resources.not_selected_text
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import vet.inpulse.app.canShowMasterDetail
import vet.inpulse.app.LocalWindowSizeClass
import vet.inpulse.app.registration.screens.establishments.EstablishmentProfileScreen
import vet.inpulse.app.registration.screens.owners.OwnerProfileScreen
import vet.inpulse.app.registration.screens.patients.PatientProfileScreen
import vet.inpulse.app.registration.screens.veterinarians.VeterinarianProfileScreen
import vet.inpulse.app.registration.viewModels.RegistrationViewModel
import vet.inpulse.app.registration.views.shared.CreateNewEntityDropdown
import vet.inpulse.app.registration.views.shared.CreateNewEntityOption
import vet.inpulse.app.registration.views.shared.MainRegistrationFab
import vet.inpulse.app.root.views.LocalChangeAccessControl
import vet.inpulse.app.shared.utils.InpulseNavigationBar
import vet.inpulse.app.shared.utils.InpulseNavigationRail
import vet.inpulse.app.shared.utils.ScreenOrientation
import vet.inpulse.app.shared.utils.ScreenScaffold
import vet.inpulse.app.shared.utils.SimpleMessageScreen
import vet.inpulse.app.shared.utils.rememberScreenOrientation
import vet.inpulse.app.shared.window.rememberDialogController
import vet.inpulse.app.util.ScreenDialogWithControllerWithoutNavigator
import vet.inpulse.core.models.model.RecordType
import vet.inpulse.core.models.repository.StringsRepository
import vet.inpulse.shared.models.KotlinPlatform
import vet.inpulse.shared.models.NativePlatform

/**
 * Holds no fields of its own; everything it shows comes from the injected view model, the window
 * size class and the current tab's screen stack.
 */
class RegistrationScreen : Screen {
    /**
     * Two flags pick the layout. With neither flag set, it shows a bottom bar and a floating
     * button. With only the rail flag, it shows one pane through CurrentScreen. With both flags,
     * it shows two panes plus a dialog. The panes flag implies the rail flag, because Expanded is
     * never Compact.
     */
    @Composable
    override fun Content() {
        val stringsRepository = koinInject<StringsRepository>()
        val viewModel = koinInject<RegistrationViewModel>()
        // currentOrThrow fails if no enclosing composition has provided a window size class.
        val windowSizeClass = LocalWindowSizeClass.currentOrThrow
        val canShowMasterDetailPane = canShowMasterDetail()
        // For example, a Medium width with master-detail allowed shows the rail but not the panes,
        // since the panes need Expanded.
        val showNavigationRail by remember(
            windowSizeClass,
            canShowMasterDetailPane
        ) { derivedStateOf { windowSizeClass.widthSizeClass != WindowWidthSizeClass.Compact && canShowMasterDetailPane } }
        val showMasterDetailPanes by remember(windowSizeClass, canShowMasterDetailPane) {
            derivedStateOf {
                windowSizeClass.widthSizeClass == WindowWidthSizeClass.Expanded && canShowMasterDetailPane
            }
        }
        // Collected as state, so a tab switch in the view model recomposes the screen and the bar
        // or rail highlights the new showingTab.id.
        val showingTab by viewModel.showingTab.collectAsState()
        val notSelectedText = stringResource(Res.string.not_selected_text)
        // Remembered without keys, so it keeps the text read on the first composition.
        val notSelectedScreen = remember { SimpleMessageScreen(notSelectedText) }
        // Shared by the LaunchedEffect that opens and closes it and by the dialog that shows the
        // stack's last screen.
        val thirdViewDialogController = rememberDialogController()
        val screenOrientation = rememberScreenOrientation()
        // Written by onSizeChanged on the scaffold. It starts at 0.dp, so until the first
        // measurement the width falls into the else branch and gets the 0.8 fraction.
        var totalWidth by remember { mutableStateOf(0.dp) }
        val density = LocalDensity.current

        // Only Android in landscape gives the dialog full height; everywhere else it takes 70% of
        // the height.
        val dialogHeightFraction = if (NativePlatform.current == KotlinPlatform.Android &&
            screenOrientation.value == ScreenOrientation.LANDSCAPE
        ) {
            1f
        } else {
            0.7f
        }

        // The wider the scaffold, the smaller the share of it the dialog takes
        val widthFraction = when {
            // The thresholds are checked from largest to smallest, so the first match wins. For
            // example, a 1600dp scaffold fails 2800 and 2200 but meets 1500, which gives 0.6f, a
            // dialog about 960dp wide.
            totalWidth >= 2800.dp -> {
                0.3f
            }

            totalWidth >= 2200.dp -> {
                0.4f
            }

            totalWidth >= 1500.dp -> {
                0.6f
            }

            else -> {
                0.8f
            }
        }

        // Animates between fractions when the width crosses a threshold, so resizing the window
        // eases the dialog width instead of jumping it.
        val animateWidth by animateFloatAsState(widthFraction)

        // On Compact widths the dialog fills the whole screen and both fractions are ignored.
        val defaultDialogModifier = when (windowSizeClass.widthSizeClass) {
            WindowWidthSizeClass.Compact -> Modifier.fillMaxSize()
            else -> Modifier
                .fillMaxHeight(dialogHeightFraction)
                .fillMaxWidth(animateWidth)
        }

        // The root is the first screen of the current tab's stack. first() throws if that stack is
        // empty, so every tab must hold at least one screen.
        Navigator(showingTab.screensStack.value.first()) { navigator ->

            viewModel.setNavigator(navigator)
            // Keyed on navigator.items, so the derived state is rebuilt whenever a push or pop
            // produces a new list. The stack root feeds the master pane.
            val mainScreen by remember(navigator.items) {
                derivedStateOf {
                    navigator.items.first()
                }
            }
            // The second stack entry goes in the detail pane. With only the root on the stack, the
            // placeholder message screen is shown instead.
            val secondaryScreen by remember(navigator.items) {
                derivedStateOf {
                    navigator.items.getOrNull(1) ?: notSelectedScreen
                }
            }

            // For example, with only the root on the stack and no rail, the button shows; opening
            // a profile makes the size 2 and hides it. In rail layouts the button never shows,
            // because the rail header carries the same button.
            val shouldShowFab by remember(navigator.size, showNavigationRail) {
                derivedStateOf {
                    navigator.size == 1 && !showNavigationRail
                }
            }

            Scaffold(
                modifier = Modifier
                    .onSizeChanged {
                        // onSizeChanged reports pixels; converting through the density keeps the
                        // width thresholds above in dp.
                        totalWidth = with(density) { it.width.toDp() }
                    }
                    .testTag("registrationScreenScaffold"),
                bottomBar = {
                    AnimatedVisibility(
                        visible = !showNavigationRail,
                        enter = slideInVertically {
                            // The initial offset is half the bar's own height, so the bar slides
                            // in from half a bar below its place rather than from fully offscreen.
                            it / 2
                        },
                        exit = slideOutVertically {
                            it / 2
                        }
                    ) {
                        // The bar and the rail both send tab taps to switchTab and mark
                        // showingTab.id as selected.
                        InpulseNavigationBar(
                            RegistrationScreenTabs.entries,
                            showingTab.id
                        ) {
                            viewModel.switchTab(it)
                        }
                    }
                },
                floatingActionButton = {
                    var isShowingCreateNewEntityDropdown by remember { mutableStateOf(false) }
                    AnimatedVisibility(
                        visible = shouldShowFab,
                        enter = scaleIn(),
                        exit = scaleOut()
                    ) {
                        // A tap toggles the dropdown. Choosing an option closes the dropdown first
                        // and then passes the option to handleNewEntityButton.
                        MainRegistrationFab(
                            modifier = Modifier,
                            expanded = isShowingCreateNewEntityDropdown,
                            onClick = {
                                isShowingCreateNewEntityDropdown =
                                    !isShowingCreateNewEntityDropdown
                            }) {
                            // Aligned to the end and reversed here; the rail's copy below aligns
                            // to the start and does not pass reverse.
                            CreateNewEntityDropdown(
                                horizontalAlignment = Alignment.End,
                                reverse = true
                            ) {
                                isShowingCreateNewEntityDropdown = false
                                handleNewEntityButton(viewModel, it)
                            }
                        }
                    }
                },
                containerColor = MaterialTheme.colorScheme.surface,
                contentWindowInsets = WindowInsets()
            ) { paddings ->
                Row(
                    modifier = Modifier
                        .padding(bottom = paddings.calculateBottomPadding())
                        .fillMaxSize()
                ) {
                    AnimatedVisibility(
                        visible = showNavigationRail,
                        enter = slideInHorizontally(),
                        exit = slideOutHorizontally()
                    ) {
                        // The change-access item appears only when a controller is provided and
                        // its canChangeAccess is true.
                        val changeAccess = LocalChangeAccessControl.current
                        InpulseNavigationRail(
                            modifier = Modifier.fillMaxHeight(),
                            Modifier,
                            RegistrationScreenTabs.entries,
                            showingTab.id,
                            bottomContent = if (changeAccess != null && changeAccess.canChangeAccess) {
                                {
                                    val text = stringResource(Res.string.change_access)
                                    NavigationRailItem(
                                        selected = false,
                                        onClick = changeAccess.openChangeAccess,
                                        icon = {
                                            Icon(
                                                imageVector = Icons.Default.SwitchAccessShortcut,
                                                contentDescription = text
                                            )
                                        },
                                        label = {
                                            Text(
                                                text = text,
                                                textAlign = TextAlign.Center
                                            )
                                        }
                                    )
                                }
                            } else {
                                // A null value leaves the rail with no bottom content.
                                null
                            },
                            onSelectedTab = {
                                viewModel.switchTab(it)
                            },
                            extraHeader = {
                                var showingCreateNewEntityDropdown by remember { mutableStateOf(false) }

                                MainRegistrationFab(
                                    modifier = Modifier,
                                    expanded = showingCreateNewEntityDropdown,
                                    onClick = {
                                        showingCreateNewEntityDropdown =
                                            !showingCreateNewEntityDropdown
                                    }
                                ) {
                                    CreateNewEntityDropdown(
                                        horizontalAlignment = Alignment.Start
                                    ) {
                                        showingCreateNewEntityDropdown = false
                                        handleNewEntityButton(viewModel, it)
                                    }
                                }

                            }
                        )
                    }
                    // The switch between the two-pane and single-pane layouts is animated as one
                    // content change keyed on showMasterDetailPanes.
                    AnimatedContent(
                        targetState = showMasterDetailPanes,
                    ) { isShowingAllPanes ->
                        if (isShowingAllPanes) {
                            // The master pane has weight 1 and the detail pane weight 2, so they
                            // split the row one third to two thirds.
                            Row(
                                modifier = Modifier
                                    .weight(1f)
                                    .fillMaxHeight(),
                            ) {
                                ScreenScaffold(
                                    Modifier
                                        .fillMaxHeight()
                                        .weight(1f)
                                ) {
                                    // Keyed on mainScreen, so the master content animates whenever
                                    // the stack's first screen changes.
                                    AnimatedContent(
                                        targetState = mainScreen,
                                    ) {
                                        it.Content()
                                    }
                                }
                                // A new detail screen slides in from the left edge of its pane
                                // while the previous one fades out.
                                AnimatedContent(
                                    targetState = secondaryScreen,
                                    modifier = Modifier
                                        .fillMaxHeight()
                                        .weight(2f),
                                    transitionSpec = { slideInHorizontally { -it } togetherWith fadeOut() }
                                ) {
                                    ScreenScaffold(Modifier.fillMaxHeight()) { _ ->
                                        it.Content()
                                    }
                                }
                                // Screens beyond the two side-by-side panes are shown in a dialog
                                val maxViews = 2
                                // Runs again on every stack size change. For example, root plus
                                // profile (size 2) keeps the dialog closed, pushing a third screen
                                // (size 3) opens it, and popping back to 2 closes it.
                                LaunchedEffect(navigator.size) {
                                    if (navigator.size > maxViews) {
                                        thirdViewDialogController.open()
                                    } else {
                                        thirdViewDialogController.close()
                                    }
                                }


                                // Shows the top of the stack using defaultDialogModifier. The
                                // platform default width is turned off so the fractional width can
                                // apply. The trailing lambda pops that screen; once the size drops
                                // back to two, the effect above closes the controller.
                                ScreenDialogWithControllerWithoutNavigator(
                                    thirdViewDialogController,
                                    navigator.lastItem,
                                    modifier = defaultDialogModifier,
                                    dialogProperties = DialogProperties(
                                        usePlatformDefaultWidth = false
                                    ),

                                ) {
                                    navigator.pop()
                                }
                            }
                        } else {
                            // With a single pane only the top screen is shown, so deeper screens
                            // replace the view instead of opening a dialog.
                            ScreenScaffold(
                                Modifier
                                    .weight(1f)
                                    .fillMaxHeight(),
                            ) {
                                CurrentScreen()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a blank profile screen for the chosen tab, each with a new random UUID. Only the
     * Record tab uses recordType; the other tabs ignore it.
     */
    @OptIn(ExperimentalUuidApi::class)
    private fun getSecondaryScreen(
        tab: RegistrationScreenTabs,
        recordType: RecordType?
    ): Screen = when (tab) {
        // The record screen comes from the tab's getProfileScreen, and !! throws if that returns
        // null for the given record type.
        RegistrationScreenTabs.Record -> RegistrationScreenTabs.Record.getProfileScreen(recordType, Uuid.random(), null)!!
        RegistrationScreenTabs.Patient -> PatientProfileScreen(Uuid.random(), null, null)
        RegistrationScreenTabs.Owner -> OwnerProfileScreen(Uuid.random())
        RegistrationScreenTabs.Veterinarian -> VeterinarianProfileScreen(Uuid.random(), null, null)
        RegistrationScreenTabs.Establishment -> EstablishmentProfileScreen(Uuid.random(), null, null)
    }


    /**
     * Maps a dropdown option to its tab, then asks the view model to switch to that tab with a
     * builder for the new screen. The three record options share the Record tab and differ only in
     * the RecordType they pass on.
     */
    private fun handleNewEntityButton(
        viewModel: RegistrationViewModel,
        selectedOption: CreateNewEntityOption
    ) {
        val tab = when (selectedOption) {
            CreateNewEntityOption.ECG_RECORD,
            CreateNewEntityOption.ANESTHETIC_RECORD,
            CreateNewEntityOption.NIBP_RECORD -> RegistrationScreenTabs.Record

            CreateNewEntityOption.PATIENT -> RegistrationScreenTabs.Patient
            CreateNewEntityOption.OWNER -> RegistrationScreenTabs.Owner
            CreateNewEntityOption.VETERINARIAN -> RegistrationScreenTabs.Veterinarian
            CreateNewEntityOption.ESTABLISHMENT -> RegistrationScreenTabs.Establishment
        }

        // The screen is built inside a lambda, so getSecondaryScreen runs only when switchTab
        // calls it.
        viewModel.switchTab(tab) {
            getSecondaryScreen(
                tab,
                when (selectedOption) {
                    // For example, NIBP_RECORD maps to the Record tab with RecordType.NIBP_RECORD,
                    // while PATIENT maps to the Patient tab with null, which getSecondaryScreen
                    // ignores.
                    CreateNewEntityOption.ECG_RECORD -> RecordType.ECG_RECORD
                    CreateNewEntityOption.ANESTHETIC_RECORD -> RecordType.ANESTHETIC_RECORD
                    CreateNewEntityOption.NIBP_RECORD -> RecordType.NIBP_RECORD
                    else -> null
                }
            )
        }
    }

}
