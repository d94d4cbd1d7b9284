// Stand-in for TIM's biometric prompt texts (the stand-in has no biometric login).
package com.obnefen.timandroid.biometric

class TIMBiometricData(val title: String, val subtitle: String, val description: String) {
    class Builder {
        private var title = ""
        private var subtitle = ""
        private var description = ""
        fun title(value: String) = apply { title = value }
        fun subtitle(value: String) = apply { subtitle = value }
        fun description(value: String) = apply { description = value }
        fun build() = TIMBiometricData(title, subtitle, description)
    }
}
