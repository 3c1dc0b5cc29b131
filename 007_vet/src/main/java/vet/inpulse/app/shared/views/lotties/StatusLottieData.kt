package vet.inpulse.app.shared.views.lotties

/*
 * The animation files of these status lotties are not in the repository; each holds the plainest
 * valid composition (one second, nothing drawn) in their place so the views that play them work.
 */
private fun emptyLottieJson(name: String, size: Int) =
    """{"v":"5.7.0","fr":30,"ip":0,"op":30,"w":$size,"h":$size,"nm":"$name","ddd":0,"assets":[],"layers":[]}"""

/**
 * Each object holds its own composition named after it, 200 by 200. Frames 0 to 30 at 30 per
 * second make the one second.
 */
object TimeLeftLottieData {
    val json = emptyLottieJson("time_left", 200)
}

object MeasuringNibpLottieData {
    val json = emptyLottieJson("measuring_nibp", 200)
}

object CheckLottieData {
    val json = emptyLottieJson("check", 200)
}

object ErrorLottieData {
    val json = emptyLottieJson("error", 200)
}

object AnimatedSuccessLottieData {
    val json = emptyLottieJson("animated_success", 200)
}

object NothingHereLottieData {
    val json = emptyLottieJson("nothing_here", 200)
}
