/*
 * Drains the GL error queue by calling glGetError repeatedly. Each pending error's name goes to
 * the handler until GL_NO_ERROR comes back.
 */
package vet.inpulse.krafiks

internal val errorNames = mapOf(
    GL_INVALID_ENUM to "GL_INVALID_ENUM",
    GL_INVALID_VALUE to "GL_INVALID_VALUE",
    GL_INVALID_OPERATION to "GL_INVALID_OPERATION",
    GL_OUT_OF_MEMORY to "GL_OUT_OF_MEMORY",
    GLES30.GL_INVALID_FRAMEBUFFER_OPERATION to "GL_INVALID_FRAMEBUFFER_OPERATION",
)

internal fun glConsumeErrors(errorHandler: (String) -> Unit) {
    var error: Int
    do {
        error = glGetError()
        if (error != GL_NO_ERROR) {
            // A code missing from errorNames gives a null lookup, and then !! throws a
            // NullPointerException.
            errorHandler(errorNames[error]!!)
        }
    } while (error != GL_NO_ERROR)
}
