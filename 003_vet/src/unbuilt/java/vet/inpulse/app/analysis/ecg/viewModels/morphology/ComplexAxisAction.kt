/*
 * Builds one EcgMorphologyComplexAxis from two leads and replaces the manager's complexAxis state
 * with it. The first lead is always impl.complexFirstLead, and the second is passed in. For each
 * lead, the caller's QRS and P numbers are combined with that lead's stored markers, parameters
 * and sample data. So markers, parameters and leadsData must already hold entries for both leads
 * before invoke runs.
 */
package vet.inpulse.app.analysis.ecg.viewModels.morphology

import kotlinx.coroutines.flow.update
import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyComplexAxis
import vet.inpulse.core.models.model.EcgComplexAxisMethod
import vet.inpulse.core.models.model.EcgLead

/** Builds the complex axis from the first complex lead and the given second lead. */
internal class ComplexAxisAction(
    private val impl : EcgMorphologyAnalysisManagerImpl,
) : suspend (
    EcgComplexAxisMethod,
    EcgLead,
    Float,
    Float,
    Int,
    Int,
    Int,
    Int,
    Int,
    Int,
) -> Unit {
    /**
     * Arguments map by position: minQRSFirst and minQRSSecond become each QRS index, maxQRSFirst
     * and maxQRSSecond become h, and pFirst and pSecond become each P index.
     */
    override suspend fun invoke(
        method: EcgComplexAxisMethod,
        secondLead: EcgLead,
        qrsDegree: Float,
        pDegree: Float,
        minQRSFirst: Int,
        maxQRSFirst: Int,
        pFirst: Int,
        minQRSSecond: Int,
        maxQRSSecond: Int,
        pSecond: Int
    ) {
        // getValue throws NoSuchElementException when a lead has no entry; these snapshots are
        // taken once, before the update, so later changes to the maps are not reflected.
        val markersFirstLead = impl.markers.value.getValue(impl.complexFirstLead)
        val parametersFirstLead = impl.parameters.value.getValue(impl.complexFirstLead)
        val markersSecondLead = impl.markers.value.getValue(secondLead)
        val parametersSecondLead = impl.parameters.value.getValue(secondLead)
        // The previous axis is not read and is replaced whole; if secondLead equals
        // complexFirstLead, both sides are filled from the same entries.
        impl.complexAxis.update {
            EcgMorphologyComplexAxis(
                method = method,
                degreeQRS = qrsDegree,
                degreeP = pDegree,
                first = EcgMorphologyComplexAxis.AxisLead(
                    lead = impl.complexFirstLead,
                    qrs = EcgMorphologyComplexAxis.AxisLead.QRS(
                        index = minQRSFirst,
                        h = maxQRSFirst,
                        init = markersFirstLead.qrsInit,
                        end = markersFirstLead.qrsEnd,
                        ref = parametersFirstLead.qrsRef
                    ),
                    p = EcgMorphologyComplexAxis.AxisLead.P(
                        index = pFirst,
                        init = markersFirstLead.pInit,
                        end = markersFirstLead.pEnd,
                        ref = parametersFirstLead.pRef
                    ),
                    data = impl.leadsData.getValue(impl.complexFirstLead).asList(),
                ),
                second = EcgMorphologyComplexAxis.AxisLead(
                    lead = secondLead,
                    qrs = EcgMorphologyComplexAxis.AxisLead.QRS(
                        index = minQRSSecond,
                        h = maxQRSSecond,
                        init = markersSecondLead.qrsInit,
                        end = markersSecondLead.qrsEnd,
                        ref = parametersSecondLead.qrsRef
                    ),
                    p = EcgMorphologyComplexAxis.AxisLead.P(
                        index = pSecond,
                        init = markersSecondLead.pInit,
                        end = markersSecondLead.pEnd,
                        ref = parametersSecondLead.pRef
                    ),
                    data = impl.leadsData.getValue(secondLead).asList(),
                ),
            )
        }
    }
}
