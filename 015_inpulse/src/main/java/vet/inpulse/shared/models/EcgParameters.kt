package vet.inpulse.shared.models

/**
 * Declares file-private unit labels for ECG speed and gain.
 */
private const val ecgSpeedUnit = "mm/s"
private const val ecgGainUnit = "mm/mV"
