package vet.inpulse.app.root.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.windowsizeclass.WindowSizeClass
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.navigator.Navigator
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.seconds
import kotlin.uuid.Uuid
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import vet.inpulse.app.LocalWindowController
import vet.inpulse.app.LocalWindowSizeClass
import vet.inpulse.app.root.viewModels.CreateNewOrgDeviceSerialNumberViewModel
import vet.inpulse.app.root.viewModels.RootViewModel
import vet.inpulse.app.root.viewModels.RootViewState
import vet.inpulse.app.shared.auth.AccessOption
import vet.inpulse.app.shared.window.DesktopWindowManager
import vet.inpulse.app.shared.window.LocalWindowManager
import vet.inpulse.app.shared.window.LockedOrientation
import vet.inpulse.app.shared.window.WindowController
import vet.inpulse.app.testing.AppTestEnvironment
import vet.inpulse.app.testing.signInToClinic

/**
 * The main window's root screen, composed headless as the window does (a navigator on RootScreen)
 * at the window's first size (800x600, where registration shows one pane through CurrentScreen),
 * while the selected access goes from one clinic to another and back: after "Create a clinic"
 * (through Loading) and by Change access (directly). Each clinic shows its own registration
 * screen with a nested navigator; two of them composed at once used to fail with "Key ... was used
 * multiple times".
 */
class AccessSwitchTest {
    private val program = AppTestEnvironment()

    @AfterTest
    fun stop() = program.close()

    @Test
    fun theRootScreenFollowsTheAccessFromOneClinicToAnotherAndBack(): Unit = runBlocking {
        val first = program.signInToClinic()
        val root = program.koin.get<RootViewModel>()
        val scene = ImageComposeScene(800, 600, Density(1f)) {
            CompositionLocalProvider(
                LocalWindowController provides StillWindow,
                LocalWindowSizeClass provides WindowSizeClass.calculateFromSize(DpSize(800.dp, 600.dp)),
                LocalWindowManager provides DesktopWindowManager(),
            ) {
                MaterialTheme { Navigator(RootScreen()) }
            }
        }
        var time = 0L
        suspend fun renderUntil(done: () -> Boolean) {
            withTimeout(20.seconds) {
                while (!done()) {
                    scene.render(time)
                    time += 16_000_000
                    delay(5)
                }
            }
            // The switch's animation runs to its end.
            repeat(60) { scene.render(time); time += 16_000_000 }
        }
        fun selected() = (root.viewState.value as? RootViewState.Authenticated.AccessSelected)?.selected
        renderUntil { selected() == first }

        val create = CreateNewOrgDeviceSerialNumberViewModel()
        create.updateOrganizationName("Clínica Dois")
        create.updateDeviceSerialNumber("INM2-000777")
        val created = CompletableDeferred<Uuid>()
        create.registerBasicInfo { created.complete(it) }
        val second = withTimeout(5.seconds) { created.await() }.toString()
        renderUntil { (selected() as? AccessOption.Organization)?.id == second }

        root.changeAccess(first)
        renderUntil { selected() == first }
        assertEquals(first, selected())
        scene.close()
    }

    private object StillWindow : WindowController {
        override fun close() {}
        override fun fullscreen() {}
        override fun maximize() {}
        override fun bringToFront() {}
        override fun lockOrientation(orientation: LockedOrientation) {}
        override fun updateTitle(newTitle: String) {}
        override fun updateWindowPosition(alignment: Alignment) {}
        override fun setPipMode(enabled: Boolean) {}
        override val id: Int = 0
        override var closeHandler: () -> Boolean = { true }
    }
}
