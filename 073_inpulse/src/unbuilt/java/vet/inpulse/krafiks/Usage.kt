package vet.inpulse.krafiks

import vet.inpulse.krafiks.Storage.Float
import vet.inpulse.krafiks.Storage.Mat4
import vet.inpulse.krafiks.Storage.Vec2
import vet.inpulse.krafiks.Storage.Vec3
import vet.inpulse.krafiks.Storage.Vec4

/**
 * Defines usages for different data inputs to the [Shader]
 * Model Position
 * Model Normals
 * Model Color
 * Model UVs
 * Model Sub-Vector Coordinates
 *
 * Sub-Vector Coordinates can be used to substitute for model matricies
 * multiplied by model position vectors.
 *
 * Model Matrix
 * View Matrix
 * Projection Matrix
 * Model-View-Projection Matrix
 */
public enum class Usage(
  public val nameInShader: String,
  public val location: Int,
  public val storage: Storage,
) {
  /**
   * POSITION_X, POSITION_XYZ and POSITION_2D all use location 0, so a shader should declare only
   * one of them.
   */
  POSITION_X("a_pos_x", 0, Float),
  POSITION_Y("a_pos_y", 1, Float),
  POSITION_Z("a_pos_z", 2, Float),
  NORMAL("a_normal", 3, Vec3),
  COLOR("a_color", 4, Vec4),
  UV("a_uv", 5, Vec2),
  POSITION_XYZ("a_position", 0, Vec3),
  POSITION_2D("a_position_2d", 0, Vec2),

  /**
   * Uniforms, named with the u_ prefix, all carry location 0.
   */
  MATRIX_MODEL("u_matrix_model", 0, Mat4),
  MATRIX_VIEW("u_matrix_view", 0, Mat4),
  MATRIX_PROJECTION("u_matrix_projection", 0, Mat4),
  MATRIX_MVP("u_matrix_mvp", 0, Mat4),

  WIDTH("a_width", 0, Float),
  TRANSLATION_2D("a_translation_2d", 0, Vec2),
  SCALE_2D("a_scale_2d", 0, Vec2),
  ;

  public companion object {
    /**
     * Matches only the exact name declared in the shader and returns null for any name not listed
     * here. A new entry must also be added to this when, or lookups by its name will return null.
     */
    public fun fromName(name: String): Usage? {
      return when (name) {
        POSITION_X.nameInShader -> POSITION_X
        POSITION_Y.nameInShader -> POSITION_Y
        POSITION_Z.nameInShader -> POSITION_Z
        NORMAL.nameInShader -> NORMAL
        COLOR.nameInShader -> COLOR
        UV.nameInShader -> UV
        POSITION_XYZ.nameInShader -> POSITION_XYZ
        POSITION_2D.nameInShader -> POSITION_2D
        MATRIX_MODEL.nameInShader -> MATRIX_MODEL
        MATRIX_VIEW.nameInShader -> MATRIX_VIEW
        MATRIX_PROJECTION.nameInShader -> MATRIX_PROJECTION
        MATRIX_MVP.nameInShader -> MATRIX_MVP
        WIDTH.nameInShader -> WIDTH
        TRANSLATION_2D.nameInShader -> TRANSLATION_2D
        SCALE_2D.nameInShader -> SCALE_2D
        else -> null
      }
    }
  }
}
