/*
 * Three fixed section constants; adding or reordering entries changes their ordinal values.
 */
package vet.inpulse.app.settings.viewModels

enum class AudioTestSection {
    ECG,
    MONITORING,
    ALERTS
}
