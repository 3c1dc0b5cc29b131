/*
 * Converts between the public AngleBackend values and the loader's AngleBackendType, and lists the
 * available backends in public form. The two when expressions pair the same seven names in
 * opposite directions, so toPublic undoes toType.
 */
package vet.inpulse.krafiks

import vet.inpulse.krafiks.angle.AngleBackendType
import vet.inpulse.krafiks.angle.AngleLoader

/**
 * There is no else branch, and each value maps to the type with the same name; for example, Vulkan
 * becomes AngleBackendType.Vulkan.
 */
public fun AngleBackend.toType(): AngleBackendType = when (this) {
    AngleBackend.Automatic -> AngleBackendType.Automatic
    AngleBackend.OpenGL -> AngleBackendType.OpenGL
    AngleBackend.OpenGLES -> AngleBackendType.OpenGLES
    AngleBackend.D3D11 -> AngleBackendType.D3D11
    AngleBackend.Vulkan -> AngleBackendType.Vulkan
    AngleBackend.Metal -> AngleBackendType.Metal
    AngleBackend.SwiftShader -> AngleBackendType.SwiftShader
}

/**
 * Inverse of toType, used by availableAngleBackends to expose loader results.
 */
public fun AngleBackendType.toPublic(): AngleBackend = when (this) {
    AngleBackendType.Automatic -> AngleBackend.Automatic
    AngleBackendType.OpenGL -> AngleBackend.OpenGL
    AngleBackendType.OpenGLES -> AngleBackend.OpenGLES
    AngleBackendType.D3D11 -> AngleBackend.D3D11
    AngleBackendType.Vulkan -> AngleBackend.Vulkan
    AngleBackendType.Metal -> AngleBackend.Metal
    AngleBackendType.SwiftShader -> AngleBackend.SwiftShader
}

/**
 * Backends reported as available by [AngleLoader], mapped to their public values.
 */
public fun availableAngleBackends(): List<AngleBackend> =
    AngleLoader.availableBackends().map { it.toPublic() }
