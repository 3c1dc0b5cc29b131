/*
 * Converts NIBP requests to and from StartNibp messages, narrowing fields to Short or Byte, so
 * out-of-range values wrap.
 */
package vet.inpulse.miroza.core.device.data.converters

import vet.inpulse.miroza.core.protocol.message.StartNibp
import vet.inpulse.shared.models.NibpProcedureRequest

fun NibpProcedureRequest.toMessage() = StartNibp(
    maxPressure.toShort(), slope.toShort(),
    finalCuffPressure.toByte(), minimumCurrent.toByte(),
    noCuffTime.toByte(), controlP, controlI,
    controlD
)

/**
 * Widening keeps the sign, so a Byte field sent as 200 comes back as -56.
 */
fun StartNibp.toDeviceData() = NibpProcedureRequest(
    maxPressure.toInt(), slope.toInt(), finalCuffPressure.toInt(), minimumCurrent.toInt(),
    noCuffTime.toInt(), controlP, controlI, controlD
)
