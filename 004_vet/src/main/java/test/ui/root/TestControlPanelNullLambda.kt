/*
 * Singleton no-argument function that always returns null, typed Nothing?.
 */
package test.ui.root

object TestControlPanelNullLambda : () -> Nothing? {
    override fun invoke(): Nothing? = null
}
