/*
 * Base application that holds the dependency container and sets up app-wide services in onCreate.
 * The order there is Rx main scheduling, then crash logging, Realm, Mapbox, and finally the
 * process lifecycle observer, which needs the container. Subclasses can override initCrashlytics
 * and initRealm. initPermissions pushes the current permission, location and airplane-mode state
 * into the Events subjects, and AppLifecycleObserver calls it on each resume.
 */
package io.m100.anfr.openbarres

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.multidex.MultiDexApplication
import com.facebook.stetho.Stetho
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.mapbox.mapboxsdk.Mapbox
import com.uber.rxdogtag.RxDogTag
import io.m100.anfr.openbarres.event.Events
import io.m100.anfr.openbarres.injection.Modules
import io.m100.anfr.openbarres.log.FirebaseCrashReportingTree
import io.m100.anfr.openbarres.realm.MigrationRealmAnfr
import io.m100.anfr.openbarres.utils.ForegroundBackgroundChecker
import io.reactivex.android.plugins.RxAndroidPlugins
import io.reactivex.android.schedulers.AndroidSchedulers
import io.realm.Realm
import io.realm.RealmConfiguration
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.generic.bind
import org.kodein.di.generic.instance
import org.kodein.di.generic.singleton
import timber.log.Timber

abstract class CustomApplication : MultiDexApplication(), KodeinAware {

    /**
     * Kodein.lazy defers building these bindings until the first lookup, such as the instance() in
     * onCreate, so the imported modules are not resolved at construction.
     */
    override val kodein = Kodein.lazy {
        bind<Context>() with singleton { applicationContext }
        import(Modules.configModule)
        import(Modules.restApiModule)
        import(Modules.restApi)
        import(Modules.apiHelperModule)
        import(Modules.preferenceHelperModule)
        import(Modules.dhHelperModule)
    }

    private lateinit var appLifecycleObserver: AppLifecycleObserver

    override fun onCreate() {
        super.onCreate()
        // The true flag posts asynchronous messages, so main-thread work scheduled by Rx is not
        // held behind the looper's sync barriers.
        RxAndroidPlugins.setInitMainThreadSchedulerHandler {
            AndroidSchedulers.from(Looper.getMainLooper(), true)
        }

        // Collection is enabled before the reporting Timber tree is planted, so errors logged from
        // this point on can reach Crashlytics.
        initCrashlytics()
        val crashlytics = FirebaseCrashlytics.getInstance()
        Timber.plant(FirebaseCrashReportingTree(crashlytics))
        RxDogTag.install()

        // Realm.init must run before the default configuration is set and before any Realm
        // instance is opened.
        Realm.init(this)
        Realm.setDefaultConfiguration(MigrationRealmAnfr.getRealmBuilder())
        Mapbox.getInstance(applicationContext, getString(R.string.access_token_map))

        // The delegate resolves the singleton from the lazy container when it is read on the next
        // line.
        val foregroundBackgroundChecker : ForegroundBackgroundChecker by instance()
        appLifecycleObserver = AppLifecycleObserver(applicationContext, foregroundBackgroundChecker)
        // Observing ProcessLifecycleOwner gives one start and one stop for the whole app rather
        // than per activity.
        ProcessLifecycleOwner.get().lifecycle.addObserver(appLifecycleObserver)

        Stetho.initializeWithDefaults(this)
    }

    open fun initCrashlytics() {
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)
    }

    open fun initRealm(builder: RealmConfiguration.Builder) : RealmConfiguration.Builder {
        return builder
    }

    fun initPermissions() {

        // Each subject receives true only when the permission is currently granted.
        Events.eventPermissionGeoloc.onNext(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)

        Events.eventPermissionTelephony.onNext(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)

        Events.eventLocationIsEnable.onNext(this.isLocationEnabled())

        Events.eventAirplaneModeIsActive.onNext(this.isAirplaneModeActive())
    }
}
