package test.ui.window

import test.ui.utils.testApplication

fun main() {
    testApplication(
        updateLogLevelWithUser = false
    ) {
        App()
    }
}
