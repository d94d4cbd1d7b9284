/*
 * A MaterialButton that steps through a list of text-and-icon states kept in a
 * CircularMutableList; setStates replaces the list and updateUiToNextState advances it, and both
 * then copy the current state onto the button.
 */
package dk.soldavo.ehealth.futkol.widgets

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.button.MaterialButton
import dk.soldavo.ehealth.futkol.datastructures.CircularMutableList
import dk.soldavo.ehealth.futkol.extensions.onEmpty

class MaterialStateButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0) : MaterialButton(context, attrs, defStyleAttr) {

    companion object {
        /**
         * A list holding one empty state, used at construction and passed to onEmpty with each new
         * state list.
         */
        private val defaultState = listOf(MaterialStateButtonState.Companion.empty)
    }

    private val states = CircularMutableList(defaultState)
    val currentState: MaterialStateButtonState?
        get() = states.currentOrNull

    val currentIndex: Int
        get() = states.currentIndex

    fun setStates(newStates: List<MaterialStateButtonState>) {
        states.setAll(newStates.onEmpty(defaultState))
        updateUiToCurrentState()
    }

    fun updateUiToNextState() {
        // The index must move before the refresh, or the previous state would be drawn again.
        updateToNextIndex()
        updateUiToCurrentState()
    }

    /**
     * Advances the current index to the next state.
     */
    private fun updateToNextIndex() {
        states.advanceToNext()
    }

    /**
     * Applies the state corresponding to [currentIndex] to the UI.
     */
    private fun updateUiToCurrentState() {
        // If there is no current state, the button's text and icon stay as they were.
        val currentState = this.currentState ?: return
        updateToState(currentState)
    }

    private fun updateToState(newState: MaterialStateButtonState) {
        this.text = newState.text
        this.icon = newState.icon
    }
}
