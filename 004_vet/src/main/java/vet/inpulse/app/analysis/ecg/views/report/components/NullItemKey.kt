/*
 * Function object that ignores its argument and always returns null.
 */
package vet.inpulse.app.analysis.ecg.views.report.components

internal object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
