/*
 * Defines three permission values, VIEW, EDIT and OWNER, in declared order.
 */
package vet.inpulse.app.telemedicineCenter.views.administrative

enum class TelemedicineMembersPermission {
    VIEW,
    EDIT,
    OWNER
}
