/*
 * Keeps a weak reference to the activity last started or resumed, so currentActivity() can reach
 * it without keeping it alive. Nothing is tracked until init registers these callbacks, and later
 * init calls do nothing.
 */
package com.taltetec

import android.app.Activity
import android.app.Application
import android.os.Bundle

import java.lang.ref.WeakReference

object KeyboardHost : Application.ActivityLifecycleCallbacks {
    @Volatile
    private var currentActivityRef: WeakReference<Activity>? = null

    @Volatile
    private var initialized: Boolean = false

    fun init(app: Application) {
        if (initialized) return
        app.registerActivityLifecycleCallbacks(this)
        initialized = true
    }

    fun currentActivity(): Activity? = currentActivityRef?.get()

    override fun onActivityResumed(activity: Activity) {
        currentActivityRef = WeakReference(activity)
    }

    override fun onActivityStarted(activity: Activity) {
        currentActivityRef = WeakReference(activity)
    }

    override fun onActivityPaused(activity: Activity) {
        val cur = currentActivityRef?.get()
        // The identity check stops a pause of an older activity from clearing a newer one that has
        // already started. After a match, currentActivity() returns null until the next start or
        // resume.
        if (cur === activity) {
            currentActivityRef = null
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

    override fun onActivityDestroyed(activity: Activity) = Unit

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

    override fun onActivityStopped(activity: Activity) = Unit
}
