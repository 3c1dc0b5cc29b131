package vet.inpulse.app.channel

/**
 * Outcome of a channel switch; only Success means the target package was launched, while failures
 * carry an optional cause that may be null.
 */
sealed class ChannelSwitchResult {
    /** The switch to the target channel was started. */
    data object Success : ChannelSwitchResult()

    /** Downloading the target channel's package failed. */
    data class DownloadFailed(val cause: Throwable? = null) : ChannelSwitchResult()

    /** The downloaded package couldn't be launched. */
    data class LaunchFailed(val cause: Throwable? = null) : ChannelSwitchResult()

    /** Switching channels isn't supported on this platform. */
    data object UnsupportedPlatform : ChannelSwitchResult()
}
