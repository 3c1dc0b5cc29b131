/*
 * Pairs two lists of unsigned integer codes, formats and alpha modes, as one value.
 */
package com.example.myapplication

data class SurfaceCapabilities(
    val formats: List<UInt>,
    val alphaModes: List<UInt>
)
