/*
 * Lists the discrete measurement kinds a monitor persistence setup can record.
 */
package vet.inpulse.core.client.acquisition.persistence

enum class DiscreteAcquisitionPersistenceRecordableType {
    ECG_PULSE,
    PPG_PULSE,
    SPO2,
    TEMPERATURE,
    CAPNO,
    NIBP
}
