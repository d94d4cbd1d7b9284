/*
 * An optional icon and text that MaterialStateButton applies; empty sets both to null.
 */
package dk.soldavo.ehealth.futkol.widgets

import android.graphics.drawable.Drawable

data class MaterialStateButtonState(
    val icon: Drawable?,
    val text: String?
) {

    companion object {
        val empty = MaterialStateButtonState(null, null)
    }
}
