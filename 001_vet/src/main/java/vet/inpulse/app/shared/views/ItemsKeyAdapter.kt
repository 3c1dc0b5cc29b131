/*
 * Maps a list index to whatever the given key function returns for the option at that index.
 */
package vet.inpulse.app.shared.views

import vet.inpulse.app.shared.auth.AccessOption

internal class ItemsKeyAdapter(
  private val key: (Any?) -> Any?,
  private val items: List<AccessOption>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    return key(items[index])
  }
}
