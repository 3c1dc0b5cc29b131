/*
 * One mutable sample: pressure and status are required, while filter1, filter2 and control default
 * to null.
 */
package vet.inpulse.miroza.core.protocol.message

import vet.inpulse.miroza.core.device.data.NibpStatus

data class NibpModuleSample(
    var bloodPressure: Float,
    var status: NibpStatus,
    var filter1: Float? = null,
    var filter2: Float? = null,
    var control: Float? = null
)
