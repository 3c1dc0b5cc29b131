package vet.inpulse.app.registration.views.records.ecg

/** Resolves the key of the item at a given position through the supplied key function. */
internal class ItemKeyProvider(
    private val key: (index: Int, item: Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * items[index] throws for an index outside the list, so the key function only ever sees
     * positions that exist.
     */
    override fun invoke(index: Int): Any = key.invoke(index, items[index])
}
