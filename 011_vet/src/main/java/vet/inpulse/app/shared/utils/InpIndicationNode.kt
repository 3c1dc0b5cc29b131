/*
 * Supplies a Compose indication that tints an element with a given color while it is pressed,
 * hovered or focused. The factory creates one draw node per interaction source. Once attached, the
 * node collects that source's interactions in its own coroutine scope and keeps counts of active
 * presses, hovers and focuses. It invalidates drawing only when the flags derived from those
 * counts change. Drawing paints the content, then a 30% alpha overlay for a press or a 10% one for
 * hover or focus.
 */
package vet.inpulse.app.shared.utils

import androidx.compose.foundation.IndicationNodeFactory
import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.HoverInteraction
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.node.DelegatableNode
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.node.invalidateDraw
import kotlinx.coroutines.launch

/**
 * Indication that draws a translucent [interactionColor] overlay while the element is pressed,
 * hovered or focused.
 */
internal class InpIndicationNode(private val interactionColor: Color) : IndicationNodeFactory {

    /**
     * Compose calls this for each element that uses the indication, and each call yields a fresh
     * node with its own state.
     */
    override fun create(interactionSource: InteractionSource): DelegatableNode {
        return DefaultDebugIndicationInstance(interactionSource, interactionColor)
    }

    /**
     * The constant hash stays consistent with identity equality, since equal instances are the
     * same object; two factories with the same color never compare equal.
     */
    override fun hashCode(): Int {
        return -1
    }

    override fun equals(other: Any?): Boolean {
        return other === this
    }

    private class DefaultDebugIndicationInstance(
        private val interactionSource: InteractionSource,
        private val interactionColor: Color,
    ) : Modifier.Node(), DrawModifierNode {

        /**
         * These flags are read by draw and written only by the collector started in onAttach.
         */
        private var isPressed: Boolean = false

        private var isHovered: Boolean = false

        private var isFocused: Boolean = false

        override fun onAttach() {
            coroutineScope.launch {
                // The counts let overlapping interactions of one kind keep the state active until
                // every one ends: Press, Press, Release leaves pressCount at 1, so the element is
                // still pressed. They are local to the launched block and start from zero on each
                // attach.
                var pressCount = 0
                var hoverCount = 0
                var focusCount = 0
                interactionSource.interactions.collect { interaction ->
                    when (interaction) {
                        is PressInteraction.Press -> pressCount++
                        is PressInteraction.Release -> pressCount--
                        is PressInteraction.Cancel -> pressCount--
                        is HoverInteraction.Enter -> hoverCount++
                        is HoverInteraction.Exit -> hoverCount--
                        is FocusInteraction.Focus -> focusCount++
                        is FocusInteraction.Unfocus -> focusCount--
                    }
                    val pressed = pressCount > 0
                    val hovered = hoverCount > 0
                    val focused = focusCount > 0
                    // Redraw happens only when a flag flips, so a second Press while already
                    // pressed triggers no invalidation.
                    if (isPressed != pressed || isHovered != hovered || isFocused != focused) {
                        isPressed = pressed
                        isHovered = hovered
                        isFocused = focused
                        invalidateDraw()
                    }
                }
            }
        }

        override fun ContentDrawScope.draw() {
            drawContent()
            // A press takes priority over hover and focus. The overlay is drawn after the content,
            // so it lies on top and covers the node's full size.
            if (isPressed) {
                drawRect(color = interactionColor.copy(alpha = 0.3f), size = size)
            } else if (isHovered || isFocused) {
                drawRect(color = interactionColor.copy(alpha = 0.1f), size = size)
            }
        }
    }
}
