/*
 * Lists the species, each paired with a fixed integer value from 0 to 3.
 */
package vet.inpulse.sigproc.ecg

enum class Species(val value: Int) {
    HUMAN(0),
    DOG(1),
    CAT(2),
    HORSE(3)
}
