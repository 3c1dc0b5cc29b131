/*
 * Turns a per-item content-type function into an index-based one by looking up the option at that
 * index.
 */
package vet.inpulse.app.shared.views

import vet.inpulse.app.shared.auth.AccessOption

internal class ItemsContentTypeAdapter(
  private val contentType: (Any?) -> Any?,
  private val items: List<AccessOption>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    return contentType(items[index])
  }
}
