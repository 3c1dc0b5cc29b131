package vet.inpulse.app.shared.views.lotties

/**
 * The recording animation, read once from the app's files/recording.json resource.
 */
object RecordingLottieData {
    /**
     * Read on first access only, and later reads reuse the string. A missing resource makes
     * requireNotNull throw IllegalArgumentException at that first access.
     */
    val json: String by lazy {
        val path = "composeResources/zalnenex.app.generated.resources/files/recording.json"
        val stream = requireNotNull(RecordingLottieData::class.java.classLoader.getResourceAsStream(path)) {
            "Missing resource $path"
        }
        // use closes the stream even when reading fails. The bytes are decoded as UTF-8.
        stream.use { it.readBytes().decodeToString() }
    }
}
