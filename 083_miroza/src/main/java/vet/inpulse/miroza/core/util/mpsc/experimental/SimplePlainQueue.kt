/*
 * Limits SimpleQueue to non-null elements and redeclares poll without its Throws annotation.
 */
package vet.inpulse.miroza.core.util.mpsc.experimental

interface SimplePlainQueue<T : Any> : SimpleQueue<T> {

    override fun poll(): T?

}
