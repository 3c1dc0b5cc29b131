package vet.inpulse.shared.log

import kotlinx.coroutines.Dispatchers

fun InpulseLogger.addStdoutOutput(
    color: Boolean = true
) {
    // Null turns colour codes off so the formatter writes plain text.
    val colorMap = if (color) LogColor.createColorMap() else null
    // Registered under the fixed name "stdout", so a second call reuses that name rather than
    // adding another output.
    addOutput("stdout", StdoutLoggerOutput(DefaultLoggerFormatter(colorMap)), Dispatchers.IO)
}
