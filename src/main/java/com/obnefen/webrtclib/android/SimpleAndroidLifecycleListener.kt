/*
 * Callbacks for the create, resume, pause and destroy lifecycle stages.
 */
package com.obnefen.webrtclib.android

interface SimpleAndroidLifecycleListener {
    fun onCreate()
    fun onResume()
    fun onPause()
    fun onDestroy()
}
