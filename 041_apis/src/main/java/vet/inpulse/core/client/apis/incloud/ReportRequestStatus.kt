/*
 * Maps each report request status constant to its lowercase wire string, held in value.
 */
package vet.inpulse.core.client.apis.incloud

/**
* Values: requested,canceled,reported
*/
enum class ReportRequestStatus(val value: kotlin.String) {

    REQUESTED("requested"),

    CANCELED("canceled"),

    REPORTED("reported");
}
