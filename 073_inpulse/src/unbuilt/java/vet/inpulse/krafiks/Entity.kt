/*
 * Keeps an entity's parts in a component list, and the typed setters keep one entry per type. draw
 * binds the material's shader, sets the MVP matrix from camera and transform, and renders the
 * mesh. It returns silently when mesh, material, shader or count is missing.
 */
package vet.inpulse.krafiks

open class Entity {

    val components = mutableListOf<Component>()

    // default elements
    var transform: TransformComponent
        get() = getComponent<TransformComponent>()!!
        set(value) = setComponent(value)

    var mesh: MeshComponent?
        get() = getComponent()
        set(value) = setComponent(value)

    var material: MaterialComponent?
        get() = getComponent()
        set(value) = setComponent(value)

    private inline fun <reified T : Component> getComponent(): T? =
        components.filterIsInstance<T>().firstOrNull()

    private inline fun <reified T : Component> setComponent(component: T?) {
        // Null removes the first component of type T; a non-null value replaces that entry in
        // place or is appended.
        component ?: run {
            val index = components.indexOfFirst { it is T }
            if (index >= 0) components.removeAt(index)
            return
        }
        val index = components.indexOfFirst { it is T }
        when {
            index < 0 -> components.add(component)
            else -> components[index] = component
        }
    }

    // init
    init {
        // The transform getter uses !!, so this must run before any access.
        transform = TransformComponent()
    }

    // basic draw method
    open fun draw(camera: Camera, offset: Int = 0, count: Int = mesh?.mesh?.numVertices() ?: 0) {
        count.takeIf { it > 0 } ?: return

        val m = mesh?.mesh ?: return
        val material = material ?: return
        val s = material.shader ?: return
        s.bind()
        val model = transform.model
        s.mvpMatrix = camera.vp * model
        m.bind(s)
        // Offset is clamped so offset + count stays within the index buffer; e.g. 36 indices,
        // count 6, offset 40 becomes 30.
        val maxOffset = m.indexBufferSize - count
        m.render(offset.coerceIn(0..maxOffset), count)
        m.unbind()
        s.unbind()
    }

}
