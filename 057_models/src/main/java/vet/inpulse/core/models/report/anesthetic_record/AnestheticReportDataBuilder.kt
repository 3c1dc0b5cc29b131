/*
 * Turns a full anesthetic record and a drug catalog into report data: localized, labeled text
 * lines for the identification, pre-evaluation, protocol and post-procedure sections, plus
 * down-sampled chart series. buildReportData first calls buildReportChartData, so the text and the
 * chart use the same temperature unit, and then formats each text field. Numeric fields go through
 * valueAsString, which prints "-" for missing or non-positive values. Two methods reduce the chart
 * series by averaging. compactElementsWithinATimeFrame averages SpO2, temperature, EtCO2 and
 * respiratory-rate samples inside time windows sized from the record duration, and beat timestamps
 * become heart-rate points that are split at long gaps and averaged in chunks.
 */
package vet.inpulse.core.models.report.anesthetic_record

import kotlin.math.ceil
import vet.inpulse.core.models.model.DrugInfusionElement
import vet.inpulse.core.models.model.Drug
import vet.inpulse.core.models.model.FullAnestheticRecord
import vet.inpulse.core.models.model.MonitorEventElement
import vet.inpulse.core.models.model.MonitorEventType
import vet.inpulse.core.models.model.NibpResultElement
import vet.inpulse.core.models.report.shared.ReportNibpResult
import vet.inpulse.core.models.repository.StringsRepository
import vet.inpulse.core.models.repository.internationalization.CommonStrings
import vet.inpulse.core.models.report.toReportString
import vet.inpulse.core.models.utils.celsiusToFahrenheit
import vet.inpulse.shared.utils.toString
import vet.inpulse.shared.utils.toStringAutoPrecision

/**
 * Keeps no state between calls other than its constructor arguments, so one instance can build
 * several reports.
 */
class AnestheticReportDataBuilder(
    private val r: StringsRepository,
    val config: AnestheticReportDataBuilderConfig = AnestheticReportDataBuilderConfig()
) {

    fun buildReportChartData(
        fullAnestheticRecord: FullAnestheticRecord,
        drugList: List<Drug>,
        tempUnit: TemperatureUnit = TemperatureUnit.CELSIUS
    ): AnestheticReportChartData {
        // Both bounds are nullable, and when either is missing the window sizes below fall back to
        // fixed values; all times are treated as milliseconds.
        val timeStart = fullAnestheticRecord.firstRecordDataTime
        val timeEnd = fullAnestheticRecord.lastRecordDataTime
        val timeGap =
            if (timeStart != null && timeEnd != null) {
                val totalTime = timeEnd - timeStart
                // Aims for about one window per two minutes of record, with at most
                // maxNumberPoints windows. For a 60-minute record, 3,600,000 / 60000 = 60, halved
                // and ceiled gives 30, so if the cap allows it timeGap is 120,000 ms.
                val divisor = ceil((totalTime / 60000.0) / 2).toInt().coerceIn(1, config.maxNumberPoints)
                totalTime / divisor
            } else {
                // No recorded data times: fall back to a fixed three-minute gap
                3 * 60000L
            }
        val nibpList = fullAnestheticRecord.nibpList.map { it.toV1() }
        val fullRateInfusions = fullAnestheticRecord.drugInfusionList
        val usedDrugs = fullRateInfusions.map { it.drugId }.distinct()
        // Keeps catalog drugs that have at least one infusion, in catalog order; infusions whose
        // drugId is not in drugList are dropped.
        val appliedDrugs = drugList.filter { usedDrugs.contains(it.id) }
        val drugInfusions = appliedDrugs.associate { drug ->
            val infusions = fullRateInfusions.filter { drug.id == it.drugId }
            // first() cannot fail, because every drug kept above matched at least one infusion;
            // only the first infusion's unit goes into the label.
            val readableUnit = infusions.first().readableUnit
            // The label is the map key, so two drugs producing the same label leave only the later
            // one's infusions.
            val associationTextLabel = "${r.getDrugName(drug)} ($readableUnit)"
            // timeEnd serves as the end time for continuous infusions that have no finalTime of
            // their own.
            associationTextLabel to infusions.map { it.toV1(timeEnd) }
        }
        val eventList = fullAnestheticRecord.eventList.map { it.toV1() }
        val hrvTimeGap =
            if (timeStart != null && timeEnd != null) {
                val totalTime = timeEnd - timeStart
                // Targets one heart-rate point per minute of record, kept within [1,
                // maxNumberHrvPoints]; when the record times are missing, the maximum is used.
                ceil((totalTime / 60000.0)).toInt().coerceIn(1, config.maxNumberHrvPoints)
            } else {
                config.maxNumberHrvPoints
            }
        val hrvData = fullAnestheticRecord
            .ecgPulseList
            .getTimeDeltas()
            .splitIfThereIsAGap(config.discontinuityGapLimit)
            .let {
                // Pulses per target point, using integer division. For example, 7200 beats with
                // hrvTimeGap 60 gives chunks of 120 beats, each averaged into one point.
                val chunkSize = fullAnestheticRecord.ecgPulseList.size / hrvTimeGap
                // With fewer beats than target points chunkSize is 0, and chunked(0) would throw,
                // so the segments are left unaveraged.
                if (chunkSize > 0) it.compactList(chunkSize) else it
            }
        val spo2 = fullAnestheticRecord.spo2List
            .map { TimedValue(it.timestamp, it.value) }
            .compactElementsWithinATimeFrame(timeGap)
        val temp1 = fullAnestheticRecord.tempList
            .filter { it.t1 > 0f }
            .map { TimedValue(it.timestamp, it.t1) }
            .compactElementsWithinATimeFrame(timeGap)
        val temp2 = fullAnestheticRecord
            .tempList
            .filter { it.t2 > 0f }
            .map { TimedValue(it.timestamp, it.t2) }
            .compactElementsWithinATimeFrame(timeGap)
        val etCo2 = fullAnestheticRecord.capnoList
            .map { TimedValue(it.timestamp, it.etCO2.toFloat()) }
            .compactElementsWithinATimeFrame(timeGap)
        val respRate = fullAnestheticRecord.capnoList
            .map { TimedValue(it.timestamp, it.respRate.toFloat()) }
            .compactElementsWithinATimeFrame(timeGap)
        // The chart temperatures stay unconverted; only the chosen unit is passed along with them.
        return AnestheticReportChartData.V1(
            nibpResults = nibpList,
            drugInfusions = drugInfusions,
            monitorEvents = eventList,
            hrv = hrvData,
            spo2 = spo2,
            temperatures1 = temp1,
            temperatures2 = temp2,
            etco2 = etCo2,
            respRate = respRate,
            temperatureUnit = tempUnit,
            firstDataTime = timeStart,
            lastDataTime = timeEnd
        )
    }

    fun buildReportData(
        fullAnestheticRecord: FullAnestheticRecord,
        drugList: List<Drug>,
        tempUnit: TemperatureUnit = TemperatureUnit.CELSIUS
    ): AnestheticReportData {
        val anestheticRecord = fullAnestheticRecord.record
        val chartData = buildReportChartData(fullAnestheticRecord, drugList, tempUnit)
        val temperature = buildString {
            append(r.get(CommonStrings.TEMPERATURE))
            append(": ")
            // A null temperature becomes -1 and therefore prints "-". The stored value is treated
            // as Celsius and converted only for Fahrenheit output.
            val temp = anestheticRecord.temperature ?: -1f
            if (temp > 0f) {
                if (tempUnit == TemperatureUnit.FAHRENHEIT) {
                    val fahrenheit = temp.celsiusToFahrenheit()
                    append(fahrenheit.toString(1))
                    append(" ºF")
                } else {
                    append(temp.toString(1))
                    append(" ºC")
                }
            } else {
                append("-")
            }
        }
        // A missing patient prints "-" instead of an empty field.
        val patient = fullAnestheticRecord.patient?.toReportString(
            r,
            anestheticRecord.recordStart
        ) ?: "-"
        // Prefers the linked owner's name and falls back to the owner name stored on the patient
        // record.
        val owner = fullAnestheticRecord.patient?.owner?.name ?: fullAnestheticRecord.patient?.patient?.ownerName
        val data = AnestheticReportData.V1(
            titleIdentification = r.get(CommonStrings.IDENTIFICATION).uppercase(),
            titlePreAnestheticEvaluation = r.get(CommonStrings.PRE_EVAL).uppercase(),
            titleProtocol = r.get(CommonStrings.PROTOCOL).uppercase(),
            titlePostOperative = r.get(CommonStrings.POST_PROCEDURE).uppercase(),
            establishmentName = fullAnestheticRecord.establishment?.name ?: "",
            establishmentAddress = fullAnestheticRecord.establishment?.address ?: "",
            logoUrl = fullAnestheticRecord.establishment?.logoUrl,
            responsibleName = "${r.get(CommonStrings.RESPONSIBLE)}: ${fullAnestheticRecord.responsible?.name.valueAsString()}",
            responsibleProfessionalRegistration = fullAnestheticRecord.responsible?.professionalRegistration?.toString() ?: "",
            patient = "${r.get(CommonStrings.PATIENT)}: $patient",
            patientOwnerName = "${r.get(CommonStrings.OWNER)}: ${owner.valueAsString()}",
            examRefCode = "Ref: ${anestheticRecord.refCode.valueAsString()}",
            examDate = r.getDate(anestheticRecord.recordStart),
            surgeon = "${r.get(CommonStrings.SURGEON)}: ${fullAnestheticRecord.surgeon?.name.valueAsString()}",
            auxiliaries = buildString {
                val auxiliar1 = fullAnestheticRecord.auxiliary1
                val auxiliar2 = fullAnestheticRecord.auxiliary2
                // Leaves the field empty when there are no auxiliaries. With both present it reads
                // "label: A and-word B".
                if (auxiliar1 != null || auxiliar2 != null) {
                    append(r.get(CommonStrings.AUXILIARS))
                    append(": ")
                    if (auxiliar1 != null) append(auxiliar1.name)
                    if (auxiliar1 != null && auxiliar2 != null) {
                        append(" ")
                        append(r.get(CommonStrings.AND))
                        append(" ")
                    }
                    if (auxiliar2 != null) append(auxiliar2.name)
                }
            },
            procedure = "${r.get(CommonStrings.PROCEDURE)}: ${anestheticRecord.procedureDescription.valueAsString()}",
            preAnestheticAsa = "${r.get(CommonStrings.CLASSIFICATION_ASA)}: ${r.getClassificationASA(anestheticRecord.asaClassification)}",
            preAnestheticState = "${r.get(CommonStrings.STATE)}: ${r.getPatientState(anestheticRecord.state)}",
            preAnestheticPain = "${r.get(CommonStrings.PAIN)}: ${r.getPain(anestheticRecord.painScale)}",
            preAnestheticTemperature = temperature,
            preAnestheticFc = buildString {
                append(r.get(CommonStrings.CARDIAC_FREQUENCY))
                append(": ")
                append(anestheticRecord.cardiacFrequency.valueAsString())
                // The unit is appended only for positive values, so a "-" placeholder never gets a
                // unit.
                if ((anestheticRecord.cardiacFrequency ?: -1) > 0) {
                    append(" bpm")
                }
            },
            preAnestheticFr = buildString {
                append(r.get(CommonStrings.RESPIRATORY_FREQUENCY))
                append(": ")
                append(anestheticRecord.respiratoryFrequency.valueAsString())
                if ((anestheticRecord.respiratoryFrequency ?: -1) > 0) {
                    append(" rpm")
                }
            },
            preAnestheticFasting = buildString {
                append(r.get(CommonStrings.FASTING))
                append(": ")
                append(anestheticRecord.hoursInFasting.valueAsString())
                if ((anestheticRecord.hoursInFasting ?: -1) > 0) {
                    append(" ")
                    append(r.get(CommonStrings.HOURS))
                }
            },
            preAnestheticHydration = "${r.get(CommonStrings.HYDRATION)}: ${r.getHydration(anestheticRecord.hydrationLevel)}",
            preAnestheticTpc = buildString {
                append(r.get(CommonStrings.TPC))
                append(": ")
                append(anestheticRecord.crt.valueAsString())
                // The capillary refill time is a Float, so the Float branch of valueAsString
                // prints it with one decimal.
                if ((anestheticRecord.crt ?: -1f) > 0f) {
                    append(" s")
                }
            },
            preAnestheticDrugs = "${r.get(CommonStrings.DRUGS_IN_COURSE)}: ${anestheticRecord.preEvalDrugs.valueAsString()}",
            preAnestheticExams = "${r.get(CommonStrings.EXAMS)}: ${anestheticRecord.preEvalExams.valueAsString()}",
            anesthesiaStart = "${r.get(CommonStrings.ANESTHESIA_START)}: ${r.getTime(anestheticRecord.recordStart)}",
            anesthesiaEnd = "${r.get(CommonStrings.ANESTHESIA_END)}: ${r.getTime(anestheticRecord.recordEnd)}",
            ventilation = "${r.get(CommonStrings.VENTILATION)}: ${r.getVentilation(anestheticRecord.ventilation)}",
            preOperativeMpa = "${r.get(CommonStrings.MPA)}: ${anestheticRecord.preanestheticMedication}",
            preOperativeInduction = "${r.get(CommonStrings.INDUCTION)}: ${anestheticRecord.anestheticInductionMedication.valueAsString()}",
            preOperativeRegionalBlock = "${r.get(CommonStrings.REGIONAL_BLOCK)}: ${anestheticRecord.regionalBlock.valueAsString()}",
            postOperativesComment = buildString {
                // Comments and post-procedure drugs share one field and are separated by a
                // newline.
                append("${r.get(CommonStrings.COMMENTS)}: ${anestheticRecord.postAnestheticComments.valueAsString()}")
                append("\n")
                append("${r.get(CommonStrings.DRUGS)}: ${anestheticRecord.postAnestheticMedication.valueAsString()}")
            },
            chartData = chartData,
            libVersion = "26.12.0"
        )
        return data
    }

    /**
     * Positive Float values get one decimal and positive Int values print as they are. Zero,
     * negative and null values print "-", and any other type falls back to toString().
     */
    private fun Any?.valueAsString(): String = when (this) {
        is Float -> if (this > 0) this.toString(1) else "-"
        is Int -> if (this > 0) this.toString() else "-"
        null -> "-"
        else -> this.toString()
    }

    /**
     * Splits a time-ordered series into segments wherever two neighbouring points are more than
     * maxGapInMs apart. The segments are subList views of this list, not copies.
     */
    private fun List<TimedValue<Float>>.splitIfThereIsAGap(maxGapInMs: Int): ArrayList<List<TimedValue<Float>>> {
        val lists = arrayListOf<List<TimedValue<Float>>>()
        var indexFromLastGap = 0
        forEachIndexed { index, actual ->
            val timeDelta = if (index == 0) 0L else actual.time - this[index - 1].time
            if (timeDelta > maxGapInMs) {
                lists.add(this.subList(indexFromLastGap, index))
                indexFromLastGap = index
            }
        }
        // The trailing segment uses lastIndex as its exclusive end and is added only when that
        // range holds at least one element.
        if (lastIndex > indexFromLastGap) {
            lists.add(this.subList(indexFromLastGap, lastIndex))
        }
        return lists
    }

    /**
     * Averages samples into consecutive half-open windows [start, start + timeGap), emitting one
     * point per window that holds data.
     */
    private fun List<TimedValue<Float>>.compactElementsWithinATimeFrame(timeGap: Long): List<TimedValue<Float>> {
        if (this.isEmpty()) return this
        val compactedList = arrayListOf<TimedValue<Float>>()
        val timeStart = this.first().time
        val timeEnd = this.last().time
        var initialTimeWindow = timeStart
        var finalTimeWindow = initialTimeWindow + timeGap
        // Example with times 0, 30 s, 90 s and 200 s and a 120 s gap: the first window averages
        // the first three samples to time 40 s, the second window [120 s, 240 s) holds 200 s, and
        // the loop stops because 240 s is not below 200 s.
        while (timeEnd > initialTimeWindow) {
            // The whole list is rescanned for every window, so the cost grows with samples times
            // windows.
            val subList = this.filter { initialTimeWindow <= it.time && it.time < finalTimeWindow }
            if (subList.isNotEmpty()) compactedList.add(subList.compact())
            initialTimeWindow = finalTimeWindow
            finalTimeWindow += timeGap
        }
        return compactedList
    }

    /**
     * Converts consecutive beat timestamps into instantaneous heart rate stamped at the later
     * beat, which gives n - 1 points for n beats.
     */
    private fun List<Long>.getTimeDeltas(): List<TimedValue<Float>> {
        if (this.size < 2) return emptyList()
        return List(this.size - 1) {
            val index = it + 1
            val actualRIndex = this[index]
            val lastRIndex = this[index - 1]
            val t1 = actualRIndex - lastRIndex
            // For example, beats 500 ms apart give 60000 / 500 = 120 bpm; two identical timestamps
            // would give an infinite rate.
            val bpm = (60f * 1000f) / t1
            TimedValue(actualRIndex, bpm)
        }
    }

    /**
     * Replaces each segment in place with its chunk averages and returns the same list instance it
     * was given.
     */
    private fun ArrayList<List<TimedValue<Float>>>.compactList(chunkSize: Int): ArrayList<List<TimedValue<Float>>> {
        val list = this
        list.forEachIndexed { index, innerList ->
            list[index] = innerList.chunked(chunkSize) { timedValues -> timedValues.compact() }
        }
        return list
    }

    /**
     * Takes the arithmetic mean of both value and time. For example, (1000 ms, 80) and (2000 ms,
     * 90) give (1500 ms, 85). Callers pass only non-empty lists, so there is no division by zero.
     */
    private fun List<TimedValue<Float>>.compact(): TimedValue<Float> {
        val value = this.sumOf { it.value.toDouble() } / this.size
        val time = this.sumOf { it.time.toDouble() } / this.size
        return TimedValue(time.toLong(), value.toFloat())
    }

    private fun MonitorEventElement.toV1(): AnestheticReportMonitorEvent.V1 {
        val event = r.getMonitorEventType(this.eventType)
        // Custom events show their free-text description, or an empty string when none is set;
        // every other type shows its localized type name.
        val description = if (this.eventType == MonitorEventType.CUSTOM) {
            this.eventDescription ?: ""
        } else {
            event
        }
        return AnestheticReportMonitorEvent.V1(
            eventType = this.eventType,
            eventDescription = description,
            measurementTime = this.timestamp
        )
    }

    private fun NibpResultElement.toV1() = ReportNibpResult.V1(this.timestamp, this.bloodPressureValues)

    /**
     * The amount is formatted with toStringAutoPrecision(3), and continuous infusions append "/"
     * plus their time unit to show a rate.
     */
    private fun DrugInfusionElement.toV1(maximumFinalTime: Long?): AnestheticReportDrugInfusion.V1 {
        val readableAmount = buildString {
            append(this@toV1.amount.toStringAutoPrecision(3))
            if (this@toV1.continuous) append("/${this@toV1.timeUnit.unitString}")
        }
        // A continuous infusion without its own end runs until the record's last data time, while
        // single doses get no end time at all.
        val finalTime = if (this.continuous) (this.finalTime ?: maximumFinalTime) else null
        return AnestheticReportDrugInfusion.V1(readableAmount, this.timestamp, finalTime)
    }
}
