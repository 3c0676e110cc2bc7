// Stand-in for Firebase Cloud Messaging (a remote push service): a local token and topic subscriptions kept in memory.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID
import java.util.concurrent.CopyOnWriteArraySet

class FirebaseMessaging private constructor() {

    private val installToken = UUID.randomUUID().toString()

    private val subscribedTopics = CopyOnWriteArraySet<String>()

    val token: Task<String>
        get() = Tasks.forResult(installToken)

    fun subscribeToTopic(topic: String): Task<Void?> {
        subscribedTopics.add(topic)
        return Tasks.forResult<Void?>(null)
    }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
