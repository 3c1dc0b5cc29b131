/*
 * Sealed set of states an upload can be in: not started, in progress by bytes, completed with a
 * URL, or failed.
 */
package vet.inpulse.core.client.apis

sealed interface UploadProgress {
    data object NotStarted : UploadProgress

    data class Uploading(val uploaded: Long, val total: Long?) : UploadProgress {
        /**
         * A fraction rather than a percentage; for example, 50 of 200 bytes gives 0.25. It is null
         * when total is unknown, and a zero total gives a non-finite float.
         */
        val percent = total?.let { uploaded.toFloat() / it.toFloat() }
    }

    data class Completed(val url: String, val timestamp: Long, val hash: String) : UploadProgress

    data class Failed(val error: Throwable) : UploadProgress
}
