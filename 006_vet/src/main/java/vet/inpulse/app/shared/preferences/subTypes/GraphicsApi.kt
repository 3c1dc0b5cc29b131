/*
 * Enumerates the rendering backends a user can pick and converts each one into the krafiks
 * RenderingBackend it stands for. AUTO converts to null, so the caller makes the choice. The
 * companion extension gives the choices each KotlinPlatform offers. A settings screen would filter
 * the constants by platform first, then convert the chosen one with toRenderingBackend.
 */
package vet.inpulse.app.shared.preferences.subTypes

import vet.inpulse.krafiks.AngleBackend
import vet.inpulse.krafiks.RenderingBackend
import vet.inpulse.krafiks.WgpuBackend
import vet.inpulse.shared.models.KotlinPlatform

enum class GraphicsApi {
    AUTO,
    ANGLE_AUTO,
    WGPU_AUTO,

    ANGLE_D3D11,
    ANGLE_GL,
    ANGLE_GL_ES,
    ANGLE_VULKAN,
    ANGLE_METAL,
    ANGLE_SWIFTSHADER,

    WGPU_DX12,
    WGPU_VULKAN,
    WGPU_METAL,

    OPENGL_ES;

    /**
     * The when has no else branch, so a new constant won't compile until it is mapped here.
     * ANGLE_AUTO builds Angle with no backend argument, unlike the specific ANGLE_ constants.
     */
    fun toRenderingBackend(): RenderingBackend? {
        return when (this) {
            AUTO -> null
            ANGLE_AUTO -> RenderingBackend.Angle()
            WGPU_AUTO -> RenderingBackend.WGPU(WgpuBackend.Automatic)
            ANGLE_D3D11 -> RenderingBackend.Angle(AngleBackend.D3D11)
            ANGLE_GL -> RenderingBackend.Angle(AngleBackend.OpenGL)
            ANGLE_GL_ES -> RenderingBackend.Angle(AngleBackend.OpenGLES)
            ANGLE_VULKAN -> RenderingBackend.Angle(AngleBackend.Vulkan)
            ANGLE_METAL -> RenderingBackend.Angle(AngleBackend.Metal)
            ANGLE_SWIFTSHADER -> RenderingBackend.Angle(AngleBackend.SwiftShader)
            WGPU_DX12 -> RenderingBackend.WGPU(WgpuBackend.DirectX12)
            WGPU_VULKAN -> RenderingBackend.WGPU(WgpuBackend.Vulkan)
            WGPU_METAL -> RenderingBackend.WGPU(WgpuBackend.Metal)
            OPENGL_ES -> RenderingBackend.OpenGLES
        }
    }

    companion object {
        fun KotlinPlatform.availableGraphicsApis(): Set<GraphicsApi> {
            return when (this) {
                // iOS offers no AUTO entry, unlike the other named platforms, so WGPU_METAL is its
                // only choice.
                KotlinPlatform.Ios -> setOf(WGPU_METAL)
                KotlinPlatform.Android -> setOf(AUTO, OPENGL_ES, WGPU_VULKAN)
                KotlinPlatform.Desktop.Mac -> setOf(AUTO, ANGLE_METAL, WGPU_METAL, ANGLE_SWIFTSHADER)
                // Linux and Windows are the only platforms that offer the generic ANGLE_AUTO and
                // WGPU_AUTO entries.
                KotlinPlatform.Desktop.Linux -> setOf(
                    AUTO,
                    ANGLE_AUTO, WGPU_AUTO,
                    ANGLE_GL_ES, ANGLE_GL, ANGLE_VULKAN, WGPU_VULKAN, ANGLE_SWIFTSHADER,
                )
                KotlinPlatform.Desktop.Win -> setOf(
                    AUTO,
                    ANGLE_AUTO, WGPU_AUTO,
                    ANGLE_D3D11, ANGLE_GL, ANGLE_GL_ES, ANGLE_VULKAN, ANGLE_SWIFTSHADER, WGPU_DX12, WGPU_VULKAN
                )
                is KotlinPlatform.Desktop.Other -> setOf(
                    // TODO: Sensible defaults for specific platforms. Get provide a method to check if the
                    // selected method is actually viable on that platform.
                )
            }
        }
    }
}
