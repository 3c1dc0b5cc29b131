/*
 * Selects a summary layout or one of three expanded chart views.
 */
package vet.inpulse.app.acquisition.monitor.data

enum class MonitorChartsViewMode {
    SUMMARY,
    ECG_EXPANDED,
    NIBP_EXPANDED,
    PPG_EXPANDED,
}
