/*
 * Keys for fixed page headers, field labels and report texts. The enum holds no text itself:
 * InternationalizedEnums.get(CommonStrings) turns each key into a String, so each new constant
 * needs text from every implementation of that interface.
 */
package vet.inpulse.core.models.repository.internationalization

enum class CommonStrings {

    // Main page headers
    IDENTIFICATION,
    PRE_EVAL,
    PROTOCOL,
    POST_PROCEDURE,

    // Identification fields
    RESPONSIBLE,
    PATIENT,
    OWNER,
    SURGEON,
    AUXILIARS,

    // Pre-Eval fields
    PROCEDURE,
    CLASSIFICATION_ASA,
    STATE,
    PAIN,
    TEMPERATURE,
    CARDIAC_FREQUENCY,
    RESPIRATORY_FREQUENCY,
    FASTING,
    HYDRATION,
    TPC,
    DRUGS_IN_COURSE,
    EXAMS,

    // Protocol fields
    ANESTHESIA_START,
    ANESTHESIA_END,
    VENTILATION,
    MPA,
    INDUCTION,
    REGIONAL_BLOCK,
    COMMENTS,
    DRUGS,

    // Nibp Results fields
    TITLE_RESULTS,
    NIBP_TITLE,
    NIBP_SUBTITLE,

    /**
     * These are singular and plural unit words plus a conjunction, kept as separate keys so
     * callers can build phrases from parts.
     */
    GENERATED_IN,
    YEAR,
    YEARS,
    MONTH,
    MONTHS,
    AND,
    /**
     * asaClassification returns this text both for ASA.UNKNOWN and for a null ASA.
     */
    UNKNOWN,
    HOURS,

    // Monitor Event Log fields
    HR,
    SPO2,
    P_SYS,
    P_MEAN,
    P_DIA,
    INCIDENTS,

    // NIBP Report
    SYSTOLIC,
    DIASTOLIC,
    MEAN,
    ARTERIAL_PRESSURE,
    OSCILLOMETRIC_CURVE,
    CONCLUSIONS,
    MEASUREMENT,

    // Monitor report
    SYSTOLIC_PRESSURE,
    DIASTOLIC_PRESSURE,
    MEAN_PRESSURE,
    ETCO2,
    RESPIRATION_RATE,
    CHARGING,
    AT_TIME,

    // ECG Report
    ECG_REPORT,
    REFERENCE_CODE,

    // Shared strings
    DATE,
    REQUESTER,
    CARDIOLOGIST,
    NAME,
    AGE,
    WEIGHT,
    SPECIES,
    BREED,
    OBSERVED_PARAMETERS,
    GENDER,
    CARDIOLOGIST_REGISTRY,
}
