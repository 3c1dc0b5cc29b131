/*
 * Defines three fixed telemedicine options, INPULSE, OTHER and NONE, with no data attached.
 */
package vet.inpulse.app.root.views.createNewOrg

enum class TelemedicineChoice {
    INPULSE,
    OTHER,
    NONE;
}
