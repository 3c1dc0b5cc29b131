/*
 * Describes clinic branding for a report as one of two serializable variants, tagged by their
 * SerialName so a decoder restores the right class.
 */
package vet.inpulse.core.pdfBuilder.shared.models.common

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import vet.inpulse.shared.utils.ColorArgb
import vet.inpulse.shared.utils.ColorArgbAsHexStringSerializer

@Serializable
sealed interface ReportClinicInfo {

    /**
     * Only color is required; omitted optional fields decode as null.
     */
    @SerialName("V1")
    @Serializable
    data class V1(
        @Serializable(with = ColorArgbAsHexStringSerializer::class)
        val color: ColorArgb,
        val logoUrl: String? = null,
        val name: String? = null,
        val legalName: String? = null,
        val address: String? = null,
    ) : ReportClinicInfo

    /**
     * Same fields as V1 except detail in place of address.
     */
    @SerialName("V2")
    @Serializable
    data class V2(
        @Serializable(with = ColorArgbAsHexStringSerializer::class)
        val color: ColorArgb,
        val logoUrl: String? = null,
        val name: String? = null,
        val legalName: String? = null,
        val detail: String? = null,
    ) : ReportClinicInfo
}
