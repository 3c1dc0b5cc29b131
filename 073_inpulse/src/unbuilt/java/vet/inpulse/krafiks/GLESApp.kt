/*
 * Base class for GL apps whose lifecycle calls move state through GLESAppState, and whose resize
 * records the surface size. Subclasses override draw, which does nothing here.
 */
package vet.inpulse.krafiks

open class GLESApp<T> {
    var state = GLESAppState.NONE

    var width: Int = 0
    var height: Int = 0

    open fun create() {
        state = GLESAppState.CREATED
    }

    open fun destroy() {
        state = GLESAppState.NONE
    }

    open fun resize(width: Int, height: Int, flipY: Boolean = false) {
        this.width = width
        this.height = height
        state = GLESAppState.RUNNING
    }

    /**
     * Inside this method, the parameter state, of type T, shadows the lifecycle property state, so
     * reaching the property needs this.state.
     */
    open fun draw(state: T, targetFramebufferId: Int, time: Long, flipY: Boolean = false) {

    }
}
