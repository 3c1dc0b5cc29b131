/*
 * Runs testApp inside testApplication without passing a setup block.
 */
package test.ui.analysis.ecg

import test.ui.utils.testApplication

fun main() = testApplication {
    testApp()
}
