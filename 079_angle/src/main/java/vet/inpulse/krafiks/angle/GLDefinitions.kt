/*
 * Declares OpenGL and OpenGL ES enum and bitfield values from the published specifications as
 * unsigned-int constants, so they can be passed to native GL calls.
 */
package vet.inpulse.krafiks.angle

/**
 * Primitive modes for draw calls: n vertices give n divided by 3 triangles as a list, or n minus 2
 * triangles as a strip.
 */
const val GL_TRIANGLES = 0x0004u
const val GL_TRIANGLE_STRIP = 0x0005u

/**
 * Blend factors for glBlendFunc, which take effect only while GL_BLEND is enabled.
 */
const val GL_SRC_ALPHA = 0x0302u
const val GL_ONE_MINUS_SRC_ALPHA = 0x0303u
const val GL_BLEND = 0x0BE2u

const val GL_SCISSOR_TEST = 0x0C11u

const val GL_BACK = 0x0405u

/**
 * Pixel-store alignments; a value of 4 starts each pixel row on a 4-byte boundary.
 */
const val GL_UNPACK_ALIGNMENT = 0x0CF5u
const val GL_PACK_ALIGNMENT = 0x0D05u

// OpenGL native types
const val GL_UNSIGNED_BYTE = 0x1401u
const val GL_UNSIGNED_INT = 0x1405u
const val GL_FLOAT = 0x1406u

const val GL_RGB = 0x1907u
const val GL_RGBA = 0x1908u

const val GL_NEAREST = 0x2600u
const val GL_LINEAR = 0x2601u

const val GL_VENDOR = 0x1F00u
const val GL_RENDERER = 0x1F01u
const val GL_VERSION = 0x1F02u
const val GL_EXTENSIONS = 0x1F03u

/**
 * Bit flags meant to be combined with or; for example, colour plus depth gives 0x4100u.
 */
const val GL_DEPTH_BUFFER_BIT = 0x00000100u
const val GL_STENCIL_BUFFER_BIT = 0x00000400u
const val GL_COLOR_BUFFER_BIT = 0x00004000u

const val GL_MAJOR_VERSION = 0x821Bu
const val GL_MINOR_VERSION = 0x821Cu

const val GL_ARRAY_BUFFER = 0x8892u
const val GL_ELEMENT_ARRAY_BUFFER = 0x8893u

const val GL_STREAM_DRAW = 0x88E0u
const val GL_STATIC_DRAW = 0x88E4u
const val GL_DYNAMIC_DRAW = 0x88E8u

const val GL_UNIFORM_BUFFER = 0x8A11u
/**
 * Uniform-buffer offsets passed to glBindBufferRange must be multiples of the value returned by
 * this query.
 */
const val GL_UNIFORM_BUFFER_OFFSET_ALIGNMENT = 0x8A34u
const val GL_ACTIVE_UNIFORM_BLOCKS = 0x8A36u
const val GL_UNIFORM_BLOCK_NAME_LENGTH = 0x8A41u

const val GL_FRAGMENT_SHADER = 0x8B30u
const val GL_VERTEX_SHADER = 0x8B31u

const val GL_COMPILE_STATUS = 0x8B81u
const val GL_LINK_STATUS = 0x8B82u
const val GL_INFO_LOG_LENGTH = 0x8B84u

const val GL_IMPLEMENTATION_COLOR_READ_TYPE = 0x8B9Au
const val GL_IMPLEMENTATION_COLOR_READ_FORMAT = 0x8B9Bu

const val GL_RGBA8 = 0x8058u
const val GL_DEPTH_COMPONENT24 = 0x81A6u
const val GL_DEPTH24_STENCIL8 = 0x88F0u

const val GL_READ_FRAMEBUFFER = 0x8CA8u
const val GL_DRAW_FRAMEBUFFER = 0x8CA9u
const val GL_FRAMEBUFFER = 0x8D40u
const val GL_RENDERBUFFER = 0x8D41u

/**
 * glCheckFramebufferStatus returns this value when the bound framebuffer is usable.
 */
const val GL_FRAMEBUFFER_COMPLETE = 0x8CD5u
const val GL_COLOR_ATTACHMENT0 = 0x8CE0u
const val GL_DEPTH_ATTACHMENT = 0x8D00u
const val GL_DEPTH_STENCIL_ATTACHMENT = 0x821Au

const val GL_MAX_SAMPLES = 0x8D57u
