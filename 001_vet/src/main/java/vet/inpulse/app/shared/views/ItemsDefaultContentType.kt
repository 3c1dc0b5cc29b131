/*
 * The default content-type function returns null for every item, so all items share one type.
 */
package vet.inpulse.app.shared.views

internal object ItemsDefaultContentType : (Any?) -> Any? {
  override fun invoke(item: Any?): Any? {
    return null
  }
}
