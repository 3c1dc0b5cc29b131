package vet.inpulse.core.models.model

/**
 * Plain enum of eleven constants with no attached values; ordinals follow declaration order.
 */
enum class SynchronizableType {
    OWNER,
    PATIENT,
    VETERINARIAN,
    ESTABLISHMENT,
    ANESTHETIC_RECORD,
    NIBP_RECORD,
    ECG_RECORD,
    ECG_REPORT,
    NIBP_RESULT,
    DRUG_INFUSION,
    MONITOR_EVENT;
}
