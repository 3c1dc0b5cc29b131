/*
 * Models a complex axis result: the method, the QRS and P degrees, and two leads, each with index
 * markers, a reference level and chart samples. The nested empty() factories build a zeroed
 * placeholder from the inside out, so the outer one relies on the lead, QRS and P ones.
 */
package vet.inpulse.app.shared.analysis.ecg.data

import vet.inpulse.core.models.model.EcgComplexAxisMethod
import vet.inpulse.core.models.model.EcgLead

data class EcgMorphologyComplexAxis(
    val method: EcgComplexAxisMethod,
    val qrsDegree: Float,
    val pDegree: Float,
    val firstLeadAxis: AxisLead,
    val secondLeadAxis: AxisLead,
) {

    data class AxisLead(val lead: EcgLead, val qrs: QRS, val p: P, val chartData: List<Float>) {

        data class QRS(
            val minIndex: Int,
            val maxIndex: Int,
            val initIndex: Int,
            val endIndex: Int,
            val ref: Float
        ) {

            companion object {
                fun empty(): QRS {
                    return QRS(0, 0, 0, 0, 0F)
                }
            }
        }

        data class P(val peakIndex: Int, val initIndex: Int, val endIndex: Int, val ref: Float) {

            companion object {
                fun empty(): P {
                    return P(0, 0, 0, 0F)
                }
            }
        }

        companion object {
            fun empty(): AxisLead {
                // A placeholder lead uses D1, zeroed markers and no chart samples.
                return AxisLead(EcgLead.D1, QRS.empty(), P.empty(), emptyList())
            }
        }
    }

    companion object {
        fun empty(): EcgMorphologyComplexAxis {
            // Both leads come from separate empty() calls, and SANTILLI is the default method.
            return EcgMorphologyComplexAxis(
                EcgComplexAxisMethod.SANTILLI,
                0F,
                0F,
                AxisLead.empty(),
                AxisLead.empty()
            )
        }
    }
}
