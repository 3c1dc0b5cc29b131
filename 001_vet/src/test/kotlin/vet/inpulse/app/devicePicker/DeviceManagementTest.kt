/*
 * Drives the device picker, device configuration, firmware update and device binding view models
 * against one signed-in test environment per test. The shared helper signs in, turns on
 * experimental mode, waits for the picker to list a device, selects the virtual monitor and holds
 * it, then returns the Device passed to the hold callback. Later steps find that device by MAC
 * through DevicesHolder or through each view model's bindToDevice, so the helper has to run first.
 * The last two tests check that state is reset, or left untouched, when a step does not go
 * through.
 */
package vet.inpulse.app.devicePicker

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okio.FileSystem
import vet.inpulse.app.deviceConfig.data.DeviceConfigError
import vet.inpulse.app.deviceConfig.viewModels.DeviceConfigHomeViewModel
import vet.inpulse.app.deviceConfig.viewModels.DeviceConfigViewModel
import vet.inpulse.app.devicePicker.viewModels.LocateDeviceNotifications
import vet.inpulse.app.devicePicker.viewModels.LocateDeviceViewModel
import vet.inpulse.app.firmwareUpdate.data.FirmwareUpdateState
import vet.inpulse.app.firmwareUpdate.viewModels.FirmwareUpdateViewModel
import vet.inpulse.app.settings.viewModels.BindDeviceViewModel
import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.app.shared.utils.DevicesHolder
import vet.inpulse.app.testing.AppTestEnvironment
import vet.inpulse.app.testing.signInToClinic
import vet.inpulse.miroza.core.device.DeviceType
import vet.inpulse.miroza.core.device.types.Device
import vet.inpulse.miroza.core.io.IOOperator
import vet.inpulse.miroza.core.io.engine.ChannelStatus
import vet.inpulse.miroza.core.locator.DeviceMacAndInterface

/**
 * J7: drawer Devices -> the device picker lists the virtual monitor with the newest firmware of the
 * program's firmware source -> its configuration -> firmware update screen; Settings -> bind the
 * default device.
 */
class DeviceManagementTest {
    private val program = AppTestEnvironment()
    /**
     * Picker items, DevicesHolder and every bindToDevice call in these tests look the device up by
     * this string.
     */
    private val mac = "00:00:00:00:00:07"
    /**
     * The picker compares its items against this MAC and interface pair in selectItem and
     * holdDeviceAndStopLocate.
     */
    private val virtual = DeviceMacAndInterface(mac, IOOperator.Interface.VIRTUAL)

    /**
     * Runs after every test, including a failed one, so each test's environment is closed.
     */
    @AfterTest
    fun stop() = program.close()

    /** Devices: the picker lists the virtual monitor; "Config" holds it and opens its settings. */
    private suspend fun openConfigOfTheVirtualMonitor(picker: LocateDeviceViewModel): Device {
        program.signInToClinic()
        program.koin.get<AppPreferences>().setExperimentalMode(true)
        // Set before locating starts, as in the monitor acquisition test, where experimental mode
        // is what makes the locator offer the virtual monitor.
        picker.startLocating()
        withTimeout(20.seconds) { picker.deviceItems.first { it.isNotEmpty() } }
        picker.selectItem(virtual)
        assertEquals(virtual, picker.selectedItem.value)
        // Bridges the hold callback into a suspend result. The type filter accepts everything, and
        // the 10 s timeout turns a callback that never fires into a test failure instead of a
        // hang.
        val opened = CompletableDeferred<Device>()
        picker.holdDeviceAndStopLocate(virtual, { true }) { opened.complete(it) }
        return withTimeout(10.seconds) { opened.await() }
    }

    @Test
    fun theVirtualMonitorIsListedConfiguredGetsTheNewestFirmwareAndIsBoundAsDefault() = runBlocking<Unit> {
        // Kept in a variable so its list item can still be read after the helper returns.
        val picker = LocateDeviceViewModel()
        val device = openConfigOfTheVirtualMonitor(picker)
        // The list item: type, interface and the newest firmware the backend publishes (2 > 1).
        val item = picker.deviceItems.value.single()
        assertEquals(DeviceType.INMONITOR_20, item.deviceType)
        assertEquals(setOf(IOOperator.Interface.VIRTUAL), item.availableInterfaces)
        assertEquals(1, item.firmwareVersion)
        assertEquals(2, item.lastFirmwareAvailable)
        // Holding must store this exact instance, because the config view models below reach the
        // device only by MAC.
        assertSame(device, program.koin.get<DevicesHolder>().getDeviceOrNull(mac))

        // DeviceConfigHomeScreen connects it; DeviceConfigScreen shows its data.
        val home = DeviceConfigHomeViewModel()
        // The config view model is bound only after the home view model reports Connected.
        assertTrue(home.bindToDevice(mac))
        withTimeout(10.seconds) { home.connectionState.first { it is ChannelStatus.Connected } }
        val config = DeviceConfigViewModel()
        config.bindToDevice(mac)
        withTimeout(10.seconds) { config.getHasFirmwareUpdateAvailable().first { it } }
        assertEquals("1", config.getFirmwareVersion().value)
        assertEquals(IOOperator.Interface.VIRTUAL, config.getDeviceIOOperator().value)
        assertTrue(config.getWifiAvailable().value)
        assertTrue(config.showNibpCalibrationConfig.value)

        // Firmware update screen: check, then download the binary of the stable channel.
        val firmware = program.koin.get<FirmwareUpdateViewModel>()
        firmware.bindDevice(mac)
        // The download depends on what this check found; the beta test shows that downloading with
        // nothing found ends in Failed.
        firmware.onCheckNewFirmware()
        withTimeout(10.seconds) { firmware.state.first { it == FirmwareUpdateState.UpdateAvailable } }
        assertEquals(2, firmware.latestFirmware.value)
        firmware.onDownloadNewFirmware()
        withTimeout(10.seconds) { firmware.state.first { it == FirmwareUpdateState.RequestInstall } }
        // The path is set once RequestInstall is reached; the !! fails the test if it is not.
        val binary = FileSystem.SYSTEM.read(firmware.downloadedFirmwareFile.value!!) { readByteArray() }
        assertEquals(0xE9.toByte(), binary.first())

        // Settings -> automatic connection -> the picked device becomes the default device.
        home.disconnectDevice()
        val bus = program.koin.get<LocateDeviceEventBus>()
        // The subscriber count is read before BindDeviceViewModel is created, and the test waits
        // for it to grow. This ensures the view model is listening before DevicePicked is sent,
        // which a bus without replay could otherwise drop.
        val listeners = bus.events.subscriptionCount.value
        val bind = BindDeviceViewModel()
        withTimeout(5.seconds) { bus.events.subscriptionCount.first { it > listeners } }
        // Carries bind.id so that the picked device answers this view model's request.
        bus.sendEvent(LocateDeviceAppEvent.DevicePicked(bind.id, device))
        val bound = withTimeout(10.seconds) { bind.boundDevice.first { it != null } }!!
        assertEquals(mac, bound.macAddress)
        assertEquals(DeviceType.INMONITOR_20, bound.deviceType)
        bind.unbindDevice()
        withTimeout(10.seconds) { bind.boundDevice.first { it == null } }
    }

    @Test
    fun theBetaChannelOffersItsOwnNewerReleaseAndSwitchingBackForgetsIt() = runBlocking<Unit> {
        openConfigOfTheVirtualMonitor(LocateDeviceViewModel())
        val firmware = program.koin.get<FirmwareUpdateViewModel>()
        firmware.bindDevice(mac)
        // Set before the check, so the check finds the beta release, 3, instead of the stable
        // release, 2.
        firmware.setUseBetaChannel(true)
        firmware.onCheckNewFirmware()
        withTimeout(10.seconds) { firmware.state.first { it == FirmwareUpdateState.UpdateAvailable } }
        assertEquals(3, firmware.latestFirmware.value)

        // Back to stable: what was found on beta is forgotten and must be checked again.
        firmware.setUseBetaChannel(false)
        // Read at once, without waiting: switching channels resets the state and drops the found
        // version synchronously.
        assertEquals(FirmwareUpdateState.Idle, firmware.state.value)
        assertNull(firmware.latestFirmware.value)
        // With no version found, the download fails immediately instead of starting.
        firmware.onDownloadNewFirmware()
        assertIs<FirmwareUpdateState.Failed>(firmware.state.value)
    }

    @Test
    fun aDeviceTheActionRefusesIsNotHeldAndARenameTheDeviceDoesNotAnswerIsReported() = runBlocking<Unit> {
        val picker = LocateDeviceViewModel()
        program.signInToClinic()
        program.koin.get<AppPreferences>().setExperimentalMode(true)
        picker.startLocating()
        withTimeout(20.seconds) { picker.deviceItems.first { it.isNotEmpty() } }
        // A device that is not listed cannot be selected.
        picker.selectItem(DeviceMacAndInterface("00:00:00:00:00:99", IOOperator.Interface.VIRTUAL))
        // The MAC is not among the listed items, so the selection stays null.
        assertNull(picker.selectedItem.value)

        // An action that accepts only NIBP monitors refuses the virtual ECG monitor.
        val refused = async(start = CoroutineStart.UNDISPATCHED) { picker.notifications.first() }
        // The filter receives the device's type. Rejecting INMONITOR_20 gives DeviceIsInvalid and
        // leaves DevicesHolder without the device, which the next two lines check.
        picker.holdDeviceAndStopLocate(virtual, { it == DeviceType.BPSCAN }) { error("must not be picked") }
        assertEquals(LocateDeviceNotifications.DeviceIsInvalid, withTimeout(5.seconds) { refused.await() })
        assertNull(program.koin.get<DevicesHolder>().getDeviceOrNull(mac))

        // Renaming: the virtual monitor does not answer the customisation command, so the screen
        // gets an error and keeps the old name.
        val opened = CompletableDeferred<Device>()
        // After the refusal, the same picker can still hold the device with a filter that accepts
        // it.
        picker.holdDeviceAndStopLocate(virtual, { true }) { opened.complete(it) }
        withTimeout(10.seconds) { opened.await() }
        val home = DeviceConfigHomeViewModel()
        home.bindToDevice(mac)
        withTimeout(10.seconds) { home.connectionState.first { it is ChannelStatus.Connected } }
        val config = DeviceConfigViewModel()
        config.bindToDevice(mac)
        delay(500)
        // Subscribes before the rename for the same reason as the notification collector above.
        val error = async(start = CoroutineStart.UNDISPATCHED) { config.getErrors().first() }
        config.updateFriendlyName("Sala 2")
        assertEquals(DeviceConfigError.FailedToConfigFriendlyName, withTimeout(10.seconds) { error.await() })
        // Still null, so the failed rename did not leave the new name in the view model.
        assertNull(config.getFriendlyName().value)
        home.disconnectDevice()
    }
}
