package vet.inpulse.app.registration.views.records.ecg

/** Gives every item the same (null) content type; the item itself is still looked up. */
internal class NullItemKey(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The lookup is kept so an out-of-range index still throws, matching the key provider's
        // bounds behavior.
        items[index]
        return null
    }
}
