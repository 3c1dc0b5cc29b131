package vet.inpulse.core.client.cloudSync.impl

/**
 * Enum representing the cause of a synchronization error.
 */
enum class SyncErrorCause {
    /**
     * Each error is classified into exactly one of these causes.
     */
    NETWORK,           // Network connectivity issues
    UNAUTHORIZED,      // Authentication or authorization failure
    FILESYSTEM,        // File system operation failure
    DATABASE,          // Database operation failure
    UNKNOWN            // Unknown or unclassified error
}
