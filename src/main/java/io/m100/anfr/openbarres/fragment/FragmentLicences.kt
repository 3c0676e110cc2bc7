/*
 * Shows the licences screen for a fixed set of libraries, picked by reflection over the app's
 * string resources. The reflection runs in a Completable and hands its result to a
 * BehaviorSubject. A second subscription on that subject builds the library list fragment and
 * places it in the frame layout. The toolbar is wired to the navigation controller with the host
 * activity's app bar configuration.
 */
package io.m100.anfr.openbarres.fragment

import android.os.Bundle
import android.view.View

import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.setupWithNavController

import com.google.android.material.appbar.AppBarLayout
import com.mikepenz.aboutlibraries.LibsBuilder

import fr.velnerel.rxtools.ext.fromIO
import fr.velnerel.rxtools.ext.fromIOToMain

import io.m100.anfr.openbarres.R
import io.m100.anfr.openbarres.activity.ActivityMain
import io.reactivex.Completable
import io.reactivex.rxkotlin.addTo
import io.reactivex.subjects.BehaviorSubject

import java.lang.reflect.Field

import timber.log.Timber

class FragmentLicences : AbstractFragment() {

    // Keeps the last list, so it still reaches the list's subscription when the reflection ends
    // before that subscription is made on its io thread.
    private val eventLibFiltered: BehaviorSubject<List<Field>> = BehaviorSubject.create()
    /**
     * Suffixes matched, ignoring case, against R.string field names. A field is shown only if its
     * name ends with one of these.
     */
    private val listOfLibsToShow = listOf(
        "com_mapbox_mapboxsdk__mapbox_android_core",
        "io_reactivex_rxjava2__rxjava",
        "io_realm__realm_android_library",
        "org_jetbrains_kotlin__kotlin_stdlib_common",
        "com_jakewharton_timber__timber",
        "com_google_code_gson__gson",
        "com_squareup_retrofit2__retrofit",
        "com_jakewharton_rxbinding3__rxbinding_core",
        "io_reactivex_rxjava2__rxkotlin",
        "com_dailymotion_dailymotion_sdk_android__sdk"
    )

    override fun getLayoutId(): Int = R.layout.fragment_licences

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val toolbar = requireView().findViewById<AppBarLayout>(R.id.appBarLayout)
            .findViewById<Toolbar>(R.id.toolbar)

        // The cast requires the host to be ActivityMain; any other host throws a
        // ClassCastException here.
        toolbar.setupWithNavController(
            findNavController(),
            (requireActivity() as ActivityMain).appBarConfiguration
        )

        requireView().findViewById<AppBarLayout>(R.id.appBarLayout)
            .findViewById<AppCompatTextView>(R.id.textViewtoolbarTitle)
            .text = getString(R.string.licences_title)

        Completable
            .fromCallable {
                val filteredFields = mutableListOf<Field>()

                // Field.toString ends with the declaring class and field name, so endsWith tests
                // the field's name. For example, a field whose name ends in
                // io_reactivex_rxjava2__rxjava is kept.
                R.string::class.java.fields.forEach first@ { field ->
                    listOfLibsToShow.forEach second@{ fieldToKeep ->
                        if (field.toString().endsWith(fieldToKeep, true)) {
                            filteredFields.add(field)
                            // Returning to the outer label moves on to the next field, so a field
                            // matching several suffixes is added only once.
                            return@first
                        }
                    }
                }

                // Publishes the list even when no field matched, so the screen then shows an empty
                // library list.
                eventLibFiltered.onNext(filteredFields)
            }
            .fromIO()
            .subscribe({
                // noop
            }, {
                // A reflection failure is only logged, and then no list is ever emitted.
                Timber.e(it)
            })
            .addTo(disposables)

        eventLibFiltered
            .fromIOToMain()
            .subscribe({
                // The library list is built only from the filtered fields.
                val fragment = LibsBuilder()
                    .withFields(it.toTypedArray())
                    .supportFragment()
                // Replacing instead of adding keeps a single list fragment in the frame layout.
                childFragmentManager.beginTransaction().replace(R.id.frameLayout, fragment).commit()
            }, {
                Timber.e(it)
            })
            .addTo(disposables)
    }
}
