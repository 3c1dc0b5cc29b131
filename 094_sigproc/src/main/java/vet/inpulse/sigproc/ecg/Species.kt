/*
 * Gives each species a fixed integer code, from HUMAN 0 to RODENT 4.
 */
package vet.inpulse.sigproc.ecg

enum class Species(val value: Int) {
    HUMAN(0),
    DOG(1),
    CAT(2),
    HORSE(3),
    RODENT(4),
}
