package vet.inpulse.app.channel

/**
 * Implementations return a ChannelSwitchResult for each failure rather than leaving callers to
 * catch it.
 */
interface ChannelSwitcher {
    /**
     * Download the target channel's installer/bundle and launch it.
     *
     * @param channel the channel to switch to.
     * @param onProgress reports download progress.
     */
    suspend fun switchTo(
        channel: DistributionChannel,
        onProgress: (Float) -> Unit,
    ): ChannelSwitchResult
}
