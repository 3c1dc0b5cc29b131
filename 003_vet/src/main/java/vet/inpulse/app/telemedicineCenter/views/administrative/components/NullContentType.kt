/*
 * Content-type function that ignores its item and always returns null.
 */
package vet.inpulse.app.telemedicineCenter.views.administrative.components

internal object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
