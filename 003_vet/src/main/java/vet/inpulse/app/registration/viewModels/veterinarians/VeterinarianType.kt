/*
 * Declares five fixed constants, whose declaration order sets their ordinal values.
 */
package vet.inpulse.app.registration.viewModels.veterinarians

enum class VeterinarianType {
    SURGEON, RESPONSIBLE, REQUESTOR, AUXILIARY_1, AUXILIARY_2
}
