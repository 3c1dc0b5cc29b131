/*
 * Stores optional NIBP result, request and cuff size in a sealed, versioned type;
 * kotlinx.serialization tags each encoded object with its subclass's serial name, here "V1".
 */
package vet.inpulse.signalstore.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import vet.inpulse.core.models.record_data.NibpCuffSize
import vet.inpulse.shared.models.NibpProcedureRequest

@Serializable
sealed interface NibpMetadata {
    /**
     * All three values are nullable, so a record may omit any of them.
     */
    val result: NibpDataResult?
    val request: NibpProcedureRequest?
    val cuffSize: NibpCuffSize?

    @Serializable
    @SerialName("V1")
    data class V1(
        override val result: NibpDataResult?,
        override val request: NibpProcedureRequest?,
        override val cuffSize: NibpCuffSize?
    ) : NibpMetadata
}
