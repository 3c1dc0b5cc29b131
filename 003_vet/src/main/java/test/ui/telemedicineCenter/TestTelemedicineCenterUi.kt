/*
 * Calls testApplication with an empty content block, with no theme or views.
 */
package test.ui.telemedicineCenter

import test.ui.utils.testApplication

public fun main() {
    testApplication { }
}
