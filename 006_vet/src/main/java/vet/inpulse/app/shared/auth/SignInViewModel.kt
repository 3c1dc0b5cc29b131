/*
 * Drives the sign-in screen by exposing a sign-in state flow and the current language, and by
 * launching sign-in or sign-out through an injected authentication manager that picks the desktop
 * or mobile call by platform. signIn sets the state to Authenticating and runs the flow on the IO
 * dispatcher. Failures go to handleError, which turns them into notifications. The state then
 * returns to Authenticate unless the job was cancelled. Only the latest sign-in job is kept, and
 * cancelSignIn clears both that job and the state.
 */
package vet.inpulse.app.shared.auth

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import vet.inpulse.app.AppDispatchers
import vet.inpulse.app.shared.data.LanguageOptions
import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.app.shared.utils.DefaultNotificationProducer
import vet.inpulse.app.shared.utils.NotificationProducer
import vet.inpulse.core.client.apis.OidcNoConfigurationException
import vet.inpulse.core.client.apis.OidcNotAuthorizedException
import vet.inpulse.shared.models.KotlinPlatform
import vet.inpulse.shared.models.NativePlatform

class SignInViewModel :
    KoinComponent,
    NotificationProducer<SignInNotification> by DefaultNotificationProducer(),
    ScreenModel
{
    private val preferencesVM: AppPreferences by inject()
    private val authenticationManager: AuthenticationManager by inject()
    private val _state = MutableStateFlow<SignInState>(SignInState.Authenticate)
    val state = _state.asStateFlow()

    // Starts eagerly, so it tracks locale changes for the whole life of the screen model and shows
    // PT until the locale flow first emits.
    val languageOptions: StateFlow<LanguageOptions> =
        preferencesVM.locale
            .map(LanguageOptions::fromLocale)
            .stateIn(screenModelScope, SharingStarted.Eagerly, LanguageOptions.PT)

    // Holds only the most recent sign-in launch, so signIn and cancelSignIn can stop it.
    private var signInJob: Job? = null

    fun changeLanguage(language: LanguageOptions) {
        preferencesVM.setLocale(with(LanguageOptions) { language.toLocale() })
    }

    fun changeState(newState: SignInState) = _state.update { newState }

    // Cancellations are ignored; known OIDC failures map to specific notifications.
    fun handleError(
        ex: Throwable,
        fallbackNotification: SignInNotification,
    ) {
        // Coroutine cancellation arrives as this type on the JVM, so a cancelled sign-in shows no
        // notification.
        if (ex is CancellationException) {
            return
        }
        if (ex is OidcNotAuthorizedException) {
            emitNotification(SignInNotification.SignInError("Not authorized"))
        } else if (ex is OidcNoConfigurationException) {
            emitNotification(SignInNotification.VerifyConnection)
        } else {
            emitNotification(fallbackNotification)
        }
    }

    fun signIn() {
        // Cancels an earlier attempt first, so two sign-in flows never race to write the state.
        if (signInJob?.isActive == true) {
            signInJob?.cancel()
        }
        signInJob =
            screenModelScope.launch(AppDispatchers.io) {
                _state.update { SignInState.Authenticating }
                when (NativePlatform.current) {
                    is KotlinPlatform.Desktop ->
                        authenticationManager.signInDesktop()
                    else -> authenticationManager.startSignInMobile()
                }.onFailure { e ->
                    handleError(e, SignInNotification.SignInError(e.message ?: ""))
                }
                // Throws if the job was cancelled meanwhile, so a cancelled attempt cannot reset a
                // state that cancelSignIn or a newer signIn has set.
                ensureActive()
                _state.update { SignInState.Authenticate }
            }
    }

    fun cancelSignIn() {
        signInJob?.cancel()
        signInJob = null
        _state.update { SignInState.Authenticate }
    }

    fun signOut() {
        // This launch is not tracked and runs on the scope's default dispatcher, so it cannot be
        // cancelled here and leaves the state unchanged.
        screenModelScope.launch {
            when (NativePlatform.current) {
                is KotlinPlatform.Desktop ->
                    authenticationManager.signOutDesktop()
                else -> authenticationManager.startSignOutMobile()
            }.onFailure { e ->
                handleError(e, SignInNotification.SignOutError(e.message ?: ""))
            }
        }
    }

    fun selectAccessOption(accessOption: AccessOption) {
        screenModelScope.launch {
            authenticationManager.changeAccessOption(accessOption)
        }
    }
}
