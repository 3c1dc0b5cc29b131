/*
 * Types a report parameter by its unit string.
 */
package vet.inpulse.core.models.model

interface EcgReportParameterType {
    val unit: String
    /**
     * The empty companion lets extensions be called on the interface name.
     */
    companion object
}
