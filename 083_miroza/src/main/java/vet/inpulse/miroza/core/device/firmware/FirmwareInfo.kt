/*
 * Text build fields read from a validated firmware image header.
 */
package vet.inpulse.miroza.core.device.firmware

data class FirmwareInfo(
    val version: String,
    val projectName: String,
    val compileTime: String,
    val compileDate: String,
    val sdkVersion: String,
)
