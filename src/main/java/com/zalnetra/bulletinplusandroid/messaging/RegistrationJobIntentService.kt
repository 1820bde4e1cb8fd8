/*
 * Fetches the Firebase instance ID token and registers it with the backend, recording in
 * DataManager whether that worked. start enqueues the work, and onHandleWork routes the Firebase
 * callback onto its own worker thread through a blocking queue. sendRegistrationToServer then adds
 * flavour flags and blocks on the network call. The registered flag is cleared before each attempt
 * and set to true only after a successful response.
 */
package com.zalnetra.bulletinplusandroid.messaging

import android.content.Context
import android.content.Intent

import androidx.core.app.JobIntentService

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.zalnetra.bulletinplusandroid.BuildConfig
import com.zalnetra.bulletinplusandroid.BulletinApplication
import com.zalnetra.bulletinplusandroid.mvp.model.DataManager
import com.zalnetra.bulletinplusandroid.network.retrofit.BulletinService
import com.zalnetra.bulletinplusandroid.util.DeviceUtils

import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.util.HashMap
import java.util.concurrent.LinkedBlockingQueue

import javax.inject.Inject

import okhttp3.ResponseBody

import timber.log.Timber

class RegistrationJobIntentService : JobIntentService() {

    companion object {
        private const val JOB_ID = 1991

        /**
         * Uses a fixed job ID and an empty Intent, since onHandleWork reads nothing from the
         * intent.
         */
        fun start(context: Context) {
            JobIntentService.enqueueWork(context, RegistrationJobIntentService::class.java, JOB_ID, Intent())
        }
    }

    @Inject
    lateinit var bulletinService: BulletinService

    @Inject
    lateinit var dataManager: DataManager

    override fun onHandleWork(intent: Intent) {
        // Injection must run first because the completion listener and sendRegistrationToServer
        // use the injected fields.
        BulletinApplication.sAppComponent.inject(this)
        val calls = LinkedBlockingQueue<Runnable>()
        // The executor passed here is calls::put, so Firebase puts the listener into the queue
        // instead of running it on another thread.
        FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener(calls::put, object : OnCompleteListener<InstanceIdResult> {
            override fun onComplete(task: Task<InstanceIdResult>) {
                if (task.isSuccessful) {
                    // A missing result becomes "none", which sendRegistrationToServer treats as a
                    // reason not to send.
                    val token = task.result?.token ?: "none"
                    Timber.d("Token received! [%s]", token)
                    sendRegistrationToServer(token)
                } else {
                    dataManager.setTokenRegistered(false)
                }
            }
        })
        // take blocks until the task completes, then runs the listener on this worker thread, so
        // the job does not finish before registration is done.
        calls.take().run()
    }

    private fun sendRegistrationToServer(token: String) {
        // Clearing the flag first means the early return, or any failure below, leaves the token
        // marked unregistered.
        dataManager.setTokenRegistered(false)

        if (token == "none") {
            Timber.d("Registration do not send because of default token")
            return
        }

        val model = DeviceUtils.getDeviceModel()
        val id = dataManager.selectedChurchId

        val params = HashMap<String, String>()
        params["standalone_church_id"] = dataManager.selectedChurchId
        // Tell the backend which app flavour is registering
        if (BuildConfig.FLAVOR.equals("zalnetra", ignoreCase = true)) {
            params["cas"] = "true"
        }
        if (BuildConfig.FLAVOR.equals("churchScribe", ignoreCase = true)) {
            params["churchscribe"] = "true"
        }
        if (BuildConfig.FLAVOR.equals("teamScribe", ignoreCase = true)) {
            params["teamscribe"] = "true"
        }
        if (BuildConfig.FLAVOR.equals("radioScribe", ignoreCase = true)) {
            params["radioscribe"] = "true"
        }
        // fcm is added for every flavour, so the map holds at least standalone_church_id and fcm.
        params["fcm"] = "true"

        // The request runs on the io scheduler; this thread waits for its result and runs the callbacks.
        bulletinService.sendRegistrationToken(token, model, id, params)
                .subscribeOn(Schedulers.io())
                .blockingSubscribe(
                        Consumer<ResponseBody> {
                            Timber.d("Registration successful! [%s] [%s]", dataManager.selectedChurchId, token)

                            // The token is stored and marked registered only on success, and
                            // statistics are sent after that.
                            dataManager.setToken(token)
                            dataManager.setTokenRegistered(true)
                            dataManager.sendStatistic()
                        },
                        Consumer<Throwable> {
                            Timber.d(it, "Registration failed!")

                            dataManager.setTokenRegistered(false)
                        })
    }
}
