/*
 * Holds items with a cursor that wraps back to the start; clear and setAll both reset the cursor
 * to zero.
 */
package dk.soldavo.ehealth.futkol.datastructures

class CircularMutableList<T>(start: List<T> = emptyList()) {

    private val items: MutableList<T> = start.toMutableList()
    var currentIndex = 0
        private set

    val currentOrNull get() = items.getOrNull(currentIndex)

    fun clear() {
        currentIndex = 0
        items.clear()
    }

    fun setAll(newItems: Collection<T>) {
        currentIndex = 0
        items.clear()
        items.addAll(newItems)
    }

    fun advanceToNext() {
        // With 3 items, index 2 becomes 0; with no items the modulo by zero throws
        // ArithmeticException.
        currentIndex = (currentIndex + 1) % items.size
    }

}
