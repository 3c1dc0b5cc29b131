/*
 * Reads and writes an extended device-info record as tag-length-value entries: a tag byte, a size
 * byte, then the payload. tryDeserialize fills whichever fields appear until the source runs out.
 * serialize writes an entry only for non-null fields. Battery and Wi-Fi status payloads go through
 * InPulseProtocolV2, and one scratch buffer is reused for every entry.
 */
package vet.inpulse.miroza.core.protocol.message

import okio.Buffer
import okio.BufferedSink
import okio.BufferedSource
import okio.utf8Size

import vet.inpulse.miroza.core.device.data.BatteryInfo
import vet.inpulse.miroza.core.device.data.WifiConfiguration
import vet.inpulse.miroza.core.device.data.WifiStatus
import vet.inpulse.miroza.core.protocol.InPulseProtocolV2

object ExtendedMyInfoDeserializer {
    fun tryDeserialize(source: BufferedSource): ExtendedMyInfo? {
        // An empty source yields null rather than a record with every field null.
        if(source.exhausted()) return null

        var serialNumber: String? = null
        var friendlyName: String? = null
        var batteryInfo: BatteryInfo? = null
        var wifiConfiguration: WifiConfiguration? = null
        var wifiStatus: WifiStatus? = null

        // Entries may come in any order, and a repeated tag overwrites the earlier value.
        while(!source.exhausted()) {
            val key = source.readByte()
            val typeLength = source.readByte()
            // If fewer bytes are buffered than the declared size, parsing stops and returns the
            // fields decoded so far.
            if(!source.request(typeLength.toLong())) break

            // Known tags decode their own payload and ignore typeLength. Only unknown tags are
            // skipped by it, so the next tag can still be read.
            val type = ExtendedMyInfoFields.fromByte(key)
            when(type) {
                ExtendedMyInfoFields.SERIAL_NUMBER -> {
                    // String entries hold an inner length byte before the UTF-8 text. For example,
                    // a 5-byte name has size 6 and inner length 5.
                    val length = source.readByte().toLong()
                    serialNumber = source.readUtf8(length)
                }
                ExtendedMyInfoFields.FRIENDLY_NAME -> {
                    val length = source.readByte().toLong()
                    friendlyName = source.readUtf8(length)
                }
                ExtendedMyInfoFields.BATTERY_INFO_V2 -> {
                    val infoMessage = InPulseProtocolV2.deserializeBatteryInfoV2(source)
                    // A failed battery decode leaves batteryInfo unchanged.
                    infoMessage.onSuccess {
                        it as BatteryInfoMessage
                        batteryInfo = it.info
                    }
                }
                ExtendedMyInfoFields.WIFI_CONFIGURATION_V1 -> {
                    wifiConfiguration = InPulseProtocolV2.deserializeWifiConfiguration(source)
                }
                ExtendedMyInfoFields.WIFI_CONNECTION_INFO_V1 -> {
                    wifiStatus = InPulseProtocolV2.deserializeWifiStatus(source)
                }
                ExtendedMyInfoFields.UNKNOWN -> {
                    source.skip(typeLength.toLong())
                }
            }
        }

        return ExtendedMyInfo(serialNumber, friendlyName, batteryInfo, wifiConfiguration, wifiStatus)
    }

    /**
     * Writes entries in the order serial number, friendly name, battery, Wi-Fi configuration,
     * Wi-Fi status. Each size byte counts only the payload after it.
     */
    fun serialize(sink: BufferedSink, message: ExtendedMyInfo) {
        val buf = Buffer()
        message.serialNumber?.let {
            // length in UTF-8 bytes
            val len = it.utf8Size().toInt()

            sink.apply {
                //tag
                writeByte(ExtendedMyInfoFields.SERIAL_NUMBER.typeByte.toInt())
                //size
                writeByte(len + 1)
                //value
                writeByte(len)
                writeUtf8(it)
            }
        }
        message.friendlyName?.let {
            // length in UTF-8 bytes
            val len = it.utf8Size().toInt()

            sink.apply {
                //tag
                writeByte(ExtendedMyInfoFields.FRIENDLY_NAME.typeByte.toInt())
                //size
                writeByte(len + 1)
                //value
                writeByte(len)
                writeUtf8(it)
            }
        }
        message.batteryInfo?.let {
            // The payload is staged in buf first, so its byte count is known before the size byte.
            InPulseProtocolV2.serializeBatteryInfoV2(buf, it)

            sink.apply {
                writeByte(ExtendedMyInfoFields.BATTERY_INFO_V2.typeByte.toInt())
                writeByte(buf.size.toInt())
                writeAll(buf)
            }

            // Clearing buf keeps this payload out of the next entry.
            buf.clear()
        }

        message.wifiConfig?.let {
            it.also {
                // The Wi-Fi configuration is encoded inline as an SSID length byte, the SSID text,
                // then the auth mode byte.
                buf.writeByte(it.ssid.length)
                buf.writeUtf8(it.ssid)
                buf.writeByte(it.wifiAuthMode.byte)
            }

            sink.apply {
                writeByte(ExtendedMyInfoFields.WIFI_CONFIGURATION_V1.typeByte.toInt())
                writeByte(buf.size.toInt())
                writeAll(buf)
            }

            buf.clear()
        }

        message.wifiConnectionInfo?.let {
            InPulseProtocolV2.serializeWifiStatus(it, buf)

            sink.apply {
                writeByte(ExtendedMyInfoFields.WIFI_CONNECTION_INFO_V1.typeByte.toInt())
                writeByte(buf.size.toInt())
                writeAll(buf)
            }

            buf.clear()
        }
    }
}
