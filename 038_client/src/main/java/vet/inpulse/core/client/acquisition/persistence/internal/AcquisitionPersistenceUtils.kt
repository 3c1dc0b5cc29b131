/*
 * Builds version-1 device metadata from a located device's info by copying its type byte, its type
 * name as text, its MAC address and its firmware version.
 */
package vet.inpulse.core.client.acquisition.persistence.internal

import vet.inpulse.core.models.model.DeviceMetadata
import vet.inpulse.miroza.core.locator.DeviceInfo

internal fun DeviceInfo.extractMetadata(): DeviceMetadata = DeviceMetadata.V1(
    hardwareByte = this.deviceType.deviceTypeByte,
    name = this.deviceType.toString(),
    macAddress = this.macAddress,
    firmwareVersion = this.firmwareVersion,
)
