package vet.inpulse.app.registration.views.patient

/**
 * Reading items[index] keeps the same bounds check as the key and span lookups.
 */
class PatientProfileItemContentType(private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // All items use the default (null) content type
        items[index]
        return null
    }
}
