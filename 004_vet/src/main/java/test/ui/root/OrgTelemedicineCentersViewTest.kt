package test.ui.root

import test.ui.utils.testApplication

fun main() {
    // The composable lambda ignores its parameter and only shows the telemedicine centers screen.
    testApplication { _ ->
        telemedicineCentersApp()
    }
}
