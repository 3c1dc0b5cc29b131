/*
 * Maps texture formats to their raw wgpu codes. fromWgpuEnum scans the entries in declaration
 * order and returns Undefined for any code that is not listed.
 */
package vet.inpulse.krafiks.wgpu

public enum class TextureFormat(public val wgpu: UInt) {
    Undefined(0x00000000u),
    RGBA8Unorm(0x00000012u),
    RGBA8UnormSrgb(0x00000013u),
    RGBA32Float(0x00000023u),
    Depth24Plus(0x00000028u),
    Depth24PlusStencil8(0x00000029u),
    Depth32Float(0x0000002Au),
    BGRA8Unorm(0x00000017u),
    BGRA8UnormSrgb(0x00000018u),
    RGBA16Float(0x00000022u);

    companion object {
        fun fromWgpuEnum(format: UInt): TextureFormat {
            for (e in entries) {
                if (e.wgpu == format) {
                    return e
                }
            }
            return Undefined
        }
    }
}
