/*
 * Turns a list index into a content type by passing items[index] to contentType; out-of-range
 * indices throw.
 */
package vet.inpulse.app.registration.views.records.ecg

class RemoteReportContentTypeLambda(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
