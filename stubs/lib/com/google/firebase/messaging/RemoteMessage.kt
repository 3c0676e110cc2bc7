// Stand-in for Firebase Cloud Messaging's RemoteMessage (a remote push service): a message built from its data map.
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String>)
