package vet.inpulse.app.telemedicineCenter.views.administrative

// Resolves the key of the item at the given index.
private class TelemedicineMembersKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * index must lie in 0 until items.size, otherwise the list read throws.
     */
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
