/*
 * Maps a grid index to the key computed for the item there.
 */
package vet.inpulse.app.registration.views.patient

class PatientProfileItemKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
