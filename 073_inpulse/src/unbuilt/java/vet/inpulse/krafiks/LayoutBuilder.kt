/*
 * Collects vertex attribute usages and wraps them into a VertexBufferLayout when build is called.
 * Each helper appends one Usage, so the order of calls sets the attribute order, and repeated
 * calls add duplicate entries.
 */
package vet.inpulse.krafiks

class LayoutBuilder {
    /**
     * Public and mutable, so callers can also edit the list directly before build.
     */
    val layout: MutableList<Usage> = mutableListOf()

    fun positionX() {
        layout.add(Usage.POSITION_X)
    }

    fun positionY() {
        layout.add(Usage.POSITION_Y)
    }

    fun positionZ() {
        layout.add(Usage.POSITION_Z)
    }

    fun position() {
        layout.add(Usage.POSITION_XYZ)
    }

    fun position2d() {
        layout.add(Usage.POSITION_2D)
    }

    fun normal() {
        layout.add(Usage.NORMAL)
    }

    fun color() {
        layout.add(Usage.COLOR)
    }

    fun uv() {
        layout.add(Usage.UV)
    }

    fun width() {
        layout.add(Usage.WIDTH)
    }

    fun translation2d() {
        layout.add(Usage.TRANSLATION_2D)
    }

    fun scale2d() {
        layout.add(Usage.SCALE_2D)
    }

    fun build(): VertexBufferLayout = VertexBufferLayout(layout)
}
