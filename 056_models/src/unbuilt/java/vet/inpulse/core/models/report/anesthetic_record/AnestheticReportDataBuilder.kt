/*
 * Turns a FullAnestheticRecord and the drug catalogue into report data. buildReportData formats
 * the header and evaluation fields as localized "label: value" strings through the
 * StringsRepository, and it embeds the chart series produced by buildReportChartData. The chart
 * path down-samples each vital-sign series into time windows sized from the record's duration. It
 * also turns ECG pulse times into per-beat rates, splits them at gaps and averages them in
 * fixed-size chunks. The private helpers share the averaging function compact and treat timestamps
 * as milliseconds, with the first and last elements of a list taken as its time bounds.
 */
package vet.inpulse.core.models.report.anesthetic_record

import kotlin.math.ceil
import vet.inpulse.core.models.model.Drug
import vet.inpulse.core.models.model.DrugInfusionElement
import vet.inpulse.core.models.model.FullAnestheticRecord
import vet.inpulse.core.models.model.MonitorEventElement
import vet.inpulse.core.models.model.MonitorEventType
import vet.inpulse.core.models.model.NibpResultElement
import vet.inpulse.core.models.report.shared.ReportNibpResult
import vet.inpulse.core.models.report.toReportString
import vet.inpulse.core.models.repository.StringsRepository
import vet.inpulse.core.models.repository.internationalization.CommonStrings
import vet.inpulse.shared.utils.toString
import vet.inpulse.shared.utils.toStringAutoPrecision

/**
 * Holds no state between calls beyond the strings repository and the config limits, so one
 * instance can build several reports.
 */
class AnestheticReportDataBuilder(
    private val r: StringsRepository,
    val config: AnestheticReportDataBuilderConfig = AnestheticReportDataBuilderConfig()
) {
    /**
     * Builds every chart series for the record; buildReportData calls this before it formats any
     * text.
     */
    fun buildReportChartData(fullAnestheticRecord: FullAnestheticRecord, drugList: List<Drug>): AnestheticReportChartData {
        val firstDataTime = fullAnestheticRecord.firstRecordDataTime
        val lastDataTime = fullAnestheticRecord.lastRecordDataTime
        val compressionTimeGapInMs = if (firstDataTime != null && lastDataTime != null) {
            val deltaTime = lastDataTime - firstDataTime
            // Allows one point per two minutes of recording, clamped to 1..maxNumberPoints. For
            // example, a 60-minute record gives a delta of 3,600,000 ms, so ceil(30) = 30 points
            // and a window of 120,000 ms, if the limit allows 30.
            val numPoints = ceil(deltaTime / 60000.0 / 2).toInt().coerceIn(1, config.maxNumberPoints)
            (deltaTime)/numPoints
        } else // Valor padrão de 3 minutos
            1000L*60*3

        val nibpResultsList = fullAnestheticRecord.nibpList.map { it.toV1() }

        val allInfusions = fullAnestheticRecord.drugInfusionList

        val usedDrugIds = allInfusions.map { it.drugId }.distinct()
        // Keeps drugList order and drops catalogue drugs that have no infusion in this record.
        val usedDrugs = drugList.filter { usedDrugIds.contains(it.id) }

        val drugInfusionsList = usedDrugs.associate { drug ->
            val infusionsWithThisDrug = allInfusions.filter { it.drugId == drug.id }
            // first() cannot fail here, because each drug in usedDrugs came from at least one
            // infusion. The unit label comes from that first infusion only. Two drugs with the
            // same localized name and unit produce the same key, and the later one replaces the
            // earlier in the map.
            val unit = infusionsWithThisDrug.first().readableUnit
            "${r.getDrugName(drug)} ($unit)" to infusionsWithThisDrug.map { it.toV1(lastDataTime) }
        }

        val monitorEventsList = fullAnestheticRecord.eventList.map { it.toV1() }

        val numPointsToPlot = if (firstDataTime != null && lastDataTime != null) {
            val deltaTime = lastDataTime - firstDataTime
            // Plots the HRV series at one point per minute of recording, clamped to
            // 1..maxNumberHrvPoints; without both bounds it falls back to the maximum.
            ceil(deltaTime / 60000.0).toInt().coerceIn(1, config.maxNumberHrvPoints)
        } else
            config.maxNumberHrvPoints

        // Turns pulse times into instantaneous rates and starts a new segment wherever consecutive
        // beats are further apart than discontinuityGapLimit.
        val hrvSegments = fullAnestheticRecord.ecgPulseList.getTimeDeltas().splitIfThereIsAGap(config.discontinuityGapLimit)
        // Integer division gives the chunk size. For example, 12,000 pulses over a 60-minute
        // record give 60 points to plot and chunks of 200 rates. Fewer pulses than points give 0,
        // and the segments then stay uncompacted.
        val numHrvToCompact = fullAnestheticRecord.ecgPulseList.size/numPointsToPlot
        val hrvList = if (numHrvToCompact > 0) hrvSegments.compactList(numHrvToCompact) else hrvSegments

        val spo2List = fullAnestheticRecord.spo2List
            .map { TimedValue(it.timestamp, it.value) }
            .compactElementsWithinATimeFrame(compressionTimeGapInMs)

        // Readings of zero or below are excluded before averaging, so they never pull a window
        // mean down.
        val temp1List = fullAnestheticRecord.tempList
            .filter { it.t1 > 0f }
            .map { TimedValue(it.timestamp, it.t1) }
            .compactElementsWithinATimeFrame(compressionTimeGapInMs)

        val temp2List = fullAnestheticRecord.tempList
            .filter { it.t2 > 0f }
            .map { TimedValue(it.timestamp, it.t2) }
            .compactElementsWithinATimeFrame(compressionTimeGapInMs)

        val etco2List = fullAnestheticRecord.capnoList
            .map { TimedValue(it.timestamp, it.etCO2) }
            .compactElementsWithinATimeFrame(compressionTimeGapInMs)

        // Reads the same capnography samples as the EtCO2 series but plots respiratory rate,
        // averaged over the same windows.
        val respRateList = fullAnestheticRecord.capnoList
            .map { TimedValue(it.timestamp, it.respRate) }
            .compactElementsWithinATimeFrame(compressionTimeGapInMs)

        return AnestheticReportChartData.V1(
            nibpResultsList,
            drugInfusionsList,
            monitorEventsList,
            hrvList,
            spo2List,
            temp1List,
            temp2List,
            etco2List,
            respRateList,
            firstDataTime, lastDataTime
        )
    }

    /**
     * Assembles the complete report. Missing optional values appear as "-" through getAsString,
     * and a unit suffix is added only when the value is positive.
     */
    fun buildReportData(fullAnestheticRecord: FullAnestheticRecord, drugList: List<Drug>): AnestheticReportData {

        val record = fullAnestheticRecord.record
        val chartData = buildReportChartData(
            fullAnestheticRecord,
            drugList
        )
        // The patient line falls back to "-" when the record has no patient.
        val stringPatient = fullAnestheticRecord.patient?.toReportString(r, record.recordStart) ?: "-"

        // Prefers the linked owner's name and otherwise uses the owner name stored on the patient;
        // getAsString later turns null into "-".
        val ownerName = (fullAnestheticRecord.patient?.owner?.name
            ?: fullAnestheticRecord.patient?.patient?.ownerName)

        val identification = r.get(CommonStrings.IDENTIFICATION).uppercase()
        val preEval = r.get(CommonStrings.PRE_EVAL).uppercase()
        val protocol = r.get(CommonStrings.PROTOCOL).uppercase()
        val postProcedure = r.get(CommonStrings.POST_PROCEDURE).uppercase()

        val establishmentName = "${fullAnestheticRecord.establishment?.name ?: ""}"
        val address = "${fullAnestheticRecord.establishment?.address ?: ""}"
        val logoUrl = fullAnestheticRecord.establishment?.logoUrl

        val responsible = fullAnestheticRecord.responsible
        val responsibleText = "${r.get(CommonStrings.RESPONSIBLE)}: ${responsible?.name.getAsString()}"
        val crmv = responsible?.professionalRegistration?.toString() ?: ""

        val patient = "${r.get(CommonStrings.PATIENT)}: $stringPatient"
        val owner = "${r.get(CommonStrings.OWNER)}: ${ownerName.getAsString()}"
        val refCode = "Ref: ${record.refCode.getAsString()}"
        val date = r.getDate(record.recordStart)

        val surgeon = "${r.get(CommonStrings.SURGEON)}: ${fullAnestheticRecord.surgeon?.name.getAsString() }"

        val auxiliar1 = fullAnestheticRecord.auxiliary1
        val auxiliar2 = fullAnestheticRecord.auxiliary2
        // Yields an empty string when neither auxiliary is set. It gives "Label: A" or "Label: B"
        // when only one is set, and "Label: A <and> B" when both are set.
        val auxiliaries: String = buildString {
            if (auxiliar1 != null || auxiliar2 != null) {
                append("${r.get(CommonStrings.AUXILIARS)}: ")
                if (auxiliar1 != null)
                    append(auxiliar1.name)
                if (auxiliar1 != null && auxiliar2 != null)
                    append(" ${r.get(CommonStrings.AND)} ")
                if (auxiliar2 != null)
                    append(auxiliar2.name)
            }
        }
        val procedure = "${r.get(CommonStrings.PROCEDURE)}: ${record.procedureDescription.getAsString() }"

        val classificationASA = "${r.get(CommonStrings.CLASSIFICATION_ASA)}: ${
            r.getClassificationASA(record.asaClassification)
        }"
        val state = "${r.get(CommonStrings.STATE)}: ${r.getPatientState(record.state)}"
        val pain = "${r.get(CommonStrings.PAIN)}: ${r.getPain(record.painScale)}"
        val temperature = buildString {
            append("${r.get(CommonStrings.TEMPERATURE)}: ${record.temperature.getAsString()}")
            // Null counts as -1, so the unit is omitted exactly when getAsString printed "-". For
            // example, 38.5 prints with " ºC", while null or 0 prints "-" alone.
            if ((record.temperature ?: -1f) > 0f)
                append(" ºC")
        }
        val cardiacFrequency = buildString {
            append("${r.get(CommonStrings.CARDIAC_FREQUENCY)}: ${record.cardiacFrequency.getAsString()}")
            if ((record.cardiacFrequency ?: -1) > 0)
                append(" bpm")

        }
        val respiratoryFrequency = buildString {
            append("${r.get(CommonStrings.RESPIRATORY_FREQUENCY)}: ${record.respiratoryFrequency.getAsString()}")
            if ((record.respiratoryFrequency ?: -1) > 0)
                append(" rpm")

        }
        val hoursInFasting = buildString {
            append("${r.get(CommonStrings.FASTING)}: ${record.hoursInFasting.getAsString()}")
            if ((record.hoursInFasting ?: -1) > 0)
                append(" ${r.get(CommonStrings.HOURS)}")

        }
        val hydration = "${r.get(CommonStrings.HYDRATION)}: ${r.getHydration(record.hydrationLevel)}"
        val crt = buildString {
            append("${r.get(CommonStrings.TPC)}: ${record.crt.getAsString()}")
            if ((record.crt ?: -1f) > 0f)
                append(" s")
        }
        val preEvalDrugs = "${r.get(CommonStrings.DRUGS_IN_COURSE)}: ${record.preEvalDrugs.getAsString()}"
        val preEvalExams = "${r.get(CommonStrings.EXAMS)}: ${record.preEvalExams.getAsString()}"

        val anestheticStart = "${r.get(CommonStrings.ANESTHESIA_START)}: ${r.getTime(record.recordStart)}"
        val anestheticEnd = "${r.get(CommonStrings.ANESTHESIA_END)}: ${r.getTime(record.recordEnd)}"
        val anestheticVentilation = "${r.get(CommonStrings.VENTILATION)}: ${r.getVentilation(record.ventilation)}"
        val mpa = "${r.get(CommonStrings.MPA)}: ${record.preanestheticMedication}"
        val anestheticInduction = "${r.get(CommonStrings.INDUCTION)}: ${record.anestheticInductionMedication.getAsString()}"
        val regionalBlocks = "${r.get(CommonStrings.REGIONAL_BLOCK)}: ${record.regionalBlock.getAsString() }"

        // Joins the comments and the post-anesthetic drugs into one field, separated by a newline.
        val postAnestheticMedication = "${r.get(CommonStrings.COMMENTS)}: ${record.postAnestheticComments.getAsString() }\n" +
                "${r.get(CommonStrings.DRUGS)}: ${record.postAnestheticMedication.getAsString()}"
        return AnestheticReportData.V1(
            "",
            identification, preEval, protocol, postProcedure,
            establishmentName, address,  logoUrl, responsibleText,
            crmv, patient, owner, refCode, date, surgeon,
            auxiliaries, procedure, classificationASA, state,
            pain, temperature, cardiacFrequency, respiratoryFrequency,
            hoursInFasting, hydration, crt, preEvalDrugs, preEvalExams,
            anestheticStart, anestheticEnd,
            anestheticVentilation, mpa, anestheticInduction,
            regionalBlocks, postAnestheticMedication, chartData
        )
    }

    /**
     * Positive Floats are formatted with one decimal and positive Ints with plain digits. Null,
     * zero or a negative number gives "-", and any other type uses its own toString.
     */
    private fun Any?.getAsString() : String =
        when(this) {
            is Float -> if (this > 0f) this.toString(1) else "-"
            is Int -> if (this > 0) this.toString() else "-"
            else -> this?.toString() ?: "-"
        }

    /**
     * The segments are subList views over the receiver rather than copies.
     */
    private fun List<TimedValue<Float>>.splitIfThereIsAGap(
        maxGapInMs: Int
    ): ArrayList<List<TimedValue<Float>>> {
        val list = ArrayList<List<TimedValue<Float>>>()
        var indexFromLastGap = 0
        (0..lastIndex).forEach { index ->
            val actual = this[index]
            val last = this.getOrElse(index-1) { actual }
            // The first element has no predecessor, so its delta is forced to 0 and it never opens
            // a split.
            val deltaTime =  if (index == 0) 0L else actual.time - last.time
            if (deltaTime > maxGapInMs) {
                // The segment ends before index, so the sample after a gap starts the next
                // segment.
                list.add(this.subList(indexFromLastGap, index))
                indexFromLastGap = index
            }
        }

        // Inclui o trecho final
        if (lastIndex > indexFromLastGap)
            // The trailing run is appended only when at least two samples remain after the last
            // split.
            list.add(this.subList(indexFromLastGap, lastIndex))

        return list
    }

    // Substitui as amostras de cada janela de tempo (timeGap) pela sua média
    private fun List<TimedValue<Float>>.compactElementsWithinATimeFrame(timeGap: Long): List<TimedValue<Float>> {
        if (isEmpty())
            return this

        val list = ArrayList<TimedValue<Float>>()

        val firstTime = this.first().time
        val lastTime = this.last().time

        var initialTimeWindow = firstTime
        var finalTimeWindow = initialTimeWindow + timeGap
        while (lastTime>initialTimeWindow) {
            // Scans the whole list for every window, so the cost grows with the number of samples
            // times the number of windows.
            val subList = this.filter { it.time in initialTimeWindow..<finalTimeWindow }
            if (subList.isNotEmpty())
                list.add(compact(subList))

            initialTimeWindow = finalTimeWindow
            finalTimeWindow += timeGap
        }

        return list
    }

    /**
     * Each pair of consecutive pulse times gives a rate in beats per minute, stamped with the
     * later pulse. For example, beats 800 ms apart give 60,000 / 800 = 75. A list of n times
     * yields n - 1 values.
     */
    private fun List<Long>.getTimeDeltas(): List<TimedValue<Float>> =
        if (size < 2)
            emptyList()
        else
            (1 until size).map {
                val actualRIndex = this[it]
                val lastRIndex = this[it - 1]
                val delta = actualRIndex - lastRIndex
                TimedValue(actualRIndex,60_000f / delta)
            }

    /**
     * Replaces each segment in place with the means of consecutive chunks of chunkSize; the last
     * chunk of a segment may be shorter.
     */
    private fun ArrayList<List<TimedValue<Float>>>.compactList(chunkSize: Int) : ArrayList<List<TimedValue<Float>>> {
        (indices).forEach {
            this[it] = this[it].chunked(chunkSize) { chunk -> compact(chunk) }
        }
        return this
    }

    /**
     * Averages the time and the value separately, summing in Double to limit overflow and
     * rounding. For example, (1,000 ms, 10) and (3,000 ms, 20) become (2,000 ms, 15). Callers
     * never pass an empty list.
     */
    private fun compact(values: List<TimedValue<Float>>): TimedValue<Float> {
        val sumValue = values.sumOf { it.value.toDouble() }
        val sumTime = values.sumOf { it.time.toDouble() }
        return TimedValue((sumTime / values.size).toLong(), (sumValue / values.size).toFloat())
    }

    private fun MonitorEventElement.toV1(): AnestheticReportMonitorEvent.V1 {
        val eventName = r.getMonitorEventType(this.eventType)
        return AnestheticReportMonitorEvent.V1(
            this.eventType,
            if (this.eventType == MonitorEventType.CUSTOM) this.eventDescription ?: "" else eventName,
            this.timestamp
        )
    }

    private fun NibpResultElement.toV1() =
        ReportNibpResult.V1(
            this.timestamp,
            this.bloodPressureValues
        )

    /**
     * maximumFinalTime is the record's last data time. A continuous infusion without its own end
     * time is drawn up to it, and a non-continuous dose gets no end time.
     */
    private fun DrugInfusionElement.toV1(maximumFinalTime: Long?) =
        AnestheticReportDrugInfusion.V1(
            buildString {
                // Writes the amount with toStringAutoPrecision(3), and appends "/unit" only for
                // continuous rates.
                append(this@toV1.amount.toStringAutoPrecision(3))
                if (this@toV1.continuous)
                    append("/${this@toV1.timeUnit.unitString}")
            },
            this.timestamp,
            if (continuous) finalTime ?: maximumFinalTime else null,
        )
}
