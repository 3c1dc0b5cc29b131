/*
 * Reasons a sync download can fail, including an unknown fallback.
 */
package vet.inpulse.core.client.cloudSync

enum class SyncDownloadErrorCause {
    INTERNET_ISSUES,
    DATABASE_ISSUES,
    LOCAL_FILESYSTEM_ISSUES,
    FILE_URL_NOT_FOUND,
    NO_DATA_ON_SERVER,
    UNKNOWN
}
