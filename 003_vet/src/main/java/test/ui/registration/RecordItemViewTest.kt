/*
 * Runs recordItemViewTest inside testApplication, passing its receiver and argument.
 */
package test.ui.registration

import test.ui.utils.testApplication

fun main() {
    testApplication {
        ComposableSingletonsRecordItemViewTest.recordItemViewTest.invoke(this, it)
    }
}
