/*
 * Function object that ignores its argument and always returns null.
 */
package vet.inpulse.app.deviceConfig.views

object NullReturningFunction : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
