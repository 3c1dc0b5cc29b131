package vet.inpulse.krafiks.angle

const val GL_TRIANGLES = 0x0004
const val GL_TRIANGLE_STRIP = 0x0005

const val GL_SRC_ALPHA = 0x0302
const val GL_ONE_MINUS_SRC_ALPHA = 0x0303
const val GL_BLEND = 0x0BE2

const val GL_SCISSOR_TEST = 0x0C11

const val GL_BACK = 0x0405

/**
 * Row alignment for pixel uploads; the default of 4 pads each row of a tightly packed RGB image
 * whose width is not a multiple of 4.
 */
const val GL_UNPACK_ALIGNMENT = 0x0CF5
/**
 * Row alignment for pixel reads; row padding changes the buffer size needed for a readback.
 */
const val GL_PACK_ALIGNMENT = 0x0D05

// OpenGL native types
const val GL_UNSIGNED_BYTE = 0x1401
const val GL_UNSIGNED_INT = 0x1405
const val GL_FLOAT = 0x1406

const val GL_RGB = 0x1907
const val GL_RGBA = 0x1908

const val GL_NEAREST = 0x2600
const val GL_LINEAR = 0x2601

const val GL_VENDOR = 0x1F00
const val GL_RENDERER = 0x1F01
const val GL_VERSION = 0x1F02
const val GL_EXTENSIONS = 0x1F03

/**
 * The buffer bits are flags and may be OR-ed together in a single clear call.
 */
const val GL_DEPTH_BUFFER_BIT = 0x00000100
const val GL_STENCIL_BUFFER_BIT = 0x00000400
const val GL_COLOR_BUFFER_BIT = 0x00004000

const val GL_MAJOR_VERSION = 0x821B
const val GL_MINOR_VERSION = 0x821C

const val GL_ARRAY_BUFFER = 0x8892
const val GL_ELEMENT_ARRAY_BUFFER = 0x8893

const val GL_STREAM_DRAW = 0x88E0
const val GL_STATIC_DRAW = 0x88E4
const val GL_DYNAMIC_DRAW = 0x88E8

const val GL_UNIFORM_BUFFER = 0x8A11
const val GL_UNIFORM_BUFFER_OFFSET_ALIGNMENT = 0x8A34
const val GL_ACTIVE_UNIFORM_BLOCKS = 0x8A36
const val GL_UNIFORM_BLOCK_NAME_LENGTH = 0x8A41

const val GL_FRAGMENT_SHADER = 0x8B30
const val GL_VERTEX_SHADER = 0x8B31

const val GL_COMPILE_STATUS = 0x8B81
const val GL_LINK_STATUS = 0x8B82
const val GL_INFO_LOG_LENGTH = 0x8B84

/**
 * The readback type and format the implementation prefers besides RGBA with unsigned byte.
 */
const val GL_IMPLEMENTATION_COLOR_READ_TYPE = 0x8B9A
const val GL_IMPLEMENTATION_COLOR_READ_FORMAT = 0x8B9B

const val GL_RGBA8 = 0x8058
const val GL_DEPTH_COMPONENT24 = 0x81A6
/**
 * Combined depth and stencil format, attached at GL_DEPTH_STENCIL_ATTACHMENT.
 */
const val GL_DEPTH24_STENCIL8 = 0x88F0

const val GL_READ_FRAMEBUFFER = 0x8CA8
const val GL_DRAW_FRAMEBUFFER = 0x8CA9
const val GL_FRAMEBUFFER = 0x8D40
const val GL_RENDERBUFFER = 0x8D41

/**
 * Value the framebuffer status check must return before the framebuffer can be used.
 */
const val GL_FRAMEBUFFER_COMPLETE = 0x8CD5
const val GL_COLOR_ATTACHMENT0 = 0x8CE0
const val GL_DEPTH_ATTACHMENT = 0x8D00
const val GL_DEPTH_STENCIL_ATTACHMENT = 0x821A

const val GL_MAX_SAMPLES = 0x8D57
