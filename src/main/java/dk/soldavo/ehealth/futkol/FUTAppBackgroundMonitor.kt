package dk.soldavo.ehealth.futkol

import com.obnefen.timandroid.TIMAppBackgroundMonitor

/**
 * The app's background monitor for TIM. The idle logout itself is done by
 * KOLApplication.ActivityLifecycleListener.
 */
class FUTAppBackgroundMonitor private constructor() : TIMAppBackgroundMonitor {
    companion object {
        fun newInstance(): TIMAppBackgroundMonitor = FUTAppBackgroundMonitor()
    }
}
