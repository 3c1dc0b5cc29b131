/*
 * Supplies the English text for report labels and enum values: a fixed key-to-label table plus one
 * translator per model enum. Every lookup is a `when` expression with no else branch, so adding a
 * constant to CommonStrings or to any handled enum stops compilation here until a label is given.
 * The enum translators route null and UNKNOWN values back through get(CommonStrings.UNKNOWN), so
 * the word "Unknown" is written once and reused. The object holds no state, so its methods can be
 * called in any order.
 */
package vet.inpulse.core.models.repository.internationalization.languages

import vet.inpulse.core.models.model.Gender
import vet.inpulse.core.models.model.Hydration
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.core.models.model.MonitorEventType
import vet.inpulse.core.models.model.Pain
import vet.inpulse.core.models.model.PatientState
import vet.inpulse.core.models.model.RecordType
import vet.inpulse.core.models.model.Ventilation
import vet.inpulse.core.models.repository.internationalization.CommonStrings
import vet.inpulse.core.models.repository.internationalization.InternationalizedEnums

/**
 * Being an object, one shared instance serves every caller of the InternationalizedEnums methods
 * below.
 */
object English : InternationalizedEnums {

    /**
     * Returns the label for each CommonStrings key by direct match, with no formatting or
     * pluralization, so a caller choosing between YEAR and YEARS or MONTH and MONTHS must pick the
     * key itself: an age of 1 needs YEAR to get "year", while 2 needs YEARS to get "years". Some
     * labels are short forms that differ from their key names, such as TPC giving "CRT" and MPA
     * giving "Pre-Med".
     */
    override fun get(key: CommonStrings): String = when(key) {
        CommonStrings.IDENTIFICATION -> "Identification"
        CommonStrings.PRE_EVAL -> "Pre-anesthetic Evaluation"
        CommonStrings.PROTOCOL -> "Protocol"
        CommonStrings.POST_PROCEDURE -> "Post Procedure"
        CommonStrings.RESPONSIBLE -> "Responsible"
        CommonStrings.PATIENT -> "Patient"
        CommonStrings.OWNER -> "Owner"
        CommonStrings.SURGEON -> "Surgeon"
        CommonStrings.AUXILIARS -> "Auxiliar(s)"
        CommonStrings.PROCEDURE -> "Procedure"
        CommonStrings.CLASSIFICATION_ASA -> "ASA"
        CommonStrings.STATE -> "State"
        CommonStrings.PAIN -> "Pain"
        CommonStrings.TEMPERATURE -> "Temperature"
        CommonStrings.CARDIAC_FREQUENCY -> "CF"
        CommonStrings.RESPIRATORY_FREQUENCY -> "RF"
        CommonStrings.FASTING -> "Fasting"
        CommonStrings.HYDRATION -> "Hydration"
        CommonStrings.TPC -> "CRT"
        CommonStrings.DRUGS_IN_COURSE -> "Drugs in course"
        CommonStrings.EXAMS -> "Exams"
        CommonStrings.ANESTHESIA_START -> "Anesthesia start"
        CommonStrings.ANESTHESIA_END -> "Anesthesia end"
        CommonStrings.VENTILATION -> "Ventilation"
        CommonStrings.MPA -> "Pre-Med"
        CommonStrings.INDUCTION -> "Induction"
        CommonStrings.REGIONAL_BLOCK -> "Regional Block"
        CommonStrings.COMMENTS -> "Comments"
        CommonStrings.DRUGS -> "Drugs"
        CommonStrings.AND -> "and"
        CommonStrings.HOURS -> "hours"
        CommonStrings.TITLE_RESULTS -> "Results"
        CommonStrings.NIBP_TITLE -> "Blood Pressure Report"
        CommonStrings.NIBP_SUBTITLE -> "Measurement Method: High Definition Oscillometry"
        CommonStrings.GENERATED_IN -> "Generated in"
        CommonStrings.YEAR -> "year"
        CommonStrings.YEARS -> "years"
        CommonStrings.MONTH -> "month"
        CommonStrings.MONTHS -> "months"
        CommonStrings.UNKNOWN -> "Unknown"
        CommonStrings.HR -> "HR"
        CommonStrings.SPO2 -> "Spo2"
        CommonStrings.P_SYS -> "Systolic P"
        CommonStrings.P_MEAN -> "Mean P"
        CommonStrings.P_DIA -> "Diastolic P"
        CommonStrings.INCIDENTS -> "Incidents"
        CommonStrings.SYSTOLIC -> "Systolic"
        CommonStrings.DIASTOLIC -> "Diastolic"
        CommonStrings.MEAN -> "Mean"
        CommonStrings.ARTERIAL_PRESSURE -> "Arterial Pressure"
        CommonStrings.OSCILLOMETRIC_CURVE -> "Oscillometric Curve"
        CommonStrings.CONCLUSIONS -> "Conclusions"
        CommonStrings.MEASUREMENT -> "Measurement"
        CommonStrings.SYSTOLIC_PRESSURE -> "Systolic Pressure"
        CommonStrings.DIASTOLIC_PRESSURE -> "Diastolic Pressure"
        CommonStrings.MEAN_PRESSURE -> "Mean Pressure"
        CommonStrings.ETCO2 -> "End-Tidal CO2"
        CommonStrings.RESPIRATION_RATE -> "Respiration Rate"
        CommonStrings.CHARGING -> "Charging"
        CommonStrings.AT_TIME -> "at"
        CommonStrings.ECG_REPORT -> "ECG report"
        CommonStrings.REFERENCE_CODE -> "Reference code"
        CommonStrings.DATE -> "Date"
        CommonStrings.REQUESTER -> "Requester"
        CommonStrings.CARDIOLOGIST -> "Cardiologist"
        CommonStrings.NAME -> "Name"
        CommonStrings.AGE -> "Age"
        CommonStrings.WEIGHT -> "Weight"
        CommonStrings.SPECIES -> "Species"
        CommonStrings.BREED -> "Breed"
        CommonStrings.OBSERVED_PARAMETERS -> "Observed parameters"
        CommonStrings.GENDER -> "Gender"
        CommonStrings.CARDIOLOGIST_REGISTRY -> "Cardiologist Registry"
    }

    /**
     * Null and Gender.UNKNOWN share one branch, so a missing value and an explicit unknown both
     * print "Unknown".
     */
    override fun gender(gender: Gender?) = when (gender) {
        null, Gender.UNKNOWN -> get(CommonStrings.UNKNOWN)
        Gender.MALE -> "Male"
        Gender.FEMALE -> "Female"
    }

    /**
     * Uses the same branches and labels as gender, so both methods return identical text for every
     * input, including "Unknown" for null.
     */
    override fun humanGender(gender: Gender?) = when (gender) {
        null, Gender.UNKNOWN -> get(CommonStrings.UNKNOWN)
        Gender.MALE -> "Male"
        Gender.FEMALE -> "Female"
    }

    /**
     * SEVERELY_DEHYDRATED is shortened to "Severe", the same text pain gives SEVERE_PAIN, so the
     * printed word is only clear next to its field label such as the HYDRATION or PAIN heading.
     */
    override fun hydration(hydration: Hydration?): String = when (hydration) {
        null, Hydration.UNKNOWN -> get(CommonStrings.UNKNOWN)
        Hydration.NORMAL -> "Normal"
        Hydration.DEHYDRATED -> "Dehydrated"
        Hydration.SEVERELY_DEHYDRATED -> "Severe"
    }

    /**
     * Only NO_PAIN and MILD_PAIN carry the word "Pain"; MODERATE_PAIN and SEVERE_PAIN print just
     * "Moderate" and "Severe". Null falls back to "Unknown", as in the other nullable translators.
     */
    override fun pain(pain: Pain?) = when (pain) {
        null, Pain.UNKNOWN -> get(CommonStrings.UNKNOWN)
        Pain.NO_PAIN -> "No Pain"
        Pain.MILD_PAIN -> "Mild Pain"
        Pain.MODERATE_PAIN -> "Moderate"
        Pain.SEVERE_PAIN -> "Severe"
    }

    /**
     * The three known modes map to single words, and null or UNKNOWN yields the shared "Unknown"
     * label.
     */
    override fun ventilation(ventilation: Ventilation?): String = when (ventilation) {
        null, Ventilation.UNKNOWN -> get(CommonStrings.UNKNOWN)
        Ventilation.SPONTANEOUS -> "Spontaneous"
        Ventilation.ASSISTED -> "Assisted"
        Ventilation.CONTROLLED -> "Controlled"
    }

    /**
     * Maps six concrete states plus the null/UNKNOWN fallback, each to a capitalized single word.
     */
    override fun patientState(state: PatientState?): String = when (state) {
        null, PatientState.UNKNOWN -> get(CommonStrings.UNKNOWN)
        PatientState.DEPRESSED -> "Depressed"
        PatientState.CALM -> "Calm"
        PatientState.ALERT -> "Alert"
        PatientState.AGITATED -> "Agitated"
        PatientState.AGGRESSIVE -> "Aggressive"
        PatientState.EXCITED -> "Excited"
    }

    /**
     * Unlike the methods above, the parameter is non-null, so only the UNKNOWN constant reaches
     * the "Unknown" fallback. MUSTELINA prints as "Mustela".
     */
    override fun knownSpecies(knownSpecies: KnownSpecies): String = when (knownSpecies) {
        KnownSpecies.UNKNOWN -> get(CommonStrings.UNKNOWN)
        KnownSpecies.DOG -> "Dog"
        KnownSpecies.CAT -> "Cat"
        KnownSpecies.HORSE -> "Horse"
        KnownSpecies.MUSTELINA -> "Mustela"
        KnownSpecies.RODENT -> "Rodent"
    }

    /**
     * Input is non-null here as well. SURGERY_START and SURGERY_END print in the same
     * sentence-case style as ANESTHESIA_START and ANESTHESIA_END in get.
     */
    override fun monitorEventType(monitorEventType: MonitorEventType): String = when (monitorEventType) {
        MonitorEventType.UNKNOWN -> get(CommonStrings.UNKNOWN)
        MonitorEventType.CUSTOM -> "Custom"
        MonitorEventType.SURGERY_START -> "Surgery start"
        MonitorEventType.SURGERY_END -> "Surgery end"
        MonitorEventType.DEATH -> "Death"
    }

    /**
     * Record types print as short tags ("NIBP", "ECG"), except ANESTHETIC_RECORD, which prints the
     * adjective "Anesthetic". UNKNOWN falls back to "Unknown".
     */
    override fun recordType(recordType: RecordType): String = when (recordType) {
        RecordType.UNKNOWN -> get(CommonStrings.UNKNOWN)
        RecordType.ANESTHETIC_RECORD -> "Anesthetic"
        RecordType.NIBP_RECORD -> "NIBP"
        RecordType.ECG_RECORD -> "ECG"
    }

}
