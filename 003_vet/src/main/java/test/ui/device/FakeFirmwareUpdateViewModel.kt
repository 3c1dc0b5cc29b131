/*
 * Simulates a firmware update by driving a `FirmwareUpdateState` flow with timed coroutines
 * instead of device I/O. Each action sets its first state synchronously, then launches a coroutine
 * on a private scope that steps through progress states and ends in a final state. `bindDevice`
 * and `resetState` return the flows to their defaults, except `latestFirmware`, which nothing here
 * writes.
 */
package test.ui.device

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okio.Path
import vet.inpulse.app.firmwareUpdate.data.FirmwareUpdateState
import vet.inpulse.app.firmwareUpdate.viewModels.FirmwareUpdateViewModel
import vet.inpulse.miroza.core.io.IOOperator

/**
 * Fake firmware update view model that simulates checking, downloading and installing firmware.
 */
internal class FakeFirmwareUpdateViewModel : FirmwareUpdateViewModel {
    override val state: MutableStateFlow<FirmwareUpdateState> =
        MutableStateFlow(FirmwareUpdateState.Idle)
    override val latestFirmware: MutableStateFlow<Int?> =
        MutableStateFlow(null)
    override val downloadedFirmwareFile: MutableStateFlow<Path?> =
        MutableStateFlow(null)
    override val forceInstallFlag: MutableStateFlow<Boolean> =
        MutableStateFlow(false)
    override val useBetaChannel: MutableStateFlow<Boolean> =
        MutableStateFlow(false)
    override val deviceIOOperator: MutableStateFlow<IOOperator.Interface?> =
        MutableStateFlow(IOOperator.Interface.VIRTUAL)
    /**
     * The MAC address is ignored, so binding only resets the state.
     */
    override fun bindDevice(deviceMac: String) {
        resetState()
    }

    /**
     * `SupervisorJob` keeps a failure in one launched simulation from cancelling the other jobs in
     * this scope.
     */
    private val scope = CoroutineScope(SupervisorJob())
    override fun setForceInstall(force: Boolean) {
        forceInstallFlag.update { force }
    }

    override fun setUseBetaChannel(useBetaChannel: Boolean) {
        this.useBetaChannel.update { useBetaChannel }
    }

    /**
     * Shows `Checking` for about one second, then `UpdateAvailable`.
     */
    override fun onCheckNewFirmware() {
        state.value = FirmwareUpdateState.Checking
        scope.launch {
            delay(1000)
            state.value = FirmwareUpdateState.UpdateAvailable
        }
    }

    override fun onDownloadNewFirmware() {
        state.value = FirmwareUpdateState.DownloadingFirmware(progress = 0f)
        scope.launch {
            var progress = 0f
            val progressStep = 0.01f
            // Adding 0.01 per pass takes about 100 passes of 50 ms, so the download lasts roughly
            // five seconds before `RequestInstall`.
            while (progress < 1f) {
                progress += progressStep
                state.value = FirmwareUpdateState.DownloadingFirmware(progress = progress)
                delay(50)
            }
            state.value = FirmwareUpdateState.RequestInstall
        }
        state.update { FirmwareUpdateState.DownloadingFirmware(progress = 0f) }
    }

    override fun onInstallFirmware() {
        val fileSize = 10000L
        val progressStep = 0.01f
        // 10000 × 0.01 gives a fixed write speed of 100, reported unchanged in every install
        // state.
        val writeSpeed = (fileSize * progressStep).toLong()
        state.value = FirmwareUpdateState.InstallingFirmware(
            writtenBytes = 0L,
            totalBytes = fileSize,
            writeSpeed = writeSpeed,
            progress = 0f
        )
        scope.launch {
            var progress = 0f
            var writtenBytes = 0L
            while (progress < 1f) {
                progress += progressStep
                // Bytes written follow the progress: at 0.5 progress, 0.5 × 10000 = 5000.
                writtenBytes = (progress * fileSize).toLong()
                state.value = FirmwareUpdateState.InstallingFirmware(
                    writtenBytes = writtenBytes,
                    totalBytes = fileSize,
                    writeSpeed = writeSpeed,
                    progress = progress
                )
                // About 100 passes of 10 ms make the install take roughly one second.
                delay(10)
            }
            state.value = FirmwareUpdateState.Success(5)
        }
    }

    override fun resetState() {
        state.update { FirmwareUpdateState.Idle }
        downloadedFirmwareFile.update { null }
        forceInstallFlag.update { false }
        useBetaChannel.update { false }
        // Resets to null rather than to the `VIRTUAL` value the flow starts with.
        deviceIOOperator.update { null }
    }
}
