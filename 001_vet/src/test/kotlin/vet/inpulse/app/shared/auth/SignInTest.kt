package vet.inpulse.app.shared.auth

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.http.Url
import java.net.ConnectException
import java.net.Socket
import java.util.concurrent.atomic.AtomicLong
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import vet.inpulse.app.lifecycle.AppCloseGuard
import vet.inpulse.app.root.viewModels.RootNotification
import vet.inpulse.app.root.viewModels.RootViewModel
import vet.inpulse.app.root.viewModels.RootViewState
import vet.inpulse.app.testing.AppTestEnvironment
import vet.inpulse.core.client.apis.AccessTokenRefresher
import vet.inpulse.core.client.apis.OidcApi
import vet.inpulse.core.client.apis.OidcNotAuthorizedException
import vet.inpulse.core.client.apis.datasync.DataSyncApi
import vet.inpulse.core.client.apis.incloud.IncloudApi
import vet.inpulse.core.models.cloud.auth.Authentication
import vet.inpulse.stubs.backend.BackendStubConfig

/**
 * Sign-in as the desktop program does it (SignInViewModel -> AuthenticationManagerImpl ->
 * OidcApiKtor with its loopback TokenReceiverServer, the browser playing the stand-in's login
 * form), then access selection, change of access, token refresh and sign-out, as RootViewModel
 * shows them.
 */
class SignInTest {
    /**
     * Nullable, so tearDown closes only an environment the test started. start also lets a test
     * pass its own backend config.
     */
    private var env: AppTestEnvironment? = null

    private fun start(backendConfig: BackendStubConfig = BackendStubConfig(port = 0)) =
        AppTestEnvironment(backendConfig).also { env = it }

    @AfterTest
    fun tearDown() {
        env?.close()
    }

    /**
     * Blocks the test thread until a value matches, for up to 20 s.
     */
    private fun <T> await(flow: Flow<T>, predicate: (T) -> Boolean): T =
        runBlocking { withTimeout(20_000) { flow.first(predicate) } }

    @Test
    fun signInSelectAndChangeAccessRefreshTheTokenAndSignOut() {
        val env = start()
        val root = env.koin.get<RootViewModel>()
        val tokens = env.koin.get<AccessTokenRefresher>()
        val signIn = SignInViewModel()

        signIn.signIn()
        val select = await(root.viewState) { it is RootViewState.Authenticated.SelectAccess }
            as RootViewState.Authenticated.SelectAccess
        assertEquals("vet@example.com", select.email)
        val clinic = select.options.filterIsInstance<AccessOption.Organization>().single()
        // The organization comes first, then the telemedicine center.
        assertEquals(listOf(clinic, AccessOption.TelemedicineCenter), select.options)

        signIn.selectAccessOption(clinic)
        await(root.viewState) { (it as? RootViewState.Authenticated.AccessSelected)?.selected == clinic }
        root.changeAccess(AccessOption.TelemedicineCenter)
        await(root.viewState) { (it as? RootViewState.Authenticated.AccessSelected)?.selected == AccessOption.TelemedicineCenter }

        // The refresh the API clients ask for after a 401: new tokens, stored, same access.
        val before = tokens.currentTokenOrNull()!!
        val refreshed = runBlocking { tokens.refreshTokenOrNull() }!!
        // Each refresh issues a new refresh token.
        assertNotEquals(before.refreshToken, refreshed.refreshToken)
        assertEquals(refreshed, tokens.currentTokenOrNull())
        assertEquals(AccessOption.TelemedicineCenter, env.koin.get<AuthenticationManager>().currentAccessOption.value)

        // Sign-out ends the session at the server, forgets the access and closes the desktop app.
        root.signOut()
        await(root.viewState) { it == RootViewState.Anonymous }
        await(env.koin.get<AppCloseGuard>().mustClose) { it }
        assertNull(env.koin.get<AuthenticationManager>().currentAccessOption.value)
        // The refresh token from before sign-out is refused once the session has ended.
        val afterSignOut = runBlocking { env.koin.get<OidcApi>().refreshToken(refreshed.refreshToken!!) }
        assertIs<OidcNotAuthorizedException>(afterSignOut.exceptionOrNull())
    }

    @Test
    fun anAccessChangeOfTheAuthenticationOpensTheAccessChangedDialog() = runBlocking<Unit> {
        val env = start()
        val root = env.koin.get<RootViewModel>()
        // Nothing in the program emits this flow; the test stands in for its producer.
        val auth = env.koin.get<AuthenticationManager>() as AuthenticationManagerImpl
        auth.onAccessOptionChanged.emit(AccessOption.TelemedicineCenter)
        withTimeout(20_000) { root.notifications.first { it == RootNotification.AccessOptionChanged } }
    }

    @Test
    fun aCancelledOrRefusedSignInStaysOnTheSignInScreen() = runBlocking<Unit> {
        val env = start()
        val root = env.koin.get<RootViewModel>()
        val signIn = SignInViewModel()

        // Cancelled in the browser: the program's own "not authorized" error, back to Authenticate.
        env.browser.action = "cancel"
        // UNDISPATCHED makes first() collect before signIn emits.
        val notification = async(start = CoroutineStart.UNDISPATCHED) { signIn.notifications.first() }
        signIn.signIn()
        assertEquals(SignInNotification.SignInError("Not authorized"), withTimeout(20_000) { notification.await() })
        await(signIn.state) { it == SignInState.Authenticate }

        // A wrong password leaves the browser on the login form with the server's message; the
        // program waits for it until the user cancels, which also closes its callback receiver.
        env.browser.action = "login"
        env.browser.password = "wrong"
        signIn.signIn()
        // Polls the browser's pages every 50 ms until the server's error text appears.
        withTimeout(20_000) { while (env.browser.pages.none { "Invalid email or password." in it }) delay(50) }
        assertEquals(SignInState.Authenticating, signIn.state.value)
        // The redirect_uri of the last page opened is the program's loopback callback address.
        val callback = Url(Url(env.browser.opened.last()).parameters["redirect_uri"]!!)
        signIn.cancelSignIn()
        assertEquals(SignInState.Authenticate, signIn.state.value)
        withTimeout(20_000) {
            // Loops until a connect is refused, which means the callback receiver has closed.
            while (runCatching { Socket(callback.host, callback.port).close() }.exceptionOrNull() !is ConnectException) delay(50)
        }

        assertEquals(Authentication.Anonymous, env.koin.get<AuthenticationManager>().currentAuthentication.value)
        assertEquals(RootViewState.Anonymous, root.viewState.value)
    }

    @Test
    fun aRefreshKeepsTheSessionOnANetworkErrorAndDropsItWhenTheServerEndedIt() = runBlocking<Unit> {
        val env = start()
        val auth = env.koin.get<AuthenticationManager>()

        val ended = auth.signInDesktop().getOrThrow() as Authentication.Valid
        // Signed out elsewhere: the server no longer knows the session.
        HttpClient().use { it.get("${env.backend.backend.issuer}/protocol/openid-connect/logout?id_token_hint=${ended.idToken}") }
        // A session the server ended yields Anonymous as a success, not an error.
        assertEquals(Authentication.Anonymous, auth.refreshToken().getOrThrow())
        await(auth.currentAuthentication) { it == Authentication.Anonymous }

        val kept = auth.signInDesktop().getOrThrow()
        await(auth.currentAuthentication) { it == kept }
        env.backend.stop()
        // With the backend stopped the refresh cannot reach it, and the current authentication is
        // kept.
        assertEquals(kept, auth.refreshToken().getOrThrow())
        assertEquals(kept, auth.currentAuthentication.value)
    }

    @Test
    fun apiClientsRefreshingAtOnceAfterTheAccessTokenExpiredKeepTheUserSignedIn() = runBlocking<Unit> {
        // The server's clock moves past the access token's end; the refreshed one lasts its full time.
        val late = AtomicLong()
        // late is in milliseconds and is added to the server's clock.
        val env = start(BackendStubConfig(port = 0, clock = { System.currentTimeMillis() + late.get() }))
        val auth = env.koin.get<AuthenticationManager>()
        auth.signInDesktop().getOrThrow()
        // Moves the server's clock 301 000 ms, that is 301 s, ahead.
        late.set(301_000)

        // Each API client has its own bearer-token plugin, so both refresh after their 401.
        val answers = listOf(
            async { env.koin.get<IncloudApi>().getMyTelemedicineCenters() },
            async { env.koin.get<DataSyncApi>().chatGetToken() },
        ).awaitAll()

        assertTrue(answers.all { it.isSuccess }, answers.toString())
        assertIs<Authentication.Valid>(auth.currentAuthentication.value)
    }
}
