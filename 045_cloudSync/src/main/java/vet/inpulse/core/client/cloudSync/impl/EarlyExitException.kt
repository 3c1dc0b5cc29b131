/*
 * An exception that carries a SyncErrorCause and, optionally, the underlying throwable.
 */
package vet.inpulse.core.client.cloudSync.impl

class EarlyExitException(
    val syncErrorCause: SyncErrorCause,
    cause: Throwable?,
) : Exception(cause)
