// Stand-in for Firebase Analytics, a Google service that can't run here. It keeps the collection
// switch and, while collection is on, writes each event it is given to the Android log (tag "FA").
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {
    @Volatile
    private var collectionEnabled = true

    fun setAnalyticsCollectionEnabled(enabled: Boolean) {
        collectionEnabled = enabled
    }

    fun logEvent(name: String, params: Bundle?) {
        if (!collectionEnabled) return
        val parameters = params?.keySet()?.sorted()?.joinToString { "$it=${params.getString(it)}" }
        Log.i(TAG, "$name {$parameters}")
    }

    companion object {
        private const val TAG = "FA"
        private val instance = FirebaseAnalytics()

        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
