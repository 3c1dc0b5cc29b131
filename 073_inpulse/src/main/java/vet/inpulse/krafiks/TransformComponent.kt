/*
 * Keeps scale, rotation and translation as separate 4x4 matrices and multiplies them into a single
 * model matrix.
 */
package vet.inpulse.krafiks

import dev.romainguy.kotlin.math.Mat4

public data class TransformComponent(
  public var scale: Mat4 = Mat4.identity(),
  public var rotation: Mat4 = Mat4.identity(),
  public var translation: Mat4 = Mat4.identity(),
) : Component {
  public fun getModel(): Mat4 {
    // For a column vector v this gives T·(R·(S·v)), so scaling is applied first, then rotation,
    // then translation.
    return translation * rotation * scale
  }
}
