package vet.inpulse.krafiks

/**
 * Describes the attributes of each vertex. The stride is the sum of every usage's storage size and
 * is zero when the list is empty.
 */
data class VertexBufferLayout(
    val usages: List<Usage>
) {

    val stride: Int = usages.fold(0) { acc, usage ->
        acc + usage.storage.size
    }
}
