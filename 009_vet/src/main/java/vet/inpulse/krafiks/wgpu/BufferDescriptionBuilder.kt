/*
 * Builds a BufferDescription by adding attributes one after another.
 */
package vet.inpulse.krafiks.wgpu

class BufferDescriptionBuilder(
    val stepMode: VertexStepMode = VertexStepMode.VERTEX,
    val attributes: MutableList<Attribute> = mutableListOf(),
    var stride: Int = 0,
) {
    /**
     * The offset defaults to the running stride, so attributes pack back to back, and stride grows
     * by each format's size even when an offset is given; sizes 12 then 8 give offsets 0 and 12
     * and a stride of 20.
     */
    fun attribute(
        format: AttributeFormat,
        shaderLocation: Int,
        offset: Int = stride
    ): BufferDescriptionBuilder = apply {
        attributes.add(Attribute(format, offset = offset, shaderLocation = shaderLocation))
        stride += format.sizeBytes
    }

    fun build(): BufferDescription = BufferDescription(stepMode, stride, attributes)
}
