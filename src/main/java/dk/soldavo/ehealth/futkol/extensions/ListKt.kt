/*
 * Returns the given fallback list when the receiver is empty, otherwise the receiver itself.
 */
package dk.soldavo.ehealth.futkol.extensions

inline fun <T> List<T>.onEmpty(onEmpty: List<T>): List<T> = if (isEmpty()) onEmpty else this
