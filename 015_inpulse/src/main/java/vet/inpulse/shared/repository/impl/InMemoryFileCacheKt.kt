/*
 * Converts mebibytes to bytes, so 20.MB is 20971520.
 */
package vet.inpulse.shared.repository.impl

internal val Int.MB: Long
    get() = toLong() * 1024 * 1024
