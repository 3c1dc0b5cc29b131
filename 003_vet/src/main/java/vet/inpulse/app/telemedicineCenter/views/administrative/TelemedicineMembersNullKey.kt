package vet.inpulse.app.telemedicineCenter.views.administrative

// Key function that assigns no key to any item.
private object TelemedicineMembersNullKey : (Any?) -> Nothing? {
    /**
     * Returning null for every item leaves the list to fall back on its default position-based
     * keys.
     */
    override fun invoke(item: Any?): Nothing? = null
}
