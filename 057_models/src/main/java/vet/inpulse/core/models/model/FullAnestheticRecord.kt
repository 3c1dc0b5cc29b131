/*
 * Bundles an anesthetic record with its optional patient, staff and establishment, plus
 * replaceable lists of recorded data, and derives the time span those data cover. Both getters
 * recompute from the current lists on each access, so reassigning a list changes the next result.
 */
package vet.inpulse.core.models.model

import vet.inpulse.core.models.record_data.CapnoSample
import vet.inpulse.core.models.record_data.Spo2Sample
import vet.inpulse.core.models.record_data.TempSample

data class FullAnestheticRecord(
    val record: AnestheticRecord,

    val patient: FullPatient?,

    val auxiliary1: Veterinarian?,

    val auxiliary2: Veterinarian?,

    val establishment: Establishment?,

    val responsible: Veterinarian?,

    val surgeon: Veterinarian?,

    var ecgPulseList: List<Long> = emptyList(),
    var ppgPulseList: List<Long> = emptyList(),
    var spo2List: List<Spo2Sample> = emptyList(),
    var nibpList: List<NibpResultElement> = emptyList(),
    var tempList: List<TempSample> = emptyList(),
    var eventList: List<MonitorEventElement> = emptyList(),
    var drugInfusionList: List<DrugInfusionElement> = emptyList(),
    var capnoList: List<CapnoSample> = emptyList()
) {
    // Earliest positive timestamp across all recorded data series
    val firstRecordDataTime: Long?
        get() {
            val list = arrayListOf<Long>()
            // The two pulse lists hold bare timestamps, so they are reduced directly, while the
            // other series are reduced by each sample's timestamp; an empty series adds nothing.
            ecgPulseList.minOrNull()?.let { list.add(it) }
            ppgPulseList.minOrNull()?.let { list.add(it) }
            spo2List.minOfOrNull { it.timestamp }?.let { list.add(it) }
            nibpList.minOfOrNull { it.timestamp }?.let { list.add(it) }
            tempList.minOfOrNull { it.timestamp }?.let { list.add(it) }
            eventList.minOfOrNull { it.timestamp }?.let { list.add(it) }
            drugInfusionList.minOfOrNull { it.timestamp }?.let { list.add(it) }
            capnoList.minOfOrNull { it.timestamp }?.let { list.add(it) }

            // The positive filter runs after each series is reduced, so a series whose minimum is
            // zero or negative drops out entirely: ECG [0, 500] and SpO2 [800] give [0, 800], then
            // 800, not 500. Returns null when no series minimum is positive.
            return list.filter { it > 0 }.minOrNull()
        }

    // Latest positive timestamp across all recorded data series
    val lastRecordDataTime: Long?
        get() {
            val list = arrayListOf<Long>()
            ecgPulseList.maxOrNull()?.let { list.add(it) }
            ppgPulseList.maxOrNull()?.let { list.add(it) }
            spo2List.maxOfOrNull { it.timestamp }?.let { list.add(it) }
            nibpList.maxOfOrNull { it.timestamp }?.let { list.add(it) }
            tempList.maxOfOrNull { it.timestamp }?.let { list.add(it) }
            eventList.maxOfOrNull { it.timestamp }?.let { list.add(it) }
            drugInfusionList.maxOfOrNull { it.timestamp }?.let { list.add(it) }
            drugInfusionList.maxOfOrNull { it.timestamp }?.let { list.add(it) }
            capnoList.maxOfOrNull { it.timestamp }?.let { list.add(it) }

            // A series adds nothing here only when its maximum is zero or less; null when every
            // list is empty.
            return list.filter { it > 0 }.maxOrNull()
        }
}
