/*
 * Maps each record type to the device types allowed to record it, combining three groups:
 * monitors, ECG devices and blood-pressure devices.
 */
package vet.inpulse.app.acquisition.shared.screens

import vet.inpulse.app.acquisition.getAppAcquisitionLogModule
import vet.inpulse.core.models.model.RecordType
import vet.inpulse.miroza.core.device.DeviceType
import vet.inpulse.shared.log.LoggerInterface

private val logger: LoggerInterface = getAppAcquisitionLogModule().getLogger("RecordAcquisitionScreen")

/**
 * ECG records accept monitors and ECGs, anesthetic records accept only monitors, and NIBP records
 * accept monitors and pressure devices; UNKNOWN accepts every type. The when has no else branch,
 * so a new RecordType value must be added here.
 */
private fun RecordType.allowedDeviceTypes(): List<DeviceType> = when (this) {
  RecordType.ECG_RECORD -> monitors + ecgs
  RecordType.ANESTHETIC_RECORD -> monitors
  RecordType.NIBP_RECORD -> monitors + bps
  RecordType.UNKNOWN -> DeviceType.all()
}

/**
 * Each getter builds a fresh list on every access.
 */
private val ecgs: List<DeviceType>
  get() = listOf(DeviceType.AGILE, DeviceType.AGILE_V2, DeviceType.INCARDIO, DeviceType.INCARDIO_CS, DeviceType.INCARDIO_V3)

private val monitors: List<DeviceType>
  get() = listOf(DeviceType.INMONITOR_BASIC, DeviceType.INMONITOR_20,)

private val bps: List<DeviceType>
  get() = listOf(DeviceType.BPSCAN, DeviceType.BPSCAN_V2, DeviceType.BPSCAN_S_V1)
