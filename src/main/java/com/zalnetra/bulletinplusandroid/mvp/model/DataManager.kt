/*
 * Wraps the private "bulletin" preferences and the bulletin service: it stores the token and its
 * registration flag, reads the selected church, and posts a usage statistic built from the stored
 * values.
 */
package com.zalnetra.bulletinplusandroid.mvp.model

import android.content.Context

import com.zalnetra.bulletinplusandroid.network.retrofit.BulletinService

import io.reactivex.schedulers.Schedulers

import timber.log.Timber

class DataManager(context: Context, private val bulletinService: BulletinService) {

    private val prefs = context.getSharedPreferences("bulletin", Context.MODE_PRIVATE)

    /**
     * Returns "" when no church has been selected.
     */
    val selectedChurchId: String
        get() = prefs.getString("selected_church_id", "")!!

    /**
     * apply writes in the background, so the returned Unit says nothing about success.
     */
    fun setToken(token: String) = prefs.edit().putString("token", token).apply()

    fun setTokenRegistered(registered: Boolean) = prefs.edit().putBoolean("token_registered", registered).apply()

    /**
     * Fire-and-forget: the request runs on the io scheduler, the body is ignored, and failures are
     * only logged at debug level.
     */
    fun sendStatistic() {
        bulletinService.sendStatistic(prefs.getString("token", "")!!, selectedChurchId)
                .subscribeOn(Schedulers.io())
                .subscribe({}, { Timber.d(it, "Statistic failed!") })
    }
}
