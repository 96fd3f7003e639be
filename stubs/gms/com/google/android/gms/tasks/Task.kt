// Stand-in for Google Play services' Task (see README): only what TrackingService calls. Every
// task here is already complete, as the LocationManager calls behind it answer at once.
package com.google.android.gms.tasks

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T)
}

class Task<T>(private val result: T) {
    fun addOnSuccessListener(listener: OnSuccessListener<in T>): Task<T> {
        // Calls the listener at once on the calling thread; Play services tasks call it on the
        // main thread when they complete.
        listener.onSuccess(result)
        return this
    }
}
