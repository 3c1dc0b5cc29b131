/*
 * Drives a firmware update of one held device through three user-triggered steps that must run in
 * order. onCheckNewFirmware stores the latest cloud release; onDownloadNewFirmware needs that
 * release to fetch or reuse a binary; onInstallFirmware needs both the release and the file to
 * flash over OTA. Each step reports progress and outcome through the state flow, and failures
 * become FirmwareUpdateState.Failed with a reason for that step. Every step runs through
 * launchOperation, which cancels the job before it. bindDevice, setUseBetaChannel and resetState
 * clear the stored release and file so a stale one is not carried to another device or channel.
 */
package vet.inpulse.app.firmwareUpdate.viewModels

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.time.TimeSource
import okio.FileSystem
import okio.Path
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import vet.inpulse.app.firmwareUpdate.data.FirmwareUpdateState
import vet.inpulse.app.firmwareUpdate.data.FirmwareUpdateState.FailReason
import vet.inpulse.app.firmwareUpdate.firmwareUpdateLogModule
import vet.inpulse.app.shared.utils.DevicesHolder
import vet.inpulse.core.client.shared.cloud.CloudFirmwareInfo
import vet.inpulse.core.client.shared.cloud.FirmwareGetter
import vet.inpulse.miroza.core.device.firmware.OtaStatus
import vet.inpulse.miroza.core.device.module.OtaModule
import vet.inpulse.miroza.core.device.types.Device
import vet.inpulse.miroza.core.io.IOOperator
import vet.inpulse.shared.cloud.DownloadProgress
import vet.inpulse.shared.log.LoggerInterface

/**
 * Firmware update of a real device held by [DevicesHolder]: checks the latest release on the cloud
 * (through [firmwareGetter], on the stable or beta channel), downloads it into [cachePath] (reusing
 * an already cached binary) and flashes it over the device's [OtaModule].
 *
 * Work runs in [scope], which is cancelled when the screen model is disposed. Only one operation
 * runs at a time: starting one cancels the previous.
 */
class RealDeviceFirmwareUpdateViewModel(
    private val firmwareGetter: FirmwareGetter,
    private val scope: CoroutineScope,
    private val cachePath: Path,
    private val fileSystem: FileSystem,
) : FirmwareUpdateViewModel, KoinComponent {

    /**
     * Koin's inject resolves the holder lazily, on the first bindDevice call.
     */
    private val devicesHolder: DevicesHolder by inject()
    private val logger: LoggerInterface = firmwareUpdateLogModule.getLogger(this::class)

    /**
     * Set only by bindDevice. It stays null if the MAC is unknown, and later steps then fail with
     * their own reason.
     */
    private var device: Device? = null
    /**
     * Written by a successful check and read by download and install. Both fail immediately while
     * it is null.
     */
    private var latestFirmwareInfo: CloudFirmwareInfo? = null
    /**
     * The single running operation. launchOperation, setUseBetaChannel and resetState cancel it.
     */
    private var currentJob: Job? = null

    private val _state = MutableStateFlow<FirmwareUpdateState>(FirmwareUpdateState.Idle)
    override val state: StateFlow<FirmwareUpdateState> = _state.asStateFlow()

    private val _latestFirmware = MutableStateFlow<Int?>(null)
    override val latestFirmware: StateFlow<Int?> = _latestFirmware.asStateFlow()

    private val _downloadedFirmwareFile = MutableStateFlow<Path?>(null)
    override val downloadedFirmwareFile: StateFlow<Path?> = _downloadedFirmwareFile.asStateFlow()

    private val _forceInstallFlag = MutableStateFlow(false)
    override val forceInstallFlag: StateFlow<Boolean> = _forceInstallFlag.asStateFlow()

    /**
     * Read straight from firmwareGetter, so setUseBetaChannel compares against the channel the
     * getter currently holds.
     */
    override val useBetaChannel: StateFlow<Boolean> = firmwareGetter.getUseBetaChannel()

    private val _deviceIOOperator = MutableStateFlow<IOOperator.Interface?>(null)
    override val deviceIOOperator: StateFlow<IOOperator.Interface?> = _deviceIOOperator.asStateFlow()

    override fun bindDevice(deviceMac: String) {
        // Resetting first cancels any operation on the previous device and drops its release, file
        // and force flag.
        resetState()
        val device = devicesHolder.getDeviceOrNull(deviceMac)
        if (device == null) {
            logger.w { "No held device with MAC $deviceMac to update" }
        }
        this.device = device
        _deviceIOOperator.update { device?.`interface` }
    }

    override fun setForceInstall(force: Boolean) {
        _forceInstallFlag.update { force }
    }

    /**
     * Switching channel forgets the release found on the other one, so a new check is needed.
     */
    override fun setUseBetaChannel(useBetaChannel: Boolean) {
        // Returning early when nothing changes keeps a running check or download from being
        // cancelled for nothing.
        if (this.useBetaChannel.value == useBetaChannel) return
        firmwareGetter.setUseBetaChannel(useBetaChannel)
        currentJob?.cancel()
        latestFirmwareInfo = null
        _latestFirmware.update { null }
        _downloadedFirmwareFile.update { null }
        _state.update { FirmwareUpdateState.Idle }
    }

    /**
     * An update is available when the latest release is newer than the device's firmware, or
     * whatever its version when the force flag is set.
     */
    override fun onCheckNewFirmware() {
        // Fails synchronously without launching, so no job is started or cancelled.
        val device = device ?: return fail(FailReason.CHECK_FAILED, IllegalStateException("No device bound"))
        launchOperation {
            _state.update { FirmwareUpdateState.Checking }
            val info = try {
                firmwareGetter.getLatestFirmwareInfo(device.deviceInfo.deviceType.deviceTypeByte)
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                logger.e(e) { "Failed to check the latest firmware of ${device.deviceInfo}" }
                fail(FailReason.CHECK_FAILED, e)
                return@launchOperation
            }
            latestFirmwareInfo = info
            _latestFirmware.update { info.version }
            val currentVersion = device.deviceInfo.firmwareVersion
            logger.i { "Latest firmware ${info.version}, device has $currentVersion" }
            _state.update {
                // The force flag is read when the check finishes. Latest 12 on a device with 11
                // gives UpdateAvailable. Latest 11 on 11 gives UpToDate(11) unless force is set.
                if (info.version > currentVersion || _forceInstallFlag.value) {
                    FirmwareUpdateState.UpdateAvailable
                } else {
                    FirmwareUpdateState.UpToDate(currentVersion)
                }
            }
        }
    }

    /**
     * A binary already in the cache is used as is; otherwise it is downloaded into [cachePath] as
     * "<hwType>-<version>.bin". Once the file is ready the view is asked to request the install.
     */
    override fun onDownloadNewFirmware() {
        val info = latestFirmwareInfo
            ?: return fail(FailReason.DOWNLOAD_FAILED, IllegalStateException("No firmware release checked"))
        launchOperation {
            // A cached binary skips the download and its progress states and goes straight to
            // RequestInstall.
            val cached = firmwareGetter.getCachedFirmwareFileOrNull(info)
            if (cached != null) {
                logger.i { "Using cached firmware $cached" }
                _downloadedFirmwareFile.update { cached }
                _state.update { FirmwareUpdateState.RequestInstall }
                return@launchOperation
            }
            val firmwareFile = cachePath / "${info.hwType}-${info.version}.bin"
            _state.update { FirmwareUpdateState.DownloadingFirmware(progress = 0f) }
            try {
                // The cache directory may not exist yet, and the download writes the file straight
                // into it.
                fileSystem.createDirectories(cachePath)
                firmwareGetter.download(info, firmwareFile).collect { progress ->
                    when (progress) {
                        // A null percent is shown as 0 rather than leaving the previous value.
                        DownloadProgress.NotStarted -> Unit
                        is DownloadProgress.Downloading ->
                            _state.update { FirmwareUpdateState.DownloadingFirmware(progress.percent ?: 0f) }

                        // The file is published before RequestInstall, so an install started in
                        // response already finds it in _downloadedFirmwareFile.
                        DownloadProgress.Completed -> {
                            _downloadedFirmwareFile.update { firmwareFile }
                            _state.update { FirmwareUpdateState.RequestInstall }
                        }

                        is DownloadProgress.Failed -> {
                            logger.e(progress.error) { "Failed to download firmware ${info.version}" }
                            // Removes the partial file; mustExist = false tolerates a file that
                            // was never created.
                            fileSystem.delete(firmwareFile, mustExist = false)
                            fail(FailReason.DOWNLOAD_FAILED, progress.error)
                        }
                    }
                }
            } catch (e: kotlinx.coroutines.CancellationException) {
                // The partial file is also removed on cancellation, and the exception is rethrown
                // so the job ends as cancelled rather than failed.
                fileSystem.delete(firmwareFile, mustExist = false)
                throw e
            } catch (e: Exception) {
                logger.e(e) { "Failed to download firmware ${info.version}" }
                fileSystem.delete(firmwareFile, mustExist = false)
                fail(FailReason.DOWNLOAD_FAILED, e)
            }
        }
    }

    /**
     * Flashes the downloaded file over OTA, reporting the written bytes and the mean write speed in
     * bytes per second.
     */
    override fun onInstallFirmware() {
        val device = device
        // A missing device or one without OTA support both end as FAILED_TO_INSTALL.
        val otaModule = device as? OtaModule
            ?: return fail(FailReason.FAILED_TO_INSTALL, UnsupportedOperationException("Device does not support OTA updates"))
        val info = latestFirmwareInfo
            ?: return fail(FailReason.FAILED_TO_INSTALL, IllegalStateException("No firmware release checked"))
        val firmwareFile = _downloadedFirmwareFile.value
            ?: return fail(FailReason.FAILED_TO_INSTALL, IllegalStateException("No firmware file downloaded"))
        launchOperation {
            // The file size is only an initial estimate, 0 if the metadata is unreadable.
            // totalSize from the first OtaUpdate replaces it.
            val totalBytes = fileSystem.metadataOrNull(firmwareFile)?.size ?: 0L
            _state.update { FirmwareUpdateState.InstallingFirmware(0f, totalBytes, 0L, 0L) }
            val start = TimeSource.Monotonic.markNow()
            try {
                otaModule.flashFirmwareOta(firmwareFile, info.version, device.deviceInfo.deviceType).collect { status ->
                    when (status) {
                        is OtaStatus.OtaImageVerified -> logger.i { "Firmware image verified: ${status.firmwareInfo}" }
                        OtaStatus.OtaStarted -> logger.i { "OTA started" }
                        is OtaStatus.OtaUpdate -> {
                            // Whole milliseconds are converted to seconds. For example, 40 000
                            // bytes after 2 000 ms give 20 000 B/s. Under 1 ms the elapsed time is
                            // 0, and the speed is reported as 0 instead of dividing by zero.
                            val elapsedSeconds = start.elapsedNow().inWholeMilliseconds / 1000.0
                            val speed = if (elapsedSeconds > 0) (status.written / elapsedSeconds).toLong() else 0L
                            // Progress is a fraction from 0 to 1, for example 40 000 of 160 000
                            // bytes gives 0.25. A zero total yields 0.
                            val total = status.totalSize.toLong()
                            _state.update {
                                FirmwareUpdateState.InstallingFirmware(
                                    progress = if (total > 0) status.written.toFloat() / total else 0f,
                                    totalBytes = total,
                                    writtenBytes = status.written.toLong(),
                                    writeSpeed = speed,
                                )
                            }
                        }

                        OtaStatus.OtaSuccess -> {
                            logger.i { "Firmware ${info.version} installed" }
                            _state.update { FirmwareUpdateState.Success(info.version) }
                        }

                        is OtaStatus.OtaError -> {
                            logger.e(status.error) { "Failed to install firmware ${info.version}" }
                            // Only the state changes to Failed here; the collection of the flow
                            // itself is not stopped by this branch.
                            fail(FailReason.FAILED_TO_INSTALL, status.error)
                        }
                    }
                }
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                logger.e(e) { "Failed to install firmware ${info.version}" }
                fail(FailReason.FAILED_TO_INSTALL, e)
            }
        }
    }

    override fun resetState() {
        // Cancels the running job before clearing the values it may still write, then returns
        // every flow to its initial value. The bound device and deviceIOOperator are kept.
        currentJob?.cancel()
        currentJob = null
        latestFirmwareInfo = null
        _state.update { FirmwareUpdateState.Idle }
        _latestFirmware.update { null }
        _downloadedFirmwareFile.update { null }
        _forceInstallFlag.update { false }
    }

    override fun onDispose() {
        // Once the scope is cancelled, any later launchOperation creates a job that is already
        // cancelled, so no further step runs.
        scope.cancel()
    }

    /**
     * Cancellation is cooperative: the previous job may still run until its next suspension point
     * while the new one starts.
     */
    private fun launchOperation(block: suspend CoroutineScope.() -> Unit) {
        currentJob?.cancel()
        currentJob = scope.launch(block = block)
    }

    /**
     * Only publishes Failed. It neither logs nor cancels currentJob, so callers log the error
     * themselves first.
     */
    private fun fail(reason: FailReason, error: Throwable) {
        _state.update { FirmwareUpdateState.Failed(reason, error) }
    }
}
