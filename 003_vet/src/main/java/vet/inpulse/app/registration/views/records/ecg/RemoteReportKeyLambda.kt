/*
 * Turns a list index into a key by passing items[index] to key; bad indices throw.
 */
package vet.inpulse.app.registration.views.records.ecg

class RemoteReportKeyLambda(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
