/*
 * Shows a sign-in screen whose middle area switches between a sign-in button, a
 * waiting-for-browser panel with a cancel button, and an access-option picker, all driven by the
 * state flow of a SignInViewModel. On entry the screen pushes its constructor state into the view
 * model, and it records every state it shows in a saveable lastState. That record decides whether
 * the constructor state must be pushed again after recreation, and it sets which way the panels
 * slide. View model notifications go to a collector that gets the snackbar sender and a saveable
 * error message; a non-null message raises an alert dialog. A footer shows a logo and, depending
 * on the platform, either a language dropdown or a link to the iOS settings.
 */
package vet.inpulse.app.shared.auth

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.continue_login_in_browser
import zalnenex.app.generated.resources.logo_80_wide_black
import zalnenex.app.generated.resources.pulse_black
import zalnenex.app.generated.resources.welcome_to_app
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.IOSAppSettingsUri
import vet.inpulse.app.shared.data.LanguageOptions
import vet.inpulse.app.shared.utils.LocalSnackbarSender
import vet.inpulse.app.shared.utils.ScreenScaffold
import vet.inpulse.app.shared.views.GenericListDropdownMenu
import vet.inpulse.app.shared.views.SelectAccessOptionView
import vet.inpulse.app.theme.LocalIsDarkTheme
import vet.inpulse.shared.models.KotlinPlatform
import vet.inpulse.shared.models.NativePlatform

/**
 * initialState is only the state to start from; after the first push, the view model's state flow
 * decides what is shown.
 */
class SignInScreen(private val initialState: SignInState) : Screen {

    @Composable
    override fun Content() {
        // Created once per screen through Voyager, so state and languageOptions are collected from
        // the same instance across recompositions.
        val viewModel = rememberScreenModel { SignInViewModel() }
        val language by viewModel.languageOptions.collectAsState()
        val state by viewModel.state.collectAsState()
        // Null until the first state has been recorded, so on a first composition the effect below
        // always pushes initialState.
        val lastState = rememberSaveable { mutableStateOf<SignInState?>(null) }

        // A non-null value shows the dialog at the end of Content; both dismissing it and pressing
        // OK set it back to null, which hides it.
        val dialogErrorMessage = rememberSaveable { mutableStateOf<String?>(null) }

        val isDark = LocalIsDarkTheme.current

        // Runs once per initialState value, unless the retained view model still holds the saved
        // state. lastState is saved across recreation, so when the view model was lost while the
        // saved state was Authenticating, the browser flow is started again instead of leaving
        // the spinner with no pending request.
        LaunchedEffect(initialState) {
            // Skips the push when the view model already shows the recorded state, so a kept view
            // model is not reset to initialState on recreation. For example, if lastState is
            // SelectAccess and state is that same SelectAccess, nothing is changed.
            if (lastState.value != null && state == lastState.value) return@LaunchedEffect
            viewModel.changeState(initialState)

            // Both conditions are needed: if initialState is Authenticate, signIn is not called
            // even when the saved state was Authenticating.
            if (initialState == SignInState.Authenticating && lastState.value == SignInState.Authenticating) {
                viewModel.signIn()
            }
        }

        // This effect runs after the composition that shows the new state, so the transitionSpec
        // below still reads the previous state from lastState.
        LaunchedEffect(state) {
            lastState.value = state
        }

        ScreenScaffold(Modifier.fillMaxSize()) { _ ->
            val snackbarSender = LocalSnackbarSender.current

            // Keyed on the view model, so one collection runs for as long as this composable stays
            // in composition; collect suspends until the flow ends or the effect is cancelled.
            LaunchedEffect(viewModel) {
                viewModel.notifications.collect(SignInNotificationCollector(snackbarSender, dialogErrorMessage))
            }
            Column(
                modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The weights of 0.5 here and on the state area split the column's spare height
                // equally between the image and the state panels.
                Box(modifier = Modifier.fillMaxWidth().weight(0.5f), contentAlignment = Alignment.Center) {
                    // In dark theme the drawable is tinted with the primary colour; in light theme
                    // it is drawn untinted.
                    AnimatedContent(targetState = isDark) { dark ->
                        if (dark) {
                            Image(
                                painter = painterResource(Res.drawable.pulse_black),
                                contentDescription = null,
                                modifier = Modifier.size(200.dp),
                                colorFilter = ColorFilter.tint(MaterialTheme.colorScheme.primary),
                            )
                        } else {
                            Image(
                                painter = painterResource(Res.drawable.pulse_black),
                                contentDescription = null,
                                modifier = Modifier.size(200.dp),
                            )
                        }
                    }
                }

                Text(stringResource(Res.string.welcome_to_app), style = MaterialTheme.typography.bodyLarge)

                AnimatedContent(
                    targetState = state,
                    modifier = Modifier.fillMaxWidth().weight(0.5f),
                    transitionSpec = {
                        val direction = when {
                            // The direction multiplies the full width of the panel. With 1, new
                            // content enters from +width (the right) and old content leaves at
                            // -width (the left); with -1, the reverse happens. For example,
                            // Authenticate to Authenticating gives 1, and SelectAccess to
                            // Authenticating gives -1. Here state is the new target and lastState
                            // is still the previous state.
                            state is SignInState.Authenticate -> -1f
                            state is SignInState.Authenticating && lastState.value is SignInState.Authenticate -> 1f
                            state is SignInState.Authenticating && lastState.value is SignInState.SelectAccess -> -1f
                            state is SignInState.SelectAccess -> 1f
                            else -> 1f
                        }
                        slideInHorizontally { it * direction.toInt() } togetherWith slideOutHorizontally { -it * direction.toInt() }
                    },
                ) { action ->
                    when (action) {
                        is SignInState.SelectAccess -> {
                            // Logging out and choosing an option only call the view model; any
                            // screen change comes back through the state flow.
                            SelectAccessOptionView(
                                modifier = Modifier.fillMaxSize(),
                                accessOptions = action.accessOptions,
                                onLogoutRequest = viewModel::signOut,
                                onSelectAccessRequest = viewModel::selectAccessOption,
                            )
                        }

                        SignInState.Authenticate -> {
                            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
                                // signIn is the same call the initial effect makes when it resumes
                                // an interrupted Authenticating state.
                                Button(
                                    onClick = viewModel::signIn,
                                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.secondary),
                                ) {
                                    Icon(
                                        Icons.Default.Lock,
                                        contentDescription = null,
                                        modifier = Modifier.padding(end = 4.dp),
                                    )
                                    Text("Authenticate")
                                }
                            }
                        }

                        SignInState.Authenticating -> {
                            // Shown while sign-in continues in the browser; the spinner has no
                            // timeout of its own.
                            Column(
                                modifier = Modifier.fillMaxSize(),
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                Text(
                                    stringResource(Res.string.continue_login_in_browser),
                                    style = MaterialTheme.typography.bodyLarge,
                                )
                                CircularProgressIndicator()

                                // Cancelling is left to the view model; the panel stays until the
                                // state flow emits another state.
                                TextButton(onClick = viewModel::cancelSignIn) {
                                    Text("Cancel")
                                }
                            }
                        }
                    }
                }

                // Bottom-aligned footer with the logo on the left and the platform-specific
                // control on the right.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Bottom,
                ) {
                    // Same dark and light handling as the large image above, applied to the wide
                    // logo.
                    AnimatedContent(targetState = isDark) { dark ->
                        if (dark) {
                            Image(
                                modifier = Modifier.width(80.dp),
                                painter = painterResource(Res.drawable.logo_80_wide_black),
                                contentDescription = null,
                                colorFilter = ColorFilter.tint(MaterialTheme.colorScheme.primary),
                            )
                        } else {
                            Image(
                                modifier = Modifier.width(80.dp),
                                painter = painterResource(Res.drawable.logo_80_wide_black),
                                contentDescription = null,
                            )
                        }
                    }

                    // Desktop and Android choose the language inside the app, while iOS links out
                    // to the system settings for the app.
                    when (NativePlatform.current) {
                        is KotlinPlatform.Desktop, KotlinPlatform.Android -> {
                            Row(
                                verticalAlignment = Alignment.Top,
                                horizontalArrangement = Arrangement.Start,
                            ) {
                                Icon(Icons.Default.Translate, contentDescription = null)
                                // The chosen entry goes to changeLanguage; the value shown comes
                                // back through the languageOptions flow, not from local state.
                                GenericListDropdownMenu(
                                    contentColor = MaterialTheme.colorScheme.onBackground,
                                    value = language,
                                    getItemText = { it.displayText },
                                    items = LanguageOptions.entries,
                                    onItemSelected = viewModel::changeLanguage,
                                )
                            }
                        }

                        KotlinPlatform.Ios -> {
                            // Read during composition because composition locals cannot be read
                            // inside the onClick lambda.
                            val uriHandler = LocalUriHandler.current

                            TextButton(
                                onClick = {
                                    uriHandler.openUri(IOSAppSettingsUri)
                                },
                            ) {
                                Text("Settings")
                            }
                        }
                    }
                }
            }
        }

        // Placed after the scaffold, so the dialog depends only on the saved message and stays
        // visible across recreation until it is dismissed.
        if (dialogErrorMessage.value != null) {
            AlertDialog(
                onDismissRequest = {
                    dialogErrorMessage.value = null
                },
                confirmButton = {
                    TextButton({ dialogErrorMessage.value = null }) {
                        // Clearing the message removes the dialog on the next recomposition; the
                        // title falls back to an empty string if the message is null when the
                        // title lambda runs.
                        Text("OK")
                    }
                },
                title = {
                    Text(dialogErrorMessage.value ?: "", style = MaterialTheme.typography.bodyMedium)
                },
            )
        }
    }
}
