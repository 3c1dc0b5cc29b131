/*
 * Draws the sign-in screen as a class that holds state handles and is called as a composable with
 * scaffold padding. A launched effect watches the view model's sign-in state and reports each new
 * error key through a snackbar and the shared dialog message. The layout shows a themed logo, a
 * welcome line, the current sign-in step with a sliding transition, and a footer whose right side
 * depends on the platform. The step shown follows `state`, and `previousState` is only read to
 * choose the slide direction. Callbacks from the step views go straight to view model methods.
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
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.logo_80_wide_black
import zalnenex.app.generated.resources.logo_80_wide_white
import zalnenex.app.generated.resources.pulse_black
import zalnenex.app.generated.resources.pulse_white
import zalnenex.app.generated.resources.welcome_to_app

import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map

import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.IOSAppSettingsUri
import vet.inpulse.app.shared.data.LanguageOptions
import vet.inpulse.app.shared.utils.LocalSnackbarSender
import vet.inpulse.app.shared.views.GenericListDropdownMenu
import vet.inpulse.shared.models.KotlinPlatform
import vet.inpulse.shared.models.NativePlatform

/**
 * `dialogErrorMessage` is overwritten with every reported error. `previousState` is only read, to
 * tell whether Authenticating was entered from Authenticate or from SelectAccess. `isDarkMode`
 * picks light or dark artwork, and `language` supplies the selected dropdown item.
 */
internal class SignInScreenContentLambda(
    private val viewModel: SignInViewModel,
    private val dialogErrorMessage: MutableState<String>,
    private val state: State<SignInState>,
    private val previousState: MutableState<SignInState?>,
    private val isDarkMode: Boolean,
    private val language: State<LanguageOptions>
) {
    /**
     * Reading `state.value` and `language.value` during composition subscribes this call to them,
     * so the step area and dropdown recompose when either changes.
     */
    @Composable
    operator fun invoke(paddingValues: PaddingValues) {
        val snackbarSender = LocalSnackbarSender.current
        // Keyed on the view model, so collection restarts only when a different view model
        // instance is passed. `collectLatest` cancels handling of an earlier error if a newer one
        // arrives first.
        LaunchedEffect(viewModel) {
            // distinctUntilChanged runs before null states and states without an error key are
            // dropped, so the same error after a state without one, such as a retry, is reported
            // again.
            viewModel.signInState
                .map { it?.errorKey }
                .distinctUntilChanged()
                .filterNotNull()
                .collectLatest { error ->
                    val userMessage = runCatching { getStringBlocking(error) }.getOrElse { error }
                    // The localized text for the key is used, or the raw key when the lookup
                    // throws, so an unresolved key is still shown. The same text goes to the
                    // snackbar first and then into the dialog message.
                    snackbarSender(userMessage)
                    dialogErrorMessage.value = userMessage
                }
        }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The two 0.5 weights, here and on the step area, split the height left after the
            // welcome text and footer evenly between the logo and the step content.
            Box(
                modifier = Modifier.fillMaxWidth().weight(0.5f),
                contentAlignment = Alignment.Center
            ) {
                // The default AnimatedContent transition plays when the theme flips between the
                // white and black artwork.
                AnimatedContent(
                    targetState = isDarkMode,
                ) {
                    Image(
                        painter = painterResource(if (it) Res.drawable.pulse_white else Res.drawable.pulse_black),
                        contentDescription = "AppLogo",
                        modifier = Modifier.fillMaxSize()
                    )
                }
            }
            Text(
                text = stringResource(Res.string.welcome_to_app),
                style = MaterialTheme.typography.bodyLarge,
            )
            AnimatedContent(
                targetState = state.value,
                modifier = Modifier.fillMaxWidth().weight(0.5f),
                transitionSpec = {
                    // Slide direction depends on the step being entered and the step it came from
                    val sign = when {
                        // With a 400 px wide area and sign -1, the new step enters from -400 and
                        // the old one leaves toward +400, so returning to Authenticate slides in
                        // from the left. Authenticating slides in from the right after
                        // Authenticate and from the left after SelectAccess.
                        state.value is SignInState.Authenticate -> -1f
                        state.value is SignInState.Authenticating && previousState.value is SignInState.Authenticate -> 1f
                        state.value is SignInState.Authenticating && previousState.value is SignInState.SelectAccess -> -1f
                        state.value is SignInState.SelectAccess -> 1f

                        else -> 1f
                    }
                    slideInHorizontally(
                        initialOffsetX = { (it * sign).toInt() }
                    ) togetherWith slideOutHorizontally(
                        targetOffsetX = { (-it * sign).toInt() }
                    )
                }
            ) {
                // Shadowing `state` with the animated target makes each branch draw the state it
                // belongs to. Outgoing content therefore keeps showing its old step while it
                // slides away instead of switching to the new one.
                when (val state = it) {
                    is SignInState.Authenticate -> {
                        SignInFields(state, viewModel::signIn, viewModel::register, viewModel::forgotPassword)
                    }

                    // Authenticating is matched by equality, not by `is`, so it has no
                    // per-instance data to pass on.
                    SignInState.Authenticating -> {
                        CircularProgressIndicator()
                    }

                    is SignInState.SelectAccess -> {
                        // Picking an option hands it to `viewModel.provideAccess`, which leaves
                        // the next step to the view model's state.
                        SelectAccess(state.accessOptions, viewModel::provideAccess)
                    }
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Bottom
            ) {
                // Half alpha plus a `BlendMode.Color` tint with the surface colour mutes the
                // partner logo against either theme.
                AnimatedContent(
                    targetState = isDarkMode,
                ) {
                    Image(
                        painter = painterResource(if (it) Res.drawable.logo_80_wide_white else Res.drawable.logo_80_wide_black),
                        contentDescription = "PartnerLogo",
                        modifier = Modifier
                            .wrapContentHeight()
                            .width(60.dp)
                            .alpha(0.5f),
                        colorFilter = ColorFilter.tint(
                            MaterialTheme.colorScheme.surface,
                            BlendMode.Color
                        )
                    )
                }
                // Desktop and Android get a language picker. iOS instead gets a button that opens
                // the app's settings page.
                when (NativePlatform.current) {
                    is KotlinPlatform.Desktop, KotlinPlatform.Android -> {
                        Row(
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top
                        ) {
                            Icon(
                                imageVector = Icons.Default.Translate,
                                contentDescription = null
                            )
                            // The shown selection always comes from `language.value`, so picking
                            // an entry only calls `changeLanguage`. The label updates once the
                            // language state changes, not on the click itself.
                            GenericListDropdownMenu(
                                selected = language.value,
                                options = LanguageOptions.entries,
                                color = MaterialTheme.colorScheme.onBackground,
                                onSelected = { viewModel.changeLanguage(it) },
                                content = {
                                    Text(text = it.displayLabel, color = MaterialTheme.colorScheme.onBackground)
                                }
                            )
                        }
                    }

                    KotlinPlatform.Ios -> {
                        // The handler is read during composition because composition locals cannot
                        // be read inside the click lambda.
                        val uriHandler = LocalUriHandler.current
                        // The click passes `IOSAppSettingsUri` to the platform URI handler.
                        TextButton(onClick = { uriHandler.openUri(IOSAppSettingsUri) }) {
                            Text(
                                text = "Open Privacy Settings"
                            )
                        }
                    }
                }
            }
        }
    }
}
