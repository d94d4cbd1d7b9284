/*
 * DialogFragment base that relays onCreate, onResume, onPause and onDestroy to listeners kept by
 * the delegated ListenerAbleByList, each after the platform super call. The framework
 * onCreate(Bundle) notifies listeners only through the no-argument onCreate.
 */
package com.obnefen.webrtclib.android

import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.obnefen.webrtclib.util.ListenerAble
import com.obnefen.webrtclib.util.ListenerAbleByList

abstract class SimpleLifecycleFragment : DialogFragment(), SimpleAndroidLifecycleListener,
    ListenerAble<SimpleAndroidLifecycleListener> by ListenerAbleByList() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        onCreate()
    }

    override fun onCreate() {
        foreachListener { it.onCreate() }
    }

    override fun onResume() {
        super.onResume()
        foreachListener { it.onResume() }
    }

    override fun onPause() {
        super.onPause()
        foreachListener { it.onPause() }
    }

    override fun onDestroy() {
        super.onDestroy()
        foreachListener { it.onDestroy() }
    }
}
