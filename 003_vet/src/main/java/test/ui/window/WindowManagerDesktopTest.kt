/*
 * Starts the App composable inside the testApplication harness.
 */
package test.ui.window

import test.ui.utils.testApplication

fun main() {
    testApplication {
        App()
    }
}
