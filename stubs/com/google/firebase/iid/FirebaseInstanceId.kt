// Stand-in for Firebase Instance ID, whose tokens come from Google's servers: it makes its token on the device.
package com.google.firebase.iid

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class InstanceIdResult(val token: String?)

object FirebaseInstanceId {
    var instanceId: Task<InstanceIdResult> = Tasks.forResult(InstanceIdResult(UUID.randomUUID().toString()))

    fun getInstance() = this
}
