/*
 * Lists the two PDF generation engines the preference can select.
 */
package vet.inpulse.app.shared.preferences.subTypes

enum class PdfGenerationEngine {
    SERVER,
    LOCALLY
}
