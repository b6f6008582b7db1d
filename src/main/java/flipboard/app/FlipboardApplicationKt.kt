/*
 * Keeps the app instance in a top-level variable and exposes analytics built lazily from it.
 */
@file:JvmName("FlipboardApplicationKt")

package flipboard.app

import com.google.firebase.analytics.FirebaseAnalytics

private var application: FlipboardApplication? = null

fun setApplication(app: FlipboardApplication) {
	application = app
}

fun getApplication(): FlipboardApplication = application!!

/**
 * First access needs setApplication done, since getApplication throws on null.
 */
private val firebaseAnalyticsLazy = lazy {
	FirebaseAnalytics.getInstance(getApplication())
}

fun getFirebaseAnalytics(): FirebaseAnalytics = firebaseAnalyticsLazy.value
