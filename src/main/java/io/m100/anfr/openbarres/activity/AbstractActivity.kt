/*
 * Base activity that keeps a Realm instance open for its lifetime, inflates a layout chosen by
 * subclasses, optionally shows a toolbar with a custom title view, and places a default fragment
 * in container_framelayout. Subclasses customize it by overriding the open properties, which
 * onCreate reads in order, and through the beforeSetContentView hook. Each creation also
 * subscribes the device to a per-model Firebase Messaging topic and a general one, unless
 * preferences record an earlier success. onDestroy closes the Realm and clears the disposables
 * that subclasses add to.
 */
package io.m100.anfr.openbarres.activity

import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import androidx.annotation.CallSuper
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.google.android.material.appbar.AppBarLayout
import com.google.firebase.messaging.FirebaseMessaging
import fr.velnerel.kotlintools.ext.gone
import fr.velnerel.kotlintools.ext.show
import io.m100.anfr.openbarres.ApplicationImpl
import io.m100.anfr.openbarres.R
import io.m100.anfr.openbarres.ext.toSHA1
import io.m100.anfr.openbarres.fragment.OnBackPressedListener
import io.m100.anfr.openbarres.utils.PreferenceHelper
import io.reactivex.disposables.CompositeDisposable
import io.realm.Realm
import org.kodein.di.KodeinAware
import org.kodein.di.LazyKodein
import org.kodein.di.generic.instance
import timber.log.Timber

abstract class AbstractActivity : AppCompatActivity(), KodeinAware {

    /**
     * Taken lazily from the application's container, so the first lookup happens only once the
     * activity has a context.
     */
    override val kodein: LazyKodein by lazy { (this.applicationContext as ApplicationImpl).kodein }

    val preferenceHelper: PreferenceHelper by instance()

    protected open val layoutId: Int = R.layout.container_linear

    /**
     * Shown in container_framelayout on first creation, with the intent's extras as arguments.
     */
    protected open val defaultFragment: Fragment? = null

    protected open val showToolbar: Boolean = false
    protected open val showHomeAsUp: Boolean = false

    /**
     * Shown in textViewtoolbarTitle, not as the action bar title, which onCreate clears.
     */
    protected open val toolbarTitle: String = "Open Barres"

    /**
     * When false, onBackPressed skips the current fragment's OnBackPressedListener.
     */
    protected open val handleFragmentBackPressed: Boolean = true

    protected val disposables = CompositeDisposable()

    @CallSuper
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Opened before beforeSetContentView so the hook can already use realm.
        realm = Realm.getDefaultInstance()

        beforeSetContentView()
        setContentView(layoutId)

        if (showToolbar) {
            setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
            findViewById<AppBarLayout>(R.id.appBarLayout)?.show()

            // Cleared so that only the custom title text view shows a title.
            supportActionBar?.title = null

            findViewById<AppCompatTextView>(R.id.textViewtoolbarTitle)?.text = toolbarTitle

            setHomeAsUp(showHomeAsUp)
        } else {
            findViewById<AppBarLayout>(R.id.appBarLayout)?.gone()

            findViewById<AppCompatTextView>(R.id.textViewtoolbarTitle)?.text = ""
        }

        // On recreation the fragment manager restores the previous fragment, so adding
        // defaultFragment again would stack a second copy.
        if (savedInstanceState == null) {
            defaultFragment?.let {
                it.arguments = intent.extras
                supportFragmentManager.beginTransaction().replace(R.id.container_framelayout, it).commit()
            }
        }


        val manufacturer = Build.MANUFACTURER.toUpperCase()
        val modele = Build.MODEL.toUpperCase()

        // Device-specific topic: SHA1 of "MANUFACTURER MODEL"
        val topic = "$manufacturer $modele".toSHA1


        FirebaseMessaging.getInstance().token.addOnSuccessListener {
            Timber.d("subscribe with id token : $it")
        }

        // The flag is set only in the success listener, so a failed subscription is retried the
        // next time an activity of this hierarchy is created.
        if (!preferenceHelper.isSubscribeToTopic) {
            FirebaseMessaging.getInstance().subscribeToTopic(topic)
                .addOnSuccessListener {
                    preferenceHelper.isSubscribeToTopic = true
                    Timber.d("Success to subscribe to topic : \"$topic\"")
                }
                .addOnFailureListener {
                    it.printStackTrace()
                    Timber.e("Failure to subscribe to topic : $topic create topic with \"$manufacturer $modele\"\n$it")

                }
        }

        if (!preferenceHelper.isSubscribeToGeneralTopic) {
            FirebaseMessaging.getInstance().subscribeToTopic("general")
                .addOnSuccessListener {
                    preferenceHelper.isSubscribeToGeneralTopic = true
                    Timber.d("Success to subscribe to topic :general")
                }
                .addOnFailureListener {
                    it.printStackTrace()
                    Timber.e("Failure to subscribe to topic : general create topic with \"$manufacturer $modele\"\n$it")

                }
        }
    }

    @CallSuper
    override fun onDestroy() {
        super.onDestroy()

        // Set to null after closing so later code sees no instance.
        realm?.close()
        realm = null

        // clear disposes the subscriptions that subclasses added but leaves the container usable.
        disposables.clear()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow enabled by setHomeAsUp arrives here and goes through onArrowPressed, which
        // subclasses can override.
        if (item.itemId == android.R.id.home) {
            onArrowPressed()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    protected var realm: Realm? = null

    /**
     * On arrow pressed.
     */
    @CallSuper
    open fun onArrowPressed() {
        onBackPressed()
    }

    override fun onBackPressed() {
        if (handleFragmentBackPressed) {
            val fragment = supportFragmentManager.findFragmentById(R.id.container_framelayout)
            // The fragment in container_framelayout gets the back press first; it is consumed only
            // when that fragment implements OnBackPressedListener and returns true, otherwise the
            // activity handles it normally.
            if (fragment !is OnBackPressedListener || !fragment.onBackPressed()) {
                super.onBackPressed()
            }
        } else {
            super.onBackPressed()
        }
    }

    protected fun setHomeAsUp(isOn: Boolean = true) {
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(isOn)
            setHomeButtonEnabled(isOn)
        }
    }

    /**
     * Hook that runs after the Realm is opened and before the layout is inflated.
     */
    protected open fun beforeSetContentView() {

    }
}
