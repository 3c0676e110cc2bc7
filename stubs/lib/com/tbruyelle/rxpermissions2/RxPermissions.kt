// Stand-in for RxPermissions (com.tbruyelle.rxpermissions2, not served): asks through the activity's result registry.
package com.tbruyelle.rxpermissions2

import android.content.pm.PackageManager
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import io.reactivex.Observable
import java.util.concurrent.atomic.AtomicInteger

class RxPermissions(private val activity: FragmentActivity) {

    fun isGranted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * Emits once: true when every permission is granted.
     */
    fun request(vararg permissions: String): Observable<Boolean> =
        requestEach(*permissions).all { it.granted }.toObservable()

    /**
     * Emits one [Permission] per requested permission, then completes. Already granted
     * permissions are answered at once, without asking.
     */
    fun requestEach(vararg permissions: String): Observable<Permission> {
        // Checked when requestEach is called, not on subscription as RxPermissions does, and a
        // partly granted set is asked for in full, where RxPermissions asks only for the missing
        // ones.
        if (permissions.all { isGranted(it) }) {
            return Observable.fromIterable(permissions.map { Permission(it, true, false) })
        }
        return Observable.create { emitter ->
            val launcher = activity.activityResultRegistry.register(
                "rxpermissions_" + nextKey.getAndIncrement(),
                ActivityResultContracts.RequestMultiplePermissions()
            ) { results ->
                permissions.forEach {
                    emitter.onNext(
                        Permission(
                            it,
                            results[it] == true,
                            ActivityCompat.shouldShowRequestPermissionRationale(activity, it)
                        )
                    )
                }
                emitter.onComplete()
            }
            emitter.setCancellable { launcher.unregister() }
            launcher.launch(arrayOf(*permissions))
        }
    }

    companion object {
        private val nextKey = AtomicInteger()
    }
}
