/*
 * Shows the sign-in screen as a Voyager screen whose content is driven by a screen model's
 * language options and sign-in state, both collected as Compose state. Two effects run alongside
 * the UI: one, started from the screen's initial state, hands that state to collectSignInEffects,
 * and the other passes each new state to observeSignInState, which records the last one seen. An
 * error message set from the content opens an alert dialog until it is dismissed.
 */
package vet.inpulse.app.shared.auth

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import vet.inpulse.app.shared.utils.ScreenScaffold
import vet.inpulse.app.theme.LocalIsDarkTheme
import androidx.compose.runtime.collectAsState

class SignInScreen(
    private val initialState: SignInState,
) : Screen {
    @Composable
    override fun Content() {
        val viewModel = rememberScreenModel<SignInViewModel>()
        val languageOptions by viewModel.languageOptions.collectAsState()
        val state by viewModel.state.collectAsState()

        // Stays null until observeSignInState calls the setter, and rememberSaveable keeps it
        // through recreation.
        var previousState by rememberSaveable { mutableStateOf<SignInState?>(null) }

        val isDarkMode = LocalIsDarkTheme.current

        var dialogErrorMessage by rememberSaveable { mutableStateOf<String?>(null) }

        // Restarts only when initialState changes, and reads previousState once at launch, so
        // isFirstRunState is true only before any state has been recorded.
        LaunchedEffect(initialState) {
            collectSignInEffects(
                viewModel = viewModel,
                initialState = initialState,
                isFirstRunState = previousState == null,
            )
        }

        ScreenScaffold(Modifier.fillMaxSize()) { paddingValues ->
            SignInContent(
                viewModel = viewModel,
                paddingValues = paddingValues,
                state = state,
                previousState = previousState,
                isDarkMode = isDarkMode,
                languageOptions = languageOptions,
                setDialogErrorMessage = { dialogErrorMessage = it },
            )
        }

        // Cancels and relaunches on every new state value.
        LaunchedEffect(state) {
            observeSignInState(
                state = state,
                previousState = previousState,
                setPreviousState = { previousState = it },
            )
        }

        // The content sets this through its callback, and dismissing the dialog sets it back to
        // null, which hides it.
        if (dialogErrorMessage != null) {
            AlertDialog(
                onDismissRequest = {
                    dialogErrorMessage = null
                },
                confirmButton = {
                    SignInDialogConfirm(
                        dialogErrorMessage = dialogErrorMessage,
                    )
                },
                title = {
                    SignInDialogText(
                        dialogErrorMessage = dialogErrorMessage,
                    )
                },
            )
        }
    }
}
