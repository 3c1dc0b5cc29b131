/*
 * Models install progress as bytes written out of a total, ending in completion or in a failure
 * that carries its error.
 */
package vet.inpulse.app.firmwareUpdate.data

sealed interface FirmwareInstallProgress {

	data class Installing(
		val bytesWritten: Long,
		val totalBytes: Long
	) : FirmwareInstallProgress

	data object Completed : FirmwareInstallProgress
	data class Failed(val error: Throwable) : FirmwareInstallProgress
}
