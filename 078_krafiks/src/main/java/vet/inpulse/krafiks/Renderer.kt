package vet.inpulse.krafiks

/**
 * Shared zero-length default so calls without xs allocate nothing; an empty xs stands for "no
 * explicit X values".
 */
private val emptyFloatArray = FloatArray(0)
/**
 * Shared zero-length default so calls without colors allocate nothing; an empty colors array
 * stands for "no per-point colors".
 */
private val emptyUIntArray = UIntArray(0)

interface Renderer {
    /**
     * Draws a line described by a series of 1D points.
     * @param ys Holds the point values
     * @param yOffset Offset from the first element of [ys]
     * @param length Zero or greater. Length of section to draw
     * @param xs Optional holds the multi-dimensional points corresponding with [ys]
     * @param xOffset Offset from the first element of [xs]
     * @param colors Holds [Color] values
     * @param colorOffset Offset from the first element of [colors]
     * @param options Options splat
     */
    fun drawLines(
        ys: FloatArray,
        yOffset: Int = 0,
        length: Int = ys.size,
        xs: FloatArray = emptyFloatArray,
        xOffset: Int = 0,
        colors: UIntArray = emptyUIntArray,
        colorOffset: Int = 0,
        options: LineOptions = LineOptions(),
        mat: Mat4x4 = Mat4x4.identity()
    )

    /**
     * Variant of [drawLines] with fixed incremental increase of X between points
     */
    fun drawLinesIncrementalX(
        ys: FloatArray,
        offset: Int = 0,
        length: Int = ys.size,
        firstX: Float,
        colors: UIntArray = emptyUIntArray,
        colorOffset: Int = 0,
        options: LineOptions = LineOptions(),
        mat: Mat4x4 = Mat4x4.identity()
    )

    // Each Rect in the list is drawn under the same transform mat.
    fun drawRects(rects: List<Rect>, mat: Mat4x4 = Mat4x4.identity())

    // The defaults valueMin -Float.MAX_VALUE and valueMax Float.MAX_VALUE span the whole finite
    // range, and colorMin equals colorMax at 0xFF.
    fun drawFilled(
        ys: FloatArray,
        offset: Int = 0,
        length: Int = ys.size,
        firstX: Float = 0f,
        colorMin: UInt = 0xFFu,
        colorMax: UInt = 0xFFu,
        valueMin: Float = -Float.MAX_VALUE,
        valueMax: Float = Float.MAX_VALUE,
        mat: Mat4x4 = Mat4x4.identity()
    )

    // Draws a grid of sizeX by sizeY at (x, y) with divisions every div units, using the three
    // given colors.
    fun drawGrid(
        x: Float,
        y: Float,
        sizeX: Float,
        sizeY: Float,
        div: Float,
        thickness: Float,
        divColor: UInt,
        majorColor: UInt,
        background: UInt,
        mat: Mat4x4
    )

    /**
     * Use to disable any scissors
     */
    fun unsetScissor()

    /**
     * Restricts drawing to the given rectangle
     */
    fun setScissor(
        x: Int,
        y: Int,
        width: Int,
        height: Int
    )

}
