/*
 * Holds shader source text and entry-point names for a vertex and a fragment stage, with a factory
 * that fills both source fields from one string.
 */
package com.example.myapplication

/**
 * Being a data class, two instances are equal only when all four strings match.
 */
data class ShaderSource(
    val vertexShaderSource: String,
    val vertexShaderEntrypoint: String,
    val fragmentShaderSource: String,
    val fragmentShaderEntrypoint: String,
) {
    companion object {
        // One shader module holds both stages; only the entry points differ.
        fun from(source: String, vertexEntrypoint: String, fragmentEntrypoint: String) =
            ShaderSource(
                vertexShaderSource = source,
                vertexShaderEntrypoint = vertexEntrypoint,
                fragmentShaderSource = source,
                fragmentShaderEntrypoint = fragmentEntrypoint
            )
    }
}
