package io.m100.anfr.openbarres.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import io.reactivex.disposables.CompositeDisposable
import io.realm.Realm
import org.kodein.di.KodeinAware
import org.kodein.di.android.x.kodein

/**
 * Base for every fragment: inflates getLayoutId(), holds one Realm for the fragment's lifetime and
 * the subscriptions of its view.
 */
abstract class AbstractFragment : Fragment(), KodeinAware {

    override val kodein by kodein()

    protected val disposables = CompositeDisposable()

    protected var realm: Realm? = null

    abstract fun getLayoutId(): Int

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        realm = Realm.getDefaultInstance()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(getLayoutId(), container, false)

    override fun onDestroyView() {
        super.onDestroyView()
        disposables.clear()
    }

    override fun onDestroy() {
        super.onDestroy()
        realm?.close()
        realm = null
    }
}
