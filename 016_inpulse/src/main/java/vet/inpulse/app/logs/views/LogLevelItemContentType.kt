package vet.inpulse.app.logs.views

internal class LogLevelItemContentType(
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * Returns null for every index, so all cells share one content type.
     */
    override fun invoke(it: Int): Any? {
        // Items have no distinct content type
        val item = items[it]
        return null
    }

}
