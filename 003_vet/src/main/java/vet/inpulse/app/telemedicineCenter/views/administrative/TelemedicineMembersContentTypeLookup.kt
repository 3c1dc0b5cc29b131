package vet.inpulse.app.telemedicineCenter.views.administrative

// Resolves the content type of the item at the given index.
private class TelemedicineMembersContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Same index rule as the key lookup: index must be within the bounds of items.
     */
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
