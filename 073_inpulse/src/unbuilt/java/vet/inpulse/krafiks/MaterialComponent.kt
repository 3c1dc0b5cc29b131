/*
 * Wraps a Shader as a Component; data class equality compares the shader.
 */
package vet.inpulse.krafiks

data class MaterialComponent(val shader: Shader) : Component
