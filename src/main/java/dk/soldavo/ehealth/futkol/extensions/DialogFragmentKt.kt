/*
 * Shows a dialog tagged with the simple name of its compile-time type, not its runtime class.
 */
package dk.soldavo.ehealth.futkol.extensions

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

inline fun <reified T : DialogFragment> T.show(manager: FragmentManager) {
    show(manager, T::class.java.simpleName)
}
