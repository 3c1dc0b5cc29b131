package vet.inpulse.krafiks

import androidx.compose.ui.geometry.Rect

/**
 * Whether any part of [rect], in world coordinates, falls inside what [camera] shows.
 */
fun isInView(camera: Camera, rect: Rect): Boolean =
    camera.isInView(rect)
