/*
 * Shows one page of advice on reducing exposure, made of an image, a title and a message picked by
 * a Page value. getInstance stores the Page in the fragment's arguments under ARG_PAGE, and
 * onViewCreated reads it back to fill the three views. Fragments must therefore be created through
 * getInstance.
 */
package io.m100.anfr.openbarres.fragment

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import io.m100.anfr.openbarres.ARG_PAGE
import io.m100.anfr.openbarres.R

class FragmentPageReduceExposure : AbstractFragment() {

    /**
     * Each constant pairs a title string id, a message string id and a drawable id. The six
     * constants are the only pages available.
     */
    enum class Page(val title: Int, val message: Int, val image: Int) {
        KIT(
            R.string.reduce_exposure_kit_title,
            R.string.reduce_exposure_kit_message,
            R.drawable.kit_resgen
        ),
        CONVERSATIONS(
            R.string.reduce_exposure_conversations_title,
            R.string.reduce_exposure_conversations_message,
            R.drawable.time_resgen
        ),
        MESSAGES(
            R.string.reduce_exposure_messages_title,
            R.string.reduce_exposure_messages_message,
            R.drawable.messages_resgen
        ),
        EARS(
            R.string.reduce_exposure_ears_title,
            R.string.reduce_exposure_ears_message,
            R.drawable.bus_resgen
        ),
        ZONES(
            R.string.reduce_exposure_zones_title,
            R.string.reduce_exposure_zones_message,
            R.drawable.reception_resgen
        ),
        PHONE(
            R.string.reduce_exposure_choose_phone_title,
            R.string.reduce_exposure_choose_phone_message,
            R.drawable.phone_resgen
        )
    }

    override fun getLayoutId(): Int =
        R.layout.fragment_page_reduct_exposure

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The cast to a non-null Page throws if the arguments are missing or hold no Page under
        // ARG_PAGE.
        val page = arguments?.getSerializable(
            ARG_PAGE
        ) as Page

        // The image and both texts come straight from the Page, so the layout holds no
        // page-specific content.
        requireView().findViewById<ImageView>(R.id.imageViewReductExposure).setImageResource(page.image)
        requireView().findViewById<TextView>(R.id.textViewReduceExposureTitle).text = getString(page.title)
        requireView().findViewById<TextView>(R.id.textViewReduceExposureMessage).text = getString(page.message)
        requireView().findViewById<TextView>(R.id.textViewReduceExposureMessage).requestLayout()
    }

    companion object {
        fun getInstance(
            page: Page
        ): FragmentPageReduceExposure {
            // Passing the page in a Bundle rather than a constructor argument lets the system
            // recreate the fragment with the same page.
            val fragment =
                FragmentPageReduceExposure()
            val bundle = Bundle()
            bundle.putSerializable(
                ARG_PAGE,
                page
            )
            fragment.arguments = bundle
            return fragment
        }
    }
}
