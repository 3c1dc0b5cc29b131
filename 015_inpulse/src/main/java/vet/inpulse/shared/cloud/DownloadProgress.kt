package vet.inpulse.shared.cloud

/**
 * Sealed, so a `when` over these states must handle all four cases.
 */
public sealed interface DownloadProgress {
    public data object NotStarted : DownloadProgress

    /**
     * Progress
     *
     * If the [total] is null the downloader was unable to determine the total length of the remote file.
     * @param downloaded Bytes downloaded
     * @param total Total size of the download, in bytes
     */
    public data class Downloading(public val downloaded: Long, public val total: Long?) : DownloadProgress {
        /**
         * A fraction from 0 to 1, not 0 to 100: 512 of 2048 bytes gives 0.25. Null when the total
         * length is unknown.
         */
        public val percent: Float? = total?.let { downloaded.toFloat() / it.toFloat() }
    }

    /**
     * Download completed
     *
     */
    public data object Completed : DownloadProgress

    /**
     * Download failed
     *
     * @param error The exception explaining why
     */
    public data class Failed(public val error: Throwable) : DownloadProgress
}
