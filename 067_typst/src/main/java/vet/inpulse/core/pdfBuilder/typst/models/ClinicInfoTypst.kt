package vet.inpulse.core.pdfBuilder.typst.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The clinic block of a report header as the templates read it: the colour as an HTML string and
 * the logo as a file under the Typst root (null when there is none). V1 carries the address, V2 a
 * free detail line.
 */
@Serializable
sealed interface ClinicInfoTypst {

    /**
     * Only clinicColor is required. All other fields default to null, so JSON without them still
     * decodes.
     */
    @Serializable
    @SerialName("V1")
    data class V1(
        val clinicColor: String,
        val clinicLogoFile: String? = null,
        val name: String? = null,
        val legalName: String? = null,
        val address: String? = null,
    ) : ClinicInfoTypst

    /**
     * Same fields as V1, with address replaced by detail. The serial name tells the reader which
     * shape it holds.
     */
    @Serializable
    @SerialName("V2")
    data class V2(
        val clinicColor: String,
        val clinicLogoFile: String? = null,
        val name: String? = null,
        val legalName: String? = null,
        val detail: String? = null,
    ) : ClinicInfoTypst
}
