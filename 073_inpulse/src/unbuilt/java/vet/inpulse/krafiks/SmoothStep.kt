/*
 * Eases progress along the curve 3t² − 2t³, which maps 0 to 0 and 1 to 1.
 */
package vet.inpulse.krafiks

public object SmoothStep : Tween {
  override fun tween(progress: Float): Float {
    val progressSquared = progress * progress
    // At 0.5: 0.75 − 0.25 = 0.5.
    return 3 * progressSquared - 2 * progressSquared * progress
  }
}
