/*
 * Asks a connected device for its protocol version, MAC address and firmware reply concurrently,
 * then combines the three answers into a MyInfo. It sends a Disconnect at the end.
 */
package vet.inpulse.miroza.core.locator

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

import vet.inpulse.miroza.core.io.interactor.Interactor
import vet.inpulse.miroza.core.protocol.message.Disconnect
import vet.inpulse.miroza.core.protocol.message.Message
import vet.inpulse.miroza.core.protocol.message.MyInfo

private suspend fun Interactor.tryToBuildDeviceInfoUsingLegacyMode(
    connectMsg: Message,
): MyInfo? = coroutineScope {
    // get protocol version
    val protocolVersionDef = async { requestProtocolVersion(connectMsg) }

    // get MAC address, hardware version and firmware version number
    val macAddressDef = async { requestMacAddress() }
    val fwVersionDef = async { requestFirmwareVersion() }

    // await protocol version code
    val protocolVersion = protocolVersionDef.await()

    // The finally block sends Disconnect whether the MAC and firmware awaits return or throw.
    try {
        val macAddress = macAddressDef.await()
        val fwVersion = fwVersionDef.await()

        // Any missing answer gives null rather than a partial MyInfo. Both hardwareByte and
        // firmwareVersion come from the single firmware reply.
        if (protocolVersion == null || macAddress == null || fwVersion == null) null
        else MyInfo(protocolVersion, fwVersion.hardwareByte, fwVersion.firmwareVersion, macAddress)
    } finally {
        // disconnect
        sendAndCheckAckOrNack(Disconnect)
    }
}
