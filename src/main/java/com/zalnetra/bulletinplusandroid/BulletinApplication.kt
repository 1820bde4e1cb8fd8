/*
 * On start-up the application builds one AppComponent, stores it in a shared static field, then
 * starts the registration service. AppComponent creates a single Retrofit BulletinService and a
 * DataManager that wraps it, and inject hands both to a service.
 */
package com.zalnetra.bulletinplusandroid

import android.app.Application
import android.content.Context

import com.zalnetra.bulletinplusandroid.messaging.RegistrationJobIntentService
import com.zalnetra.bulletinplusandroid.mvp.model.DataManager
import com.zalnetra.bulletinplusandroid.network.retrofit.BulletinService

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory

class BulletinApplication : Application() {

    companion object {
        /**
         * Reading this before onCreate assigns it throws UninitializedPropertyAccessException.
         */
        lateinit var sAppComponent: AppComponent
    }

    override fun onCreate() {
        super.onCreate()
        sAppComponent = AppComponent(this)
        RegistrationJobIntentService.start(this)
    }
}

/** Written by hand in place of a generated Dagger component. */
class AppComponent(context: Context) {

    /**
     * No converter factory is added, so responses stay raw ResponseBody; the RxJava2 adapter lets
     * endpoints return Observable.
     */
    private val bulletinService = Retrofit.Builder().baseUrl(BuildConfig.API_URL)
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create()).build().create(BulletinService::class.java)

    private val dataManager = DataManager(context, bulletinService)

    /**
     * Every injected service receives these same two instances.
     */
    fun inject(service: RegistrationJobIntentService) {
        service.bulletinService = bulletinService
        service.dataManager = dataManager
    }
}
