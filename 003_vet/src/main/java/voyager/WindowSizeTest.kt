/*
 * Three size categories, whose declaration order fixes each constant's ordinal.
 */
package voyager

enum class WindowSizeTest {
    SMALL,
    MEDIUM,
    LARGE,
}
