/*
 * Lists ten ECG markers, each with a fixed integer cValue.
 */
package vet.inpulse.sigproc.ecg

enum class MarkerType(val cValue: Int) {
    /**
     * cValue runs from 0 to 9 and follows the declaration order.
     */
    P_INI(0), P(1), P_END(2), QRS_INI(3), R(4), S(5), QRS_END(6), T_INI(7), T(8), T_END(9);
}
