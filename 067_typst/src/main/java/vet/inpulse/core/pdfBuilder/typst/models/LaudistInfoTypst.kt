/*
 * Holds a laudist's signature file, name and registry for serialization, in two tagged versions
 * that differ only in the name's type.
 */
package vet.inpulse.core.pdfBuilder.typst.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import vet.inpulse.core.pdfBuilder.shared.models.PdfBuilderDisplayField

@Serializable
sealed interface LaudistInfoTypst {

    /**
     * Every field defaults to null, so any may be absent when decoding.
     */
    @Serializable
    @SerialName("V1")
    data class V1(
        val signatureFile: String? = null,
        val name: String? = null,
        val registry: String? = null,
    ) : LaudistInfoTypst

    /**
     * Serialized with the tag "V2"; its name is a PdfBuilderDisplayField rather than a plain
     * string.
     */
    @Serializable
    @SerialName("V2")
    data class V2(
        val signatureFile: String? = null,
        val name: PdfBuilderDisplayField? = null,
        val registry: String? = null,
    ) : LaudistInfoTypst
}
