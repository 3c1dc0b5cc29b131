/*
 * Copies one ECG sample per lead into per-lead circular chart buffers, with one entry point per
 * device layout. Each call appends one value to each buffer it touches, so the buffer order must
 * match the lead order below and the list must be long enough: 12 buffers for 12-lead, 7 for
 * monitor and Agile, 3 for Holter.
 */
package vet.inpulse.app.acquisition.shared.utils

import vet.inpulse.krafiks.CircularFloatArray
import vet.inpulse.shared.models.EcgLeadData

object EcgAcquisitionUtils {
    private fun addBipolarAndMonopolarLeads(
        data: EcgLeadData,
        chartBuffers: List<CircularFloatArray>,
        useCabreraSystem: Boolean
    ) {
        // In the Cabrera display aVR is shown inverted, so its sign is flipped here.
        val finalAVR = if (useCabreraSystem) -data.AVR else data.AVR

        // I, II, III, aVR, aVL, aVF
        chartBuffers[0].addData(data.D1)
        chartBuffers[1].addData(data.D2)
        chartBuffers[2].addData(data.D3)
        chartBuffers[3].addData(finalAVR)
        chartBuffers[4].addData(data.AVL)
        chartBuffers[5].addData(data.AVF)
    }

    private fun addXyzLeads(
        data: EcgLeadData,
        chartBuffers: List<CircularFloatArray>
    ) {
        chartBuffers[0].addData(data.X)
        chartBuffers[1].addData(data.Y)
        chartBuffers[2].addData(data.Z)
    }

    /**
     * Absent precordial leads are written as 0, so all twelve buffers advance together and stay
     * aligned in time.
     */
    fun addEcgLeadDataIntoChartBuffersFor12LeadsEcg(
        data: EcgLeadData,
        chartBuffers: List<CircularFloatArray>,
        useCabreraSystem: Boolean
    ) {
        addBipolarAndMonopolarLeads(data, chartBuffers, useCabreraSystem)

        // V
        chartBuffers[6].addData(data.V1 ?: 0f)
        chartBuffers[7].addData(data.V2 ?: 0f)
        chartBuffers[8].addData(data.V3 ?: 0f)
        chartBuffers[9].addData(data.V4 ?: 0f)
        chartBuffers[10].addData(data.V5 ?: 0f)
        chartBuffers[11].addData(data.V6 ?: 0f)
    }

    fun addEcgLeadDataIntoChartBuffersForMonitor(
        data: EcgLeadData,
        chartBuffers: List<CircularFloatArray>,
        useCabreraSystem: Boolean
    ) {
        addBipolarAndMonopolarLeads(data, chartBuffers, useCabreraSystem)

        // V
        chartBuffers[6].addData(data.V1 ?: 0f)
    }

    fun addEcgLeadDataIntoChartBuffersForAgile(
        data: EcgLeadData,
        chartBuffers: List<CircularFloatArray>,
        useCabreraSystem: Boolean
    ) {
        addBipolarAndMonopolarLeads(data, chartBuffers, useCabreraSystem)

        // Agile fills the seventh buffer from the pad channel instead of V1.
        chartBuffers[6].addData(data.pad ?: 0f)
    }

    fun addEcgLeadDataIntoChartBuffersForHolter(
        data: EcgLeadData,
        chartBuffers: List<CircularFloatArray>,
    ) {
        addXyzLeads(data, chartBuffers)
    }
}
