/*
 * Renders the registration area as a Voyager screen whose navigator starts from the first screen
 * of the view model's current tab stack. Layout follows the window width. Compact width gets a
 * bottom bar and a floating create button. Medium width with master-detail enabled gets a
 * navigation rail that holds its own create button. Expanded width with master-detail shows the
 * stack's first and second screens side by side and puts any deeper screen in a dialog. Picking an
 * option from either create menu maps it to a tab, switches to that tab and supplies a new profile
 * screen with a random id.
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
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.navigator.currentOrThrow
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.not_selected_text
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
import vet.inpulse.app.shared.utils.InpulseNavigationBar
import vet.inpulse.app.shared.utils.InpulseNavigationRail
import vet.inpulse.app.shared.utils.ScreenScaffold
import vet.inpulse.app.shared.utils.SimpleMessageScreen
import vet.inpulse.core.models.model.RecordType
import vet.inpulse.core.models.repository.StringsRepository

/**
 * Holds no state of its own; tab and navigator state live in the injected view model, and layout
 * flags are derived on every composition.
 */
class RegistrationScreen : Screen {
    @Composable
    override fun Content() {
        val stringsRepository = koinInject<StringsRepository>()
        // The view model owns the selected tab and receives the navigator, so tab switches and
        // create actions made here reach the stack through it.
        val viewModel = koinInject<RegistrationViewModel>()

        // Voyager's currentOrThrow throws if no ancestor provides a window size class, so this
        // screen must sit inside that provider.
        val windowSizeClass = LocalWindowSizeClass.currentOrThrow
        val isUsingMasterDetail = canShowMasterDetail()

        // Medium or Expanded width with master-detail enabled uses the rail. For example, Medium
        // with master-detail gives a rail but a single pane, because the two-pane flag below also
        // requires Expanded.
        val shouldUseNavRail by remember(windowSizeClass, isUsingMasterDetail) {
            derivedStateOf {
                windowSizeClass.widthSizeClass != WindowWidthSizeClass.Compact &&
                        isUsingMasterDetail
            }
        }
        // The remember keys rebuild the derived state when the size class or the master-detail
        // flag changes, so neither flag keeps a stale value.
        val showMasterDetailPanes by remember(windowSizeClass, isUsingMasterDetail) {
            derivedStateOf {
                windowSizeClass.widthSizeClass == WindowWidthSizeClass.Expanded &&
                        isUsingMasterDetail
            }
        }

        // Collecting the tab flow recomposes this screen on every tab switch, which updates both
        // the bar and the rail selection.
        val showingTab by viewModel.showingTab.collectAsState()

        val notSelectedText = stringResource(Res.string.not_selected_text)
        // The remember has no key, so the placeholder is built once with the text read at first
        // composition.
        val notSelectedScreen = remember { SimpleMessageScreen(notSelectedText) }

        // The view model gets the navigator inside the content lambda, so it can push or replace
        // screens after Voyager creates it.
        Navigator(
            showingTab.screensStack.value.first()
        ) { navigator ->
            viewModel.setNavigator(navigator)

            // The first stack entry is the master pane. The second is the detail pane, or the
            // placeholder if the stack has one entry. A stack of [list] shows the placeholder;
            // [list, profile] shows the profile.
            val mainScreen by remember(navigator.items) { derivedStateOf { navigator.items.first() } }
            val secondaryScreen by remember(navigator.items) { derivedStateOf { navigator.items.getOrNull(1) ?: notSelectedScreen } }

            // The floating button shows only on a one-screen stack without the rail. With the
            // rail, the rail's own button replaces it, so the two never appear together.
            val shouldShowFab by remember(navigator.size, shouldUseNavRail) {
                derivedStateOf {
                    navigator.size == 1 && !shouldUseNavRail
                }
            }
            // Holds the scaffold width in dp for the dialog sizing below. It starts at 0.dp, which
            // falls in the narrowest bracket until the first measurement arrives.
            var totalWidth by remember { mutableStateOf(0.dp) }
            val density = LocalDensity.current

            // onSizeChanged reports pixels, so the width is converted through the current density
            // before it is stored.
            Scaffold(
                modifier = Modifier
                    .onSizeChanged { totalWidth = with(density) { it.width.toDp() } }
                    .testTag("registrationScreenScaffold"),
                bottomBar = {
                    AnimatedVisibility(
                        visible = !shouldUseNavRail,
                        enter = slideInVertically { height -> height / 2 },
                        exit = slideOutVertically { height -> height / 2 }
                    ) {
                        // Both the bar and the rail forward tab choices to the view model instead
                        // of touching the navigator directly.
                        InpulseNavigationBar(
                            tabs = RegistrationScreenTabs.entries,
                            selectedId = showingTab.id,
                            onTabSelected = { viewModel.switchTab(it) }
                        )
                    }
                },
                floatingActionButton = {
                    var isShowingCreateNewEntityDropdown by remember { mutableStateOf(false) }

                    AnimatedVisibility(
                        visible = shouldShowFab,
                        enter = scaleIn(),
                        exit = scaleOut(),
                    ) {
                        // The menu-open flag is remembered outside AnimatedVisibility, so it
                        // survives the button's scale-out and scale-in. Each click toggles it.
                        MainRegistrationFab(
                            modifier = Modifier,
                            menuExpanded = isShowingCreateNewEntityDropdown,
                            onClick = {
                                isShowingCreateNewEntityDropdown = !isShowingCreateNewEntityDropdown
                            }
                        ) {
                            // Choosing an option closes the menu before the new entity is handled,
                            // so the menu does not stay open over the new screen.
                            CreateNewEntityDropdown(
                                alignment = Alignment.End,
                                expanded = true,
                                onSelect = {
                                    isShowingCreateNewEntityDropdown = false
                                    handleNewEntityButton(viewModel, it)
                                }
                            )
                        }
                    }
                },
                containerColor = MaterialTheme.colorScheme.surface,
            ) { innerPadding ->
                Row(
                    modifier = Modifier
                        .padding(bottom = innerPadding.calculateBottomPadding())
                        .fillMaxSize(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // The rail slides in from the start edge only when shouldUseNavRail is true,
                    // the same case that hides the bottom bar.
                    AnimatedVisibility(shouldUseNavRail, enter = slideInHorizontally(), exit = slideOutHorizontally()) {
                        InpulseNavigationRail(
                            modifier = Modifier.fillMaxHeight(),
                            tabs = RegistrationScreenTabs.entries,
                            selectedId = showingTab.id,
                            onTabSelected = { viewModel.switchTab(it) }
                        ) {
                            // The rail keeps a separate menu flag, so opening the rail's menu does
                            // not affect the floating button's menu state.
                            var showingCreateNewEntityDropdown by remember { mutableStateOf(false) }

                            MainRegistrationFab(
                                modifier = Modifier,
                                menuExpanded = showingCreateNewEntityDropdown,
                                onClick = {
                                    showingCreateNewEntityDropdown = !showingCreateNewEntityDropdown
                                }
                            ) {
                                CreateNewEntityDropdown(
                                    alignment = Alignment.Start,
                                    onSelect = { option ->
                                        showingCreateNewEntityDropdown = false
                                        handleNewEntityButton(viewModel, option)
                                    }
                                )
                            }
                        }
                    }
                    // Animates between the two-pane and single-pane layouts when the width class
                    // crosses into or out of Expanded.
                    AnimatedContent(showMasterDetailPanes) { masterDetail ->
                        if (masterDetail) {
                            val numberOfViewsShown = 2 // Main screen and the Secondary one

                            Row(
                                modifier = Modifier
                                    .weight(1f)
                                    .fillMaxHeight(),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.Top
                            ) {
                                // Weights 1 and 2 split the row into thirds. In a 1200dp row, the
                                // master pane gets 400dp and the detail pane 800dp.
                                ScreenScaffold(
                                    modifier = Modifier
                                        .fillMaxHeight()
                                        .weight(1f),
                                ) {
                                    // Animates only when the first stack entry changes, for
                                    // example after a tab switch replaces the stack.
                                    AnimatedContent(mainScreen) { screen ->
                                        screen.Content()
                                    }
                                }
                                // The new detail screen enters from a full width offset to the
                                // left while the previous one fades out.
                                AnimatedContent(
                                    secondaryScreen,
                                    modifier = Modifier
                                        .fillMaxHeight()
                                        .weight(2f),
                                    transitionSpec = {
                                        slideInHorizontally(initialOffsetX = {
                                            -it
                                        }) togetherWith fadeOut()
                                    }
                                ) {
                                    it.Content()
                                }

                                // A stack deeper than two entries has no pane for its top screen,
                                // so that screen opens in a dialog. onDismissRequest does nothing,
                                // so the dialog stays until the stack drops back to two entries.
                                if (navigator.size > numberOfViewsShown) {
                                    Dialog(
                                        onDismissRequest = {},
                                        properties = DialogProperties(usePlatformDefaultWidth = false),
                                    ) {
                                        // The dialog gets a smaller share as the window widens. At
                                        // 1800dp it uses 0.6, about 1080dp; at 3000dp it uses 0.3,
                                        // about 900dp. animateFloatAsState smooths the change when
                                        // the window is resized across a bracket.
                                        val animateWidth by animateFloatAsState(if (totalWidth < 1500.dp) {
                                            0.8f
                                        } else if (totalWidth < 2200.dp) {
                                            0.6f
                                        } else if (totalWidth < 2800.dp) {
                                            0.4f
                                        } else {
                                            0.3f
                                        })

                                        ScreenScaffold(
                                            modifier = Modifier
                                                .clip(MaterialTheme.shapes.medium)
                                                .fillMaxWidth(animateWidth)
                                                .fillMaxHeight(0.8f)
                                        ) {
                                            // Renders the top of the stack, which is the entry
                                            // that has no pane here.
                                            navigator.lastItem.Content()
                                        }
                                    }
                                }
                            }
                        } else {
                            // In the single-pane layout this scaffold shows the top of the stack.
                            ScreenScaffold(
                                modifier = Modifier
                                    .weight(1f)
                                    .fillMaxHeight(),
                            ) {
                                // The single pane shows only the top of the stack, so going back
                                // means popping to reveal the entry below.
                                navigator.lastItem.Content()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a blank profile screen for the given tab, each with a fresh random Uuid and no
     * existing data or preset. The Record branch delegates to the tab's factory with the record
     * type. The !! throws a NullPointerException if that factory returns null.
     */
    private fun getSecondaryScreen(tab: RegistrationScreenTabs, recordType: RecordType?): Screen {
        return when (tab) {
            RegistrationScreenTabs.Record -> {
                RegistrationScreenTabs.Record.getProfileScreen(
                    recordType,
                    uid = Uuid.random(),
                    preset = null,
                )!!
            }
            RegistrationScreenTabs.Patient -> {
                PatientProfileScreen(Uuid.random(), patient = null, previousVer = null)
            }
            RegistrationScreenTabs.Owner -> {
                OwnerProfileScreen(Uuid.random())
            }
            RegistrationScreenTabs.Veterinarian -> {
                VeterinarianProfileScreen(Uuid.random(), null, null)
            }
            RegistrationScreenTabs.Establishment -> {
                EstablishmentProfileScreen(Uuid.random(), null, null)
            }
        }
    }

    /**
     * Converts a create-menu option into a tab switch. The three record options share one tab and
     * differ only in the RecordType given to the screen factory.
     */
    private fun handleNewEntityButton(
        viewModel: RegistrationViewModel,
        selectedOption: CreateNewEntityOption,
    ) {
        val tab = when (selectedOption) {
            CreateNewEntityOption.PATIENT -> RegistrationScreenTabs.Patient
            CreateNewEntityOption.OWNER -> RegistrationScreenTabs.Owner
            CreateNewEntityOption.VETERINARIAN -> RegistrationScreenTabs.Veterinarian
            CreateNewEntityOption.ESTABLISHMENT -> RegistrationScreenTabs.Establishment
            CreateNewEntityOption.ECG_RECORD,
            CreateNewEntityOption.ANESTHETIC_RECORD,
            CreateNewEntityOption.NIBP_RECORD -> RegistrationScreenTabs.Record
        }

        // switchTab receives a lambda that builds the screen, rather than a finished screen.
        viewModel.switchTab(tab) {
            // Only record options produce a type; NIBP_RECORD yields the Record tab with
            // RecordType.NIBP_RECORD. PATIENT yields null, which the Patient branch of
            // getSecondaryScreen does not use.
            val recordType = when (selectedOption) {
                CreateNewEntityOption.ECG_RECORD -> RecordType.ECG_RECORD
                CreateNewEntityOption.ANESTHETIC_RECORD -> RecordType.ANESTHETIC_RECORD
                CreateNewEntityOption.NIBP_RECORD -> RecordType.NIBP_RECORD
                else -> null
            }
            getSecondaryScreen(tab, recordType)
        }
    }
}
