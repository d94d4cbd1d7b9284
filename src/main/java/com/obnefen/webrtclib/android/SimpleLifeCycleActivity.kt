/*
 * Base activity that relays its create, resume, pause and destroy callbacks to listeners held by
 * the delegated ListenerAbleByList, each after the platform super call. The framework
 * onCreate(Bundle) reaches listeners only through the no-argument onCreate, so an override of that
 * must call super.
 */
package com.obnefen.webrtclib.android

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.obnefen.webrtclib.util.ListenerAble
import com.obnefen.webrtclib.util.ListenerAbleByList

abstract class SimpleLifeCycleActivity : AppCompatActivity(), SimpleAndroidLifecycleListener,
    ListenerAble<SimpleAndroidLifecycleListener> by ListenerAbleByList() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        onCreate()
    }

    override fun onCreate() {
        foreachListener { it.onCreate() }
    }

    /**
     * Declared public because the interface member is public while the activity method it
     * overrides is protected.
     */
    public override fun onResume() {
        super.onResume()
        foreachListener { it.onResume() }
    }

    public override fun onPause() {
        super.onPause()
        foreachListener { it.onPause() }
    }

    public override fun onDestroy() {
        super.onDestroy()
        foreachListener { it.onDestroy() }
    }
}
