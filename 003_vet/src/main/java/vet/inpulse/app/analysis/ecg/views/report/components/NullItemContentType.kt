package vet.inpulse.app.analysis.ecg.views.report.components

// Default content type provider: every item has no content type.
internal object NullItemContentType : (Any) -> Nothing? {
    /**
     * Returning null puts all items in one content type, so any item composition can be reused for
     * any other.
     */
    override fun invoke(item: Any): Nothing? = null
}
