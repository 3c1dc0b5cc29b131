@file:JvmName("ComplexDetectorKt")

package vet.inpulse.sigproc.ecg

/**
 * Returns the current version of the Complex detection algorithm
 */
val ComplexDetector.algorithmVersion: String get() = "SIGPROC-1.0"
