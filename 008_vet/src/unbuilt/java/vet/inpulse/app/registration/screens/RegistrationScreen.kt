/*
 * Builds the registration screen. It reads the registration view model and the window size class,
 * and works out whether to show a navigation rail and master-detail panes. It sizes a dialog from
 * the platform, the orientation and a measured width. All of this goes to NavigatorContent inside
 * a Voyager Navigator that starts at the first screen of the current tab's stack. Creating a new
 * entity maps the chosen option to a tab and a record type. The view model then switches to that
 * tab, given a lambda that builds a new profile screen under a random Uuid.
 */
package vet.inpulse.app.registration.screens

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.navigator.currentOrThrow
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.not_selected_text
import kotlin.uuid.Uuid
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import vet.inpulse.app.canShowMasterDetail
import vet.inpulse.app.localWindowSizeClass
import vet.inpulse.app.registration.screens.establishments.EstablishmentProfileScreen
import vet.inpulse.app.registration.screens.owners.OwnerProfileScreen
import vet.inpulse.app.registration.screens.patients.PatientProfileScreen
import vet.inpulse.app.registration.screens.veterinarians.VeterinarianProfileScreen
import vet.inpulse.app.registration.viewModels.RegistrationViewModel
import vet.inpulse.app.registration.views.shared.CreateNewEntityOption
import vet.inpulse.app.shared.utils.rememberScreenOrientation
import vet.inpulse.app.shared.utils.ScreenOrientation
import vet.inpulse.app.shared.utils.SimpleMessageScreen
import vet.inpulse.app.shared.window.rememberDialogController
import vet.inpulse.core.models.model.RecordType
import vet.inpulse.core.models.repository.StringsRepository
import vet.inpulse.shared.models.KotlinPlatform
import vet.inpulse.shared.models.NativePlatform

class RegistrationScreen : Screen {
    @Composable
    override fun Content() {
        val stringsRepository = koinInject<StringsRepository>()
        val registrationViewModel = koinInject<RegistrationViewModel>()
        val widowSizeClass = localWindowSizeClass.currentOrThrow
        val canShowMasterDetailPane = canShowMasterDetail()
        // The rail needs a width class other than Compact, and canShowMasterDetail() must also
        // allow it. The remember keys cover both inputs, so the derived state is rebuilt when
        // either changes.
        val showNavigationRail =
            remember(widowSizeClass, canShowMasterDetailPane) {
                derivedStateOf {
                    widowSizeClass.widthSizeClass != WindowWidthSizeClass.Compact &&
                            canShowMasterDetailPane
                }
            }
        // This is stricter than the rail check because it needs the Expanded class. A Medium
        // window that allows master-detail gets the rail but not the panes.
        val showMasterDetailPanes =
            remember(widowSizeClass, canShowMasterDetailPane) {
                derivedStateOf {
                    widowSizeClass.widthSizeClass == WindowWidthSizeClass.Expanded &&
                            canShowMasterDetailPane
                }
            }

        val showingTab = registrationViewModel.showingTab.collectAsState()
        val notSelectedText = stringResource(Res.string.not_selected_text)
        // This remember has no key, so the message screen is built once. It keeps the text read on
        // the first composition.
        val notSelectedScreen = remember { SimpleMessageScreen(notSelectedText) }
        val thirdViewDialogController = rememberDialogController()

        val screenOrientation = rememberScreenOrientation()
        // This starts at 0.dp and is handed to NavigatorContent. Until a larger width is written
        // into it, the width bands below give 0.8.
        val totalWidth = remember { mutableStateOf(0.dp) }
        // Only Android in landscape uses the full height. Every other platform, and Android in
        // portrait, uses 70% of the available height.
        val dialogHeightFraction =
            if (NativePlatform.current == KotlinPlatform.Android &&
                screenOrientation.value == ScreenOrientation.LANDSCAPE
            ) {
                1.0f
            } else {
                0.7f
            }
        // Dialog width fraction shrinks as the available width grows
        val maxWidth =
            when {
                // The bands are checked top down, so the first match wins. For example, 1800.dp
                // fails the first check and passes the second, giving 0.6.
                totalWidth.value < 1500.dp -> 0.8f
                totalWidth.value < 2200.dp -> 0.6f
                totalWidth.value < 2800.dp -> 0.4f
                else -> 0.3f
            }
        // The fraction is animated, so when totalWidth crosses a band edge the dialog width eases
        // between values instead of jumping.
        val animateWidth = animateFloatAsState(targetValue = maxWidth)
        val dialogModifier =
            if (widowSizeClass.widthSizeClass == WindowWidthSizeClass.Compact) {
                Modifier.fillMaxSize()
            } else {
                Modifier
                    .fillMaxHeight(dialogHeightFraction)
                    .fillMaxWidth(animateWidth.value)
            }

        fun getSecondaryScreen(
            tab: RegistrationScreenTabs,
            recordType: RecordType?,
        ): Screen {
            // Only the Record tab reads recordType. The !! throws a NullPointerException if
            // getProfileScreen returns null. Each call draws a fresh Uuid, so every new entity
            // starts under its own id.
            val profileScreen =
                when (tab) {
                    RegistrationScreenTabs.Record ->
                        RegistrationScreenTabs.Record.getProfileScreen(recordType, Uuid.random(), null)!!
                    RegistrationScreenTabs.Patient -> PatientProfileScreen(Uuid.random(), null, null)
                    RegistrationScreenTabs.Owner -> OwnerProfileScreen(Uuid.random())
                    RegistrationScreenTabs.Veterinarian -> VeterinarianProfileScreen(Uuid.random(), null, null)
                    RegistrationScreenTabs.Establishment -> EstablishmentProfileScreen(Uuid.random(), null, null)
                }
            return profileScreen
        }

        fun handleNewEntityButton(
            registrationViewModel: RegistrationViewModel,
            selectedOption: CreateNewEntityOption,
        ) {
            val tab =
                when (selectedOption) {
                    // The three record options all map to the Record tab. The second when below
                    // keeps which record type was chosen.
                    CreateNewEntityOption.ECG_RECORD,
                    CreateNewEntityOption.ANESTHETIC_RECORD,
                    CreateNewEntityOption.NIBP_RECORD,
                    -> RegistrationScreenTabs.Record
                    CreateNewEntityOption.PATIENT -> RegistrationScreenTabs.Patient
                    CreateNewEntityOption.OWNER -> RegistrationScreenTabs.Owner
                    CreateNewEntityOption.VETERINARIAN -> RegistrationScreenTabs.Veterinarian
                    CreateNewEntityOption.ESTABLISHMENT -> RegistrationScreenTabs.Establishment
                }
            // The screen is built inside the lambda given to switchTab, so the view model decides
            // when getSecondaryScreen runs.
            registrationViewModel.switchTab(tab) {
                val type =
                    when (selectedOption) {
                        CreateNewEntityOption.ECG_RECORD -> RecordType.ECG_RECORD
                        CreateNewEntityOption.ANESTHETIC_RECORD -> RecordType.ANESTHETIC_RECORD
                        CreateNewEntityOption.NIBP_RECORD -> RecordType.NIBP_RECORD
                        else -> null
                    }
                getSecondaryScreen(tab, type)
            }
        }

        // first() throws NoSuchElementException if the current tab's screensStack is empty, so the
        // stack must hold at least one screen here.
        Navigator(
            screen = showingTab.value.screensStack.value.first(),
            content = {
                NavigatorContent(
                    registrationViewModel = registrationViewModel,
                    notSelectedScreen = notSelectedScreen,
                    showNavigationRail = showNavigationRail,
                    totalWidth = totalWidth,
                    showingTab = showingTab,
                    showMasterDetailPanes = showMasterDetailPanes,
                    thirdViewDialogController = thirdViewDialogController,
                    dialogModifier = dialogModifier,
                    onCreateNewEntity = { option -> handleNewEntityButton(registrationViewModel, option) },
                )
            },
        )
    }
}
