package vet.inpulse.krafiks.wgpu

/**
 * Describes the GPU shader stages that a resource can be accessed from.
 */
enum class ShaderStage {
    Compute,
    Fragment,
    Vertex,
    ;

    companion object {
        /**
         * Duplicate stages collapse, since the result is a set.
         */
        fun stages(vararg stages: ShaderStage) = stages.toSet()

        val All = stages(Compute, Fragment, Vertex)
    }
}
