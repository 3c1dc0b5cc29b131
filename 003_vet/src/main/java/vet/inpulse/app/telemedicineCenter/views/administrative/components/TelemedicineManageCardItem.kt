/*
 * Immutable pairing of a card's value string with a TelemedicineManageTabs entry, with data-class
 * value equality.
 */
package vet.inpulse.app.telemedicineCenter.views.administrative.components

data class TelemedicineManageCardItem(
    val cardValue: String,
    val tab: TelemedicineManageTabs
)
