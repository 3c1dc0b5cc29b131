/*
 * Draws the sign-in screen for the current SignInState as a composable function object that takes
 * an AnimatedContentScope and the state. Three states each get their own layout. Every button
 * callback is built from the view model held since construction, and is remembered so
 * recomposition reuses it.
 */
package vet.inpulse.app.shared.auth

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.continue_login_in_browser

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.shared.views.SelectAccessOptionView

/**
 * The view model is its only state; the class can go wherever a composable taking a scope and a
 * SignInState is expected.
 */
internal class SignInStateContent(
    private val viewModel: SignInViewModel,
) : @Composable (AnimatedContentScope, SignInState) -> Unit {
    @Composable
    override fun invoke(
        animatedContentScope: AnimatedContentScope,
        currentState: SignInState,
    ) {
        // Authenticate and Authenticating match by equality. SelectAccess matches by type, so a
        // smart cast makes its accessOptions readable.
        when (currentState) {
            SignInState.Authenticate -> {
                // Fills the space and pins the single button to the top centre.
                Box(
                    modifier = Modifier
                        .fillMaxSize(),
                    contentAlignment = Alignment.TopCenter,
                ) {
                    // remember keyed on viewModel keeps one AuthenticateAction across
                    // recompositions and builds a new one only when a different view model
                    // arrives.
                    Button(
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.secondary,
                        ),
                        onClick = remember(viewModel) { AuthenticateAction(viewModel) },
                        content = { Text("Authenticate") },
                    )
                }
            }

            SignInState.Authenticating -> {
                // Centres the message, spinner and button horizontally, 8 dp apart.
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Unlike the hard-coded button labels, this text comes from generated string
                    // resources.
                    Text(
                        stringResource(Res.string.continue_login_in_browser),
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    CircularProgressIndicator()

                    val onContinue = remember(viewModel) { ContinueInBrowserAction(viewModel) }

                    TextButton(
                        onClick = onContinue,
                        content = { Text("Continue in Browser") },
                    )
                }
            }

            is SignInState.SelectAccess -> {
                // Options come straight from the state. Cancel and choose each reach the view
                // model through their own remembered action.
                SelectAccessOptionView(
                    modifier = Modifier.fillMaxSize(),
                    data = currentState.accessOptions,
                    onCancel = remember(viewModel) { SelectAccessAction(viewModel) },
                    onChoose = remember(viewModel) { SelectAccessOptionAction(viewModel) }
                )
            }
        }
    }
}
