package vet.inpulse.app.firmwareUpdate.data

sealed interface FirmwareUpdateState {
	/**
	 * Idle is the starting state before any check runs.
	 */
	data object Idle : FirmwareUpdateState
	data object Checking : FirmwareUpdateState
	data class UpToDate(val version: Int) : FirmwareUpdateState
	data object UpdateAvailable : FirmwareUpdateState

	/** Downloading the firmware from the cloud. */
	data class DownloadingFirmware(val progress: Float) : FirmwareUpdateState

	/** Writing firmware bytes to the peripheral. */
	data class InstallingFirmware(
		val progress: Float,
		val totalBytes: Long,
		val writtenBytes: Long,
		val writeSpeed: Long
	) : FirmwareUpdateState

	/** Asks the view to handle the install request. */
	data object RequestInstall: FirmwareUpdateState

	data class Success(val firmwareVersion: Int) : FirmwareUpdateState
	/**
	 * reason tells which stage failed, while error keeps the underlying exception.
	 */
	data class Failed(val reason: FailReason, val error: Throwable) : FirmwareUpdateState

	/**
	 * UNKNOWN covers failures outside the check, download and install stages.
	 */
	enum class FailReason {
		CHECK_FAILED,
		DOWNLOAD_FAILED,
		FAILED_TO_INSTALL,
		UNKNOWN
	}
}
