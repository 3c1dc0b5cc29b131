package vet.inpulse.app

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.definition.Kind
import vet.inpulse.app.root.viewModels.RootViewModel
import vet.inpulse.app.root.viewModels.RootViewState
import vet.inpulse.app.shared.auth.AuthenticationManager
import vet.inpulse.app.testing.AppTestEnvironment

/**
 * The desktop start as runDesktopApp builds it (local config, data folders, the program's Koin
 * modules) must bring the root screen's view model from Loading to the sign-in state and, once
 * signed in, create every singleton it declares.
 */
class DesktopStartKoinTest {

    @OptIn(KoinInternalApi::class)
    @Test
    fun theProgramsModulesCreateTheRootViewModelAndEverySingleton() = AppTestEnvironment().use { env ->
        // The backend addresses come from ~/.inpulse-app.json; the data folders lie under user.home.
        assertEquals(env.backend.backend.issuer, env.settings.backendConfig.authIssuer)
        assertTrue(env.settings.appData.toNioPath().startsWith(env.home), "${env.settings.appData}")
        assertTrue(env.settings.cacheData.toNioPath().startsWith(env.home), "${env.settings.cacheData}")

        val root = env.koin.get<RootViewModel>()
        // Waits at most 30 s for the first state other than Loading; with no one signed in yet it
        // must be Anonymous.
        val state = runBlocking { withTimeout(30_000) { root.viewState.first { it != RootViewState.Loading } } }
        assertEquals(RootViewState.Anonymous, state)

        // checkModules-style: every root-scope singleton of the program's modules can be created
        // (the chat client only once someone is signed in, as its definition says).
        runBlocking { withTimeout(30_000) { env.koin.get<AuthenticationManager>().signInDesktop() } }.getOrThrow()
        // distinct() tries each singleton definition once, even when the registry lists it under
        // more than one key.
        val failures = env.koin.instanceRegistry.instances.values
            .map { it.beanDefinition }
            .filter { it.kind == Kind.Singleton }
            .distinct()
            .mapNotNull { definition ->
                runCatching { env.koin.get<Any>(definition.primaryType, definition.qualifier) }
                    .exceptionOrNull()
                    ?.let { e -> "${definition.primaryType.qualifiedName}: ${generateSequence(e) { it.cause }.last()}" }
            }
        assertTrue(failures.isEmpty(), failures.joinToString("\n"))
    }
}
