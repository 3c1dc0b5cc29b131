package vet.inpulse.app.shared.services.impl

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.app.shared.services.deviceLocator.DeviceLocatorService
import vet.inpulse.app.shared.services.deviceLocator.DeviceLocatorState
import vet.inpulse.app.testing.AppTestEnvironment
import vet.inpulse.app.testing.signInToClinic
import vet.inpulse.miroza.core.device.DeviceType
import vet.inpulse.miroza.core.io.IOOperator

/**
 * J8: Settings -> Experimental mode lists the virtual InMonitor V2 in the program's device locator,
 * next to the real locators (USB HID, serial, dongle, BlueZ, mDNS), which find nothing here.
 */
class ExperimentalModeDeviceTest {
    /**
     * Each test builds its own program, and that program starts the global Koin, so two instances
     * must never be alive at once.
     */
    private val program = AppTestEnvironment()

    /**
     * Runs even when an assertion fails; without it Koin stays started and the next test's
     * startKoin throws.
     */
    @AfterTest
    fun stop() = program.close()

    @Test
    fun experimentalModeListsTheVirtualMonitorWhileTheRealLocatorsFindNothing() = runBlocking<Unit> {
        program.signInToClinic()
        val preferences = program.koin.get<AppPreferences>()
        val locator = program.koin.get<DeviceLocatorService>()

        // The Devices screen starts locating on every interface; with experimental mode off the
        // list stays empty although every real locator runs.
        locator.locateDevicesIndefinitely()
        assertEquals(DeviceLocatorState.Active, locator.locatingState.value)
        // A fixed wait: the empty list only shows that the real locators reported nothing within
        // these three seconds.
        delay(3_000)
        assertEquals(emptyList(), locator.devices.value)

        preferences.setExperimentalMode(true)
        // single() also fails if the virtual monitor is listed twice or next to any other device.
        val listed = withTimeout(10.seconds) { locator.devices.first { it.isNotEmpty() } }.single().device
        assertEquals(DeviceType.INMONITOR_20, listed.deviceInfo.deviceType)
        assertEquals("00:00:00:00:00:07", listed.deviceInfo.macAddress)
        assertEquals(IOOperator.Interface.VIRTUAL, listed.`interface`)
        // The hardware locators failing or finding nothing did not stop the search.
        assertEquals(DeviceLocatorState.Active, locator.locatingState.value)

        // Switching the mode off takes the virtual monitor out of the list again.
        preferences.setExperimentalMode(false)
        // Removal happens asynchronously, so the test waits for an empty list instead of reading
        // the value right away.
        withTimeout(10.seconds) { locator.devices.first { it.isEmpty() } }
        locator.stopLocating(null)
        assertEquals(DeviceLocatorState.Idle, locator.locatingState.value)
        assertTrue(locator.devices.value.isEmpty())
    }
}
