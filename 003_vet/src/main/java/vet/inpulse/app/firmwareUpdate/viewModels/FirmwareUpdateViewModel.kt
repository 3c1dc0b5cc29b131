package vet.inpulse.app.firmwareUpdate.viewModels

import cafe.adriel.voyager.core.model.ScreenModel
import kotlinx.coroutines.flow.StateFlow
import okio.Path
import vet.inpulse.app.firmwareUpdate.data.FirmwareUpdateState
import vet.inpulse.miroza.core.io.IOOperator

/**
 * Firmware update state and actions for one device; bindDevice takes the device MAC and comes
 * before any check, download or install.
 */
interface FirmwareUpdateViewModel : ScreenModel {

    val state: StateFlow<FirmwareUpdateState>
    /** Null until a check finds the latest release. */
    val latestFirmware: StateFlow<Int?>
    /** Null until the release's binary is downloaded (or found in the cache). */
    val downloadedFirmwareFile: StateFlow<Path?>
    val forceInstallFlag: StateFlow<Boolean>
    val useBetaChannel: StateFlow<Boolean>
    /**
     * Null until a device is bound, so callers must handle the null case before talking to the
     * device.
     */
    val deviceIOOperator: StateFlow<IOOperator.Interface?>

    fun bindDevice(deviceMac: String)
    fun setForceInstall(force: Boolean)
    fun setUseBetaChannel(useBetaChannel: Boolean)
    fun onCheckNewFirmware()
    fun onDownloadNewFirmware()
    fun onInstallFirmware()
    fun resetState()
}
