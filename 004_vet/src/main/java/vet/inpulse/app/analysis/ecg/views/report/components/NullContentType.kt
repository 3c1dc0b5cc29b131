/*
 * Function object that ignores its item and always returns null.
 */
package vet.inpulse.app.analysis.ecg.views.report.components

internal object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
