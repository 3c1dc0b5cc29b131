/*
 * Sample source for the NIBP module that may yield null samples and accepts procedure requests.
 */
package vet.inpulse.miroza.core.util.data_generator

import vet.inpulse.miroza.core.protocol.message.NibpModuleSample
import vet.inpulse.shared.models.NibpProcedureRequest

interface NibpSampleGenerator : SampleGenerator<NibpModuleSample?> {
    fun requestNibpProcedure(request: NibpProcedureRequest)
}
