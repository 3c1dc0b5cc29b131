/*
 * Builds a VertexBufferLayout by running the given lambda on a new LayoutBuilder and then calling
 * build.
 */
@file:JvmName("VertexBufferLayoutKt")

package vet.inpulse.krafiks

fun bufferLayout(builder: LayoutBuilder.() -> Unit): VertexBufferLayout {

    return LayoutBuilder().apply(builder).build()
}
