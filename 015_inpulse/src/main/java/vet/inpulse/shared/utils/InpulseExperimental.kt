/*
 * Marks API that callers must opt into, warning them otherwise.
 */
package vet.inpulse.shared.utils

@RequiresOptIn(level = RequiresOptIn.Level.WARNING)
annotation class InpulseExperimental
