/*
 * Pairs each report request status with the lowercase string held in value.
 */
package vet.inpulse.core.client.apis.incloud

enum class ReportRequestStatus(val value: String) {
    REQUESTED("requested"),
    CANCELLED("cancelled"),
    REPORTED("reported")
}
