/*
 * Sealed base for parameter values; ETCO2, FiO2 and FeO2 subclass it.
 */
package vet.inpulse.miroza.core.protocol.capno

sealed class DataParameter
