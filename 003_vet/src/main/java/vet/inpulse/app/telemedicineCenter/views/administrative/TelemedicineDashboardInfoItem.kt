/*
 * Pairs one dashboard category with the text value shown for it.
 */
package vet.inpulse.app.telemedicineCenter.views.administrative

data class TelemedicineDashboardInfoItem(
    val dashboardInfo: DashboardInfo,
    val value: String
)
