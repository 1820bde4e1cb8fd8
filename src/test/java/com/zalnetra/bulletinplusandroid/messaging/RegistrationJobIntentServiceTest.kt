/*
 * Runs the registration service under Robolectric against a MockWebServer on the API URL's port,
 * then checks the requests it sends and the token_registered flag it leaves in the "bulletin"
 * preferences. One test walks four cases in order on one server: a good token, a null token, a
 * failed task, and a late token answered by a server error.
 */
package com.zalnetra.bulletinplusandroid.messaging

import android.app.job.JobScheduler
import android.content.Intent
import com.google.android.gms.tasks.*
import com.google.firebase.iid.*
import com.zalnetra.bulletinplusandroid.BuildConfig
import java.net.URL
import kotlin.concurrent.thread
import okhttp3.mockwebserver.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*

@RunWith(RobolectricTestRunner::class)
class RegistrationJobIntentServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("bulletin", 0)

    private fun register(task: Task<InstanceIdResult>): Boolean {
        // Set to true first, so reading false shows that the run cleared it.
        prefs.edit().putBoolean("token_registered", true).commit()
        FirebaseInstanceId.getInstance().instanceId = task
        val service = Robolectric.setupService(RegistrationJobIntentService::class.java)
        // Invoked by reflection on its own thread and joined, so the flag is read only after the
        // handler returns.
        thread { service.javaClass.getDeclaredMethod("onHandleWork", Intent::class.java).apply { isAccessible = true }
                .invoke(service, Intent()) }.join()
        return prefs.getBoolean("token_registered", false)
    }

    @Test
    fun registersTokenAndRecordsWhetherItWorked() {
        assertNotNull(app.getSystemService(JobScheduler::class.java)!!.getPendingJob(1991))
        val server = MockWebServer().apply { start(URL(BuildConfig.API_URL).port) }
        prefs.edit().putString("selected_church_id", "7").commit()
        repeat(2) { server.enqueue(MockResponse()) }
        assertTrue(register(Tasks.forResult(InstanceIdResult("t7"))))
        // Path and form body are joined and split on &, so fields are checked in any order.
        val sent = server.takeRequest().run { "$path&${body.readUtf8()}" }.split("&")
        assertTrue(sent.containsAll(listOf("/register", "token=t7", "church_id=7", "standalone_church_id=7", "cas=true", "fcm=true")))
        assertEquals("/statistic token=t7&church_id=7", server.takeRequest().run { "$path ${body.readUtf8()}" })
        assertFalse(register(Tasks.forResult(InstanceIdResult(null))))
        assertFalse(register(Tasks.forException(Exception())))
        server.enqueue(MockResponse().setResponseCode(500))
        // The task completes after 99 ms on another thread, and the queued 500 answers that
        // register call.
        assertFalse(register(TaskCompletionSource<InstanceIdResult>().apply { thread { Thread.sleep(99); setResult(InstanceIdResult("t19")) } }.task))
        // Three requests in total means the null-token and failed-task runs sent nothing.
        assertEquals(3, server.requestCount)
        server.shutdown()
    }
}
