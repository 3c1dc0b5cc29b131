/*
 * Enumerates two shader stages, vertex and fragment, as constants.
 */
package vet.inpulse.krafiks

public enum class ShaderType { VERTEX, FRAGMENT }
