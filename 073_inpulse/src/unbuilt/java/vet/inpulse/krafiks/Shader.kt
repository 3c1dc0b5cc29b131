/*
 * Compiles GLSL vertex, fragment and optional geometry sources into a linked OpenGL program,
 * putting a #version line taken from the driver's reported shading language version in front of
 * each source. The companion's public compileShader compiles each stage, deletes the stages
 * already made if a later step fails, links and detaches the stages, then reads the program's
 * active attribute and uniform names and locations. A Shader instance keeps those name maps and
 * also narrows them to entries whose names Usage.fromName recognizes. Call bind() before the
 * uniform setters, because glUniform calls act on the current program; call release() to delete
 * the program.
 */
package vet.inpulse.krafiks

import dev.romainguy.kotlin.math.Float2
import dev.romainguy.kotlin.math.Float4
import dev.romainguy.kotlin.math.Mat4

class Shader private constructor(
    val program: Int,
    val allAttributes: Map<String, Int>,
    val allUniforms: Map<String, Int>,
) {

    /**
     * Names for which Usage.fromName returns null are dropped. If two names map to the same Usage,
     * toMap keeps the later one.
     */
    val attributes: Map<Usage, Int> = allAttributes.mapNotNull { (name, handle) ->
        Usage.fromName(name)?.to(handle)
    }.toMap()

    val uniforms: Map<Usage, Int> = allUniforms.mapNotNull { (name, handle) ->
        Usage.fromName(name)?.to(handle)
    }.toMap()

    fun bind() {
        glUseProgram(program)
        // A GL error reported here is only printed, so bind never throws.
        glConsumeErrors { error ->
            println("glUseProgram($program) $error")
        }
    }

    /**
     * Disables every attribute location in allAttributes, including names that have no Usage, then
     * makes program 0 current.
     */
    fun unbind() {
        // Disable all vertex attribute arrays.
        for (attribParams in allAttributes) {
            glDisableVertexAttribArray(attribParams.value)
        }
        glUseProgram(0)
        glConsumeErrors { error ->
            println("glUseProgram(0) $error")
        }
    }
    fun setModelMatrix(model: Mat4) {}
    fun setViewMatrix(view: Mat4) {}
    fun setProjectionMatrix(projection: Mat4) {}

    /**
     * Does nothing when the linked program has no active uniform mapped to MATRIX_MVP. Only active
     * uniforms are loaded, so one the GLSL compiler removed also lands here.
     */
    fun setMvpMatrix(mvp: Mat4) {
        val handle = uniforms[Usage.MATRIX_MVP]
        if (handle != null) {
            glUniformMatrix4fv(handle, 1, false, mvp.toFloatArray(), 0)
        } // else: Shader doesn't use the model-view-projection matrix.
    }

    /**
     * With count 1, glUniformMatrix4fv reads 16 floats starting at index 0, so mvp must hold at
     * least 16 values.
     */
    fun setMvpMatrix(mvp: FloatArray) {
        val handle = uniforms[Usage.MATRIX_MVP]
        if (handle != null) {
            glUniformMatrix4fv(handle, 1, false, mvp, 0)
        } // else: Shader doesn't use the model-view-projection matrix.
    }

    /**
     * The location is nullable so callers can pass a map lookup such as uniforms[usage] directly.
     * A missing uniform becomes a no-op, and the value goes to whichever program is currently
     * bound.
     */
    fun setUniformFloat(location: Int?, value: Float) {
        if (location == null) return
        glUniform1f(location, value)
    }

    fun setUniformFloat2(location: Int?, value: Float2) {
        if (location == null) return
        glUniform2f(location, value.x, value.y)
    }

    fun setUniformFloat4(location: Int?, value: Float4) {
        if (location == null) return
        glUniform4f(location, value.x, value.y, value.z, value.w)
    }

    fun setUniform1i(location: Int?, value: Int) {
        if (location == null) return
        glUniform1i(location, value)
    }

    /**
     * After this call the handles in allAttributes and uniforms refer to a deleted program and
     * must not be used.
     */
    fun release() {
        glDeleteProgram(program)
    }

    companion object {
        /**
         * Reads indexed version strings until one is null or blank, or 100 have been read. It then
         * returns the highest normalized entry, or falls back to the single non-indexed string.
         */
        private fun getGlslVersion(): String {
            val allSupportedVersions = mutableListOf<String>()
            for (idx in 0 until 100) {
                // 35724 = GL_SHADING_LANGUAGE_VERSION
                val version = glGetStringi(35724, idx)
                if (version.isNullOrBlank()) break
                allSupportedVersions.add(version)
            }
            glConsumeErrors { error ->
                println("glGetStringi(GLES20.GL_SHADING_LANGUAGE_VERSION): $error")
            }
            // Each entry loses its dots, is lowercased and is cut to three characters, so "3.30"
            // becomes "330". Sorting is by string, which matches numeric order only while every
            // result has three digits.
            val newestGlsl = allSupportedVersions
                .filter { it.isNotBlank() }
                .map { it.replace(".", "").lowercase().substring(0..2) }
                .sortedDescending()

            // Fallback example: "OpenGL ES GLSL ES 3.00" keeps only its digits, which gives "300
            // es". "4.60 vendor text" keeps its first token without dots, which gives "460". The
            // !! throws if the driver reports no string.
            return if (newestGlsl.isNotEmpty()) {
                newestGlsl[0]
            } else {
                // Get from non-version-specific string.
                val fullVersion: String = glGetString(35724)!!
                println("GL_SHADING_LANGUAGE_VERSION: $fullVersion")
                if ("OpenGL ES" in fullVersion) {
                    "${fullVersion.filter { it.isDigit() }.substring(0..2)} es"
                } else {
                    fullVersion.trim().substringBefore(' ').replace(".", "").lowercase()
                }
            }
        }

        /**
         * On a compile failure the handle is deleted before returning, so the caller owns a shader
         * handle only on success. The full source is attached as the cause to help diagnose the GL
         * log.
         */
        private fun compileShader(type: Int, source: String): Result<Int> {
            val handle = glCreateShader(type)

            glShaderSource(handle, source)
            glCompileShader(handle)

            // 35713 = GL_COMPILE_STATUS
            val success = glGetShaderi(handle, 35713)
            if (success == 0) {
                val log = glGetShaderInfoLog(handle).trim()
                glDeleteShader(handle)
                return Result.failure(
                    IllegalStateException(
                        "Shader compilation failed.\n\tGL log: \"$log\"",
                        IllegalArgumentException("Shader source: \n$source")
                    )
                )
            }
            return Result.success(handle)
        }

        fun compileShader(
            vertexShaderSource: String,
            fragmentShaderSource: String,
            geometryShaderSource: String?,
        ): Shader {
            // The directive must come first in GLSL, so it is put in front of the caller's source
            // with a blank line after it, for example "#version 330\r\n\r\n".
            val version = "#version ${getGlslVersion()}"
            val finalVertexSource = "$version\r\n\r\n$vertexShaderSource"
            val finalFragmentSource = "$version\r\n\r\n$fragmentShaderSource"
            val finalGeometrySource = geometryShaderSource?.let { "$version\r\n\r\n$it" }

            // 35633 = GL_VERTEX_SHADER
            val vertex = compileShader(35633, finalVertexSource).getOrThrow()
            // 35632 = GL_FRAGMENT_SHADER
            val fragment = compileShader(35632, finalFragmentSource).onFailure {
                // Cleanup runs before getOrThrow rethrows, so a fragment failure leaves no vertex
                // shader behind.
                glDeleteShader(vertex)
            }.getOrThrow()
            val geometry: Int? = finalGeometrySource?.let {
                // 36313 = GL_GEOMETRY_SHADER
                compileShader(36313, finalGeometrySource).onFailure {
                        // A geometry failure deletes both stages that were already compiled before
                        // the exception propagates.
                        glDeleteShader(vertex)
                        glDeleteShader(fragment)
                    }.getOrThrow()
            }
            glConsumeErrors { error ->
                println("Shader compiling: $error")
            }

            val program = glCreateProgram()
            glAttachShader(program, vertex)
            glAttachShader(program, fragment)
            if (geometry != null) {
                glAttachShader(program, geometry)
            }
            glLinkProgram(program)

            // 35714 = GL_LINK_STATUS
            val isLinked = glGetProgrami(program, 35714)
            // On a link failure the program and every compiled stage are deleted before throwing,
            // so nothing created by this call survives.
            if (isLinked == 0) {
                val log = glGetProgramInfoLog(program)
                glDeleteProgram(program)
                glDeleteShader(vertex)
                glDeleteShader(fragment)
                if (geometry != null) {
                    glDeleteShader(geometry)
                }
                throw IllegalStateException("Program link failed.\n\tGL log: \"$log\"")
            }
            glConsumeErrors { error ->
                println("Shader linking: $error")
            }

            // After linking, the shader objects are no longer needed.
            glDetachShader(program, vertex)
            glDetachShader(program, fragment)
            if (geometry != null) {
                glDetachShader(program, geometry)
            }

            // Active attributes and uniforms exist only after a successful link, so they are
            // queried here rather than from the sources.
            val allAttributes: Map<String, Int> = loadAllAttributes(program)
            val allUniforms: Map<String, Int> = loadAllUniforms(program)
            glConsumeErrors { error ->
                println("Shader after loading attribs: $error")
            }

            return Shader(program, allAttributes, allUniforms)
        }

        /**
         * Returns an empty map when the program reports no active attributes. Otherwise each
         * attribute's name is read into a buffer of the reported maximum name length, which counts
         * the terminating null byte.
         */
        fun loadAllAttributes(program: Int): Map<String, Int> {
            val numAttribs = IntArray(1)
            // 35721 = GL_ACTIVE_ATTRIBUTES
            glGetProgramiv(program, 35721, numAttribs, 0)
            return if (numAttribs[0] > 0) {
                val maxAttribNameLength = IntArray(1)
                // 35722 = GL_ACTIVE_ATTRIBUTE_MAX_LENGTH
                glGetProgramiv(program, 35722, maxAttribNameLength, /* result offset: */0)

                // Loop over each of the active attributes and add its location to our shader's attribute map.
                // We need to do this so we can manage the attributes, and enable/disable them as needed.
                (0..<numAttribs[0]).associate { attribute ->
                    // Retrieve the name of the attribute.
                    val length = kotlin.IntArray(1)
                    val size = IntArray(1)
                    val type = IntArray(1)
                    val name = kotlin.ByteArray(maxAttribNameLength[0])
                    glGetActiveAttrib(
                        program = program,
                        index = attribute,
                        bufSize = maxAttribNameLength[0],
                        length = length, lengthOffset = 0,
                        size = size, sizeOffset = 0,
                        type = type, typeOffset = 0,
                        name = name, nameOffset = 0
                    )
                    // The buffer can be longer than the name, so the name is cut at its terminator
                    // before the location lookup.
                    val actualName = name.fromNullTerminatedString()

                    // NOTE: The returned attribute locations are not always the same as the "index" above!
                    val location = glGetAttribLocation(program, actualName)
                    actualName to location
                }
            } else emptyMap()
        }

        /**
         * Works like loadAllAttributes but for uniforms. For array uniforms, GL reports names in
         * the form "name[0]", and that is the key stored and passed to Usage.fromName.
         */
        fun loadAllUniforms(program: Int): Map<String, Int> {
            val numUniforms = IntArray(1)
            // 35718 = GL_ACTIVE_UNIFORMS
            glGetProgramiv(program, 35718, numUniforms, 0)
            return if (numUniforms[0] > 0) {
                val maxUniformNameLength = IntArray(1)
                // 35719 = GL_ACTIVE_UNIFORM_MAX_LENGTH
                glGetProgramiv(program, 35719, maxUniformNameLength, /* result offset: */0)

                // Loop over each of the active uniforms and add its location to our shader's uniform map.
                (0..<numUniforms[0]).associate { uniform ->
                    // Retrieve the name of the uniform.
                    val length = IntArray(1)
                    val size = IntArray(1)
                    val type = IntArray(1)
                    val name = ByteArray(maxUniformNameLength[0])
                    glGetActiveUniform(
                        program = program,
                        index = uniform,
                        bufSize = maxUniformNameLength[0],
                        length = length, lengthOffset = 0,
                        size = size, sizeOffset = 0,
                        type = type, typeOffset = 0,
                        name = name, nameOffset = 0
                    )
                    val actualName = name.fromNullTerminatedString()

                    // This is the actual location...
                    val location = glGetUniformLocation(program, actualName)
                    actualName to location
                }
            } else emptyMap()
        }
    }
}
