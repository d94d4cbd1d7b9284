/*
 * Fetches a drawable resource through ContextCompat.getDrawable and returns its nullable result
 * unchanged.
 */
package dk.soldavo.ehealth.futkol.extensions

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

fun Context.getDrawableSafe(@DrawableRes id: Int): Drawable? {
    return ContextCompat.getDrawable(this, id)
}
