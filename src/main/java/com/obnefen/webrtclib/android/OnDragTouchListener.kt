/*
 * Lets a view be dragged inside its parent. ACTION_DOWN records the offset between the view and
 * the raw touch point, ACTION_MOVE places the view at touch plus offset, clamped to the parent's
 * bounds, and ACTION_UP or ACTION_CANCEL resets the offset.
 */
package com.obnefen.webrtclib.android

import android.view.MotionEvent
import android.view.View

internal class OnDragTouchListener : View.OnTouchListener {
    private var dX = 0f
    private var dY = 0f

    override fun onTouch(view: View, event: MotionEvent): Boolean {

        return when {
            // Returning true for ACTION_DOWN is what makes the view go on receiving the following
            // move and up events.
            isStartingToMove(event) -> { onDragStarted(view, event); true }
            isMoving(event) -> { onMove(view, event); true }
            isDoneMoving(event) -> { onDragFinish();true }
            else -> false
        }
    }

    private fun onDragStarted(forView: View, event: MotionEvent) {
        // The offset keeps the grab point under the finger: view x=100 and rawX=130 give dX=-30,
        // so a later rawX of 200 puts the view at 170.
        dX = forView.x - event.rawX
        dY = forView.y - event.rawY
    }
    private fun onMove(view: View, event: MotionEvent) {
        view.x = getNewX(view, event)
        view.y = getNewY(view, event)
    }

    private fun getNewY(view: View, fromEvent: MotionEvent): Float =
        coerceViewIn(view, fromEvent.rawY + dY) { it.height.toFloat() }

    private fun getNewX(view: View, fromEvent: MotionEvent): Float =
        coerceViewIn(view, fromEvent.rawX + dX) { it.width.toFloat() }

    private fun coerceViewIn(view: View, value: Float, getSize: (View) -> Float): Float {
        val parent = view.parent as View
        // Allowed range is 0 to parent size minus view size, e.g. 1080 and 300 give 0..780; the
        // parent must be a View and the view must fit, or the cast or coerceIn throws.
        return value.coerceIn(0F, getSize(parent) - getSize(view))
    }

    private fun isDoneMoving(motionEvent: MotionEvent) =
        motionEvent.action == MotionEvent.ACTION_CANCEL
                || motionEvent.action == MotionEvent.ACTION_UP

    private fun isMoving(motionEvent: MotionEvent) =
        motionEvent.action == MotionEvent.ACTION_MOVE

    private fun isStartingToMove(motionEvent: MotionEvent) =
        motionEvent.action == MotionEvent.ACTION_DOWN

    private fun onDragFinish() {
        dX = 0f
        dY = 0f
    }
}
