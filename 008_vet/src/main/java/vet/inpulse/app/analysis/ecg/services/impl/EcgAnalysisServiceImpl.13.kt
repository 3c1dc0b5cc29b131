package vet.inpulse.app.analysis.ecg.services.impl

import kotlin.time.measureTimedValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.currentCoroutineContext
import org.koin.core.component.KoinComponent
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisHandlerNotification
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisService
import vet.inpulse.app.shared.analysis.ecg.data.ElectrodeInversionCorrectionType
import vet.inpulse.app.shared.utils.NotificationProducer
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.miroza.core.util.EcgLeadCalculation
import vet.inpulse.shared.log.LoggerInterface

internal class EcgAnalysisServiceImpl(
    private val logger: LoggerInterface,
    private val scope: CoroutineScope,
) : EcgAnalysisService, NotificationProducer<EcgAnalysisHandlerNotification>,
    KoinComponent {

    private suspend fun processSingleWaveform(
        waveform: Map<EcgLead, FloatArray>,
        corrections: List<ElectrodeInversionCorrectionType>,
        useCabrera: Boolean
    ): Map<EcgLead, FloatArray> {
        val (expandedLeads, duration) = measureTimedValue {
            // ===== FASE 1: Corrección (secuencial) =====
            // Crítico: D3, aVF, aVL, aVR dependen de D1 y D2 correctos
            val (d1Data, d2Data) = applyCorrections(
                d1 = waveform[EcgLead.D1]!!,
                d2 = waveform[EcgLead.D2]!!,
                corrections = corrections
            )

            // ===== FASE 2: Derivaciones de extremidades en paralelo =====
            // Las 4 derivaciones (D3, aVF, aVL, aVR) son independientes entre sí
            val scope = CoroutineScope(currentCoroutineContext())
            val dispatcher = Dispatchers.Default
            val limbLeads = listOf(
                scope.async(dispatcher) { EcgLead.D3 to expandDerivation(d1Data, d2Data, EcgLeadCalculation::calculaBipolarD3) },
                scope.async(dispatcher) { EcgLead.aVF to expandDerivation(d1Data, d2Data, EcgLeadCalculation::calcula_aVF) },
                scope.async(dispatcher) { EcgLead.aVL to expandDerivation(d1Data, d2Data, EcgLeadCalculation::calcula_aVL) },
                scope.async(dispatcher) {
                    EcgLead.aVR to expandDerivation(d1Data, d2Data) { d1, d2 ->
                        val aVR = EcgLeadCalculation.calcula_aVR(d1, d2)
                        // The Cabrera display uses -aVR, so only its sign flips.
                        if (useCabrera) -aVR else aVR
                    }
                }
            ).awaitAll()

            // ===== ENSAMBLAJE FINAL (después de completar todo el procesamiento) =====
            val result = mutableMapOf<EcgLead, FloatArray>()
            result[EcgLead.D1] = d1Data // Signal correcto después de corrección
            result[EcgLead.D2] = d2Data // Signal correcto después de corrección

            // Precordiales y PAD: se agregan solo las presentes en el waveform
            val additionalLeads = (EcgLead.precordials + EcgLead.PAD).mapNotNull { lead ->
                waveform[lead]?.let { lead to it }
            }
            result.putAll(additionalLeads)
            // Limb leads are put last, so they replace any entry with the same key added above.
            result.putAll(limbLeads)
            result
        }

        logger.t { "Waveform processed in $duration, size: ${expandedLeads.size}, leads: ${expandedLeads.keys.joinToString()}" }

        return expandedLeads
    }

    /**
     * Combina D1 y D2 elemento a elemento con la función dada.
     *
     * @param d1 derivación D1
     * @param d2 derivación D2 (define el tamaño del resultado)
     * @param process función que combina los elementos correspondientes
     * @return nuevo array con el resultado
     */
    private fun expandDerivation(d1: FloatArray, d2: FloatArray, process: (Float, Float) -> Float): FloatArray {
        // The result takes D2's length. If D1 is shorter, this throws IndexOutOfBoundsException.
        return FloatArray(d2.size) { i ->
            process(d1[i], d2[i])
        }
    }

    /**
     * Aplica las correcciones sobre D1 y D2 en orden.
     *
     * En cada paso, D3 se deriva de la D1 y D2 del mismo paso (no de las originales).
     *
     * Correcciones soportadas:
     * - RA_LA: D1 = -D1, D2 = D3
     * - RA_LL: D1 = -D3, D2 = -D2
     * - LA_LL: swap D1 ↔ D2
     *
     * @return D1 y D2 corregidas
     */
    private fun applyCorrections(
        d1: FloatArray,
        d2: FloatArray,
        corrections: List<ElectrodeInversionCorrectionType>
    ): CorrectedDerivations {
        // Escribe en destination los valores de source con signo invertido
        fun negate(source: FloatArray, destination: FloatArray) {
            for (i in source.indices) {
                destination[i] = -source[i]
            }
        }

        // Work on copies so the in-place negations below never change the caller's waveform
        // arrays; with no corrections, D1 and D2 are still returned as copies.
        var currentD1 = d1.copyOf()
        var currentD2 = d2.copyOf()
        for (correction in corrections) {
            // D3 is built from this step's D1 and D2 before either is changed, so each correction
            // sees a consistent pair.
            val d3 = expandDerivation(currentD1, currentD2) { d1Value, d2Value ->
                EcgLeadCalculation.calculaBipolarD3(d1Value, d2Value)
            }
            when (correction) {
                ElectrodeInversionCorrectionType.RA_LA -> {
                    negate(currentD1, currentD1) // D1 = -D1
                    currentD2 = d3
                }
                ElectrodeInversionCorrectionType.RA_LL -> {
                    // Overwriting currentD1 is fine here because d3 was already computed from its
                    // old values.
                    negate(d3, currentD1) // D1 = -D3
                    negate(currentD2, currentD2) // D2 = -D2
                }
                ElectrodeInversionCorrectionType.LA_LL -> {
                    // This swaps references without copying. Applying LA_LL twice restores the
                    // order, e.g. D1=[1], D2=[3] becomes [3],[1] and then [1],[3].
                    val tmp = currentD1
                    currentD1 = currentD2
                    currentD2 = tmp  // D1 ↔ D2 (swap directo)
                }
            }
        }

        return CorrectedDerivations(currentD1, currentD2)
    }
}
