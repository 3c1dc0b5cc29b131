/*
 * Lists the three views the drug infusion profile screen can switch between.
 */
package vet.inpulse.app.registration.screens.records.anesthetic.trans.drugInfusions

internal enum class MonitorDrugInfusionProfileScreenContent {
    PROFILE,
    START_TIME_PICKER,
    END_TIME_PICKER,
}
