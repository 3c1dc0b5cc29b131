/*
 * Runs requestReportViewTest inside testApplication, passing Koin and ApplicationScope.
 */
package test.ui.registration

import test.ui.utils.testApplication

fun main() {
    testApplication {
        ComposableSingletonsRequestReportViewTest.requestReportViewTest.invoke(this, it)
    }
}
