/*
 * Describes shader data layouts by a count, a GL component type and a total byte size.
 */
package vet.inpulse.krafiks

public enum class Storage(public val count: Int, public val type: Int, public val size: Int) {
  Float(1, GL.FLOAT, Float.SIZE_BYTES),
  Int16(1, 36339, Short.SIZE_BYTES),
  Int32(1, 36340, Int.SIZE_BYTES),
  Int64(1, 36341, Long.SIZE_BYTES),

  /**
   * For vectors, count is the component count and size is count × 4 bytes, so Vec3 is 12.
   */
  Vec2(2, GL.FLOAT, Float.SIZE_BYTES * 2),
  Vec3(3, GL.FLOAT, Float.SIZE_BYTES * 3),
  Vec4(4, GL.FLOAT, Float.SIZE_BYTES * 4),

  Mat2(GL.FLOAT_MAT2, GL.FLOAT, Float.SIZE_BYTES * 2 * 2),
  Mat3(GL.FLOAT_MAT3, GL.FLOAT, Float.SIZE_BYTES * 3 * 3),
  /**
   * Size is 4 × 4 × 4 = 64 bytes.
   */
  Mat4(GL.FLOAT_MAT4, GL.FLOAT, Float.SIZE_BYTES * 4 * 4),
  ;
}
