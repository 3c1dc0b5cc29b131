package vet.inpulse.app.telemedicineCenter.screens

import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.navigator.currentOrThrow
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.not_selected_text
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.canShowMasterDetail
import vet.inpulse.app.localWindowSizeClass
import vet.inpulse.app.registration.viewModels.TelemedicineViewModel
import vet.inpulse.app.shared.utils.SimpleMessageScreen

class TelemedicineScreen : Screen {
    @Composable
    override fun Content() {
        // Built once per screen by Voyager and kept across recomposition, so the collected tab and
        // unread state survive while this screen stays on the stack.
        val screenManager = rememberScreenModel { TelemedicineViewModel() }
        val windowClass = localWindowSizeClass.currentOrThrow
        val masterDetailScenario = canShowMasterDetail()

        // The rail needs a non-Compact width (Medium or Expanded), while the split panes below
        // need Expanded. A Medium window therefore shows the rail with a single pane.
        val showNavigationRail = remember(windowClass, masterDetailScenario) {
            derivedStateOf {
                windowClass.widthSizeClass != WindowWidthSizeClass.Compact && masterDetailScenario
            }
        }
        val showMasterDetailPanes = remember(windowClass, masterDetailScenario) {
            derivedStateOf {
                windowClass.widthSizeClass == WindowWidthSizeClass.Expanded && masterDetailScenario
            }
        }
        val hasUnreadMessages = screenManager.hasUnreadMessages.collectAsState()
        val showingTab = screenManager.showingTab.collectAsState()
        val notSelectedText = stringResource(Res.string.not_selected_text)

        // Keyed on nothing, so the screen keeps the text resolved on first composition; a later
        // locale change won't update it unless the screen is recreated.
        val notSelectedScreen = remember {
            SimpleMessageScreen(notSelectedText)
        }

        // The navigator starts at the bottom of the current tab's screen stack.
        Navigator(showingTab.value.screensStack.value.first()) {
            TelemedicineScreenContent(
                screenManager, notSelectedScreen,
                showNavigationRail, showingTab, hasUnreadMessages, showMasterDetailPanes
            )
        }
    }

}
