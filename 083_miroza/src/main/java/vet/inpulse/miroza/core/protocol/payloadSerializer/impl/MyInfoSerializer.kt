/*
 * Encodes and decodes the device-info message: protocol version, device type and firmware version
 * as single bytes, followed by the MAC address as UTF-8 text. Decoding builds the basic record
 * first. It then lets ExtendedMyInfoDeserializer read whatever follows, and keeps only the basic
 * fields when that returns null.
 */
package vet.inpulse.miroza.core.protocol.payloadSerializer.impl

import okio.BufferedSink
import okio.BufferedSource
import vet.inpulse.miroza.core.locator.bluetooth.RemoteAddress
import vet.inpulse.miroza.core.protocol.message.ExtendedMyInfoDeserializer
import vet.inpulse.miroza.core.protocol.message.MyInfo
import vet.inpulse.miroza.core.protocol.payloadSerializer.MessagePayloadSerializer

internal object MyInfoSerializer : MessagePayloadSerializer<MyInfo> {

    override fun serializePayload(sink: BufferedSink, message: MyInfo) {
        sink.apply {
            writeByte(message.protocolVersion)
            writeByte(message.deviceTypeByte.toInt())
            writeByte(message.firmwareVersion)
            writeUtf8(message.macAddress.macAddress)
        }
    }

    override fun deserializePayload(source: BufferedSource): MyInfo {
        // The address is read as exactly 17 UTF-8 bytes, the length of a colon-separated MAC such
        // as AA:BB:CC:DD:EE:FF, and then upper-cased.
        val basicMyInfo = MyInfo(
            protocolVersion = source.readByte().toInt(),
            deviceTypeByte = source.readByte(),
            firmwareVersion = source.readByte().toInt(),
            macAddress = RemoteAddress(source.readUtf8(17L).uppercase())
        )
        // Any extended fields replace the defaults in a copy of the basic record; the three
        // version and type bytes are already consumed by this point.
        return ExtendedMyInfoDeserializer.tryDeserialize(source)?.let {
            basicMyInfo.copy(
                serialNumber = it.serialNumber,
                friendlyName = it.friendlyName,
                batteryInfo = it.batteryInfo,
                wifiConfig = it.wifiConfig,
                wifiStatus = it.wifiConnectionInfo,
            )
        } ?: basicMyInfo
    }
}
