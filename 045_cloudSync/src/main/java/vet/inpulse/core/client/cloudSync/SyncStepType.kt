/*
 * Names the kind of sync step that every SyncStep carries in its type field, shown while running,
 * completed or failed.
 */
package vet.inpulse.core.client.cloudSync

/**
 * Declaration order sets each constant's ordinal and its place in entries, so reordering constants
 * changes both.
 */
enum class SyncStepType {

    STATIC_DATA,

    ESTABLISHMENT,
    VETERINARIAN,
    PATIENT,
    OWNER,
    ANESTHETIC_RECORD,
    NIBP_RECORD,

    ECG_RECORD,
    ECG_REPORT_ANALYSIS,
    ECG_REPORT,
    ECG_REPORT_REQUEST,

    DRUG_INFUSION,
    MONITOR_EVENT,
    NIBP_RESULT,
    RECORD_DATA,

    STREAM_DATA_CONSISTENCY,
    STREAM_DATA_HEADERS,
    STREAM_DATA,

    PHRASE_BANK
}
