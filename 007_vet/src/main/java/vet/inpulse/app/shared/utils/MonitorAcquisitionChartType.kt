/*
 * Lists six plain constants, with no data or behaviour, naming acquisition chart kinds.
 */
package vet.inpulse.app.shared.utils

enum class MonitorAcquisitionChartType {
    ECG_D2,
    ECG_D1,
    PPG_IR,
    HRV_AUTO,
    NIBP_AUTO,
    CAPNO
}
