/*
 * Shows one picture full screen by giving the URL from the fragment arguments to Coil's shared
 * image loader, which fetches it in the background and draws it into the image view. The returned
 * Disposable is kept so the load can be cancelled when the fragment is destroyed.
 */
package io.m100.anfr.openbarres.fragment

import android.os.Bundle
import android.view.View
import android.widget.ImageView

import coil.Coil
import coil.ImageLoader
import coil.request.Disposable
import coil.request.ImageRequest

import io.m100.anfr.openbarres.ARG_PICTURE
import io.m100.anfr.openbarres.R

class FragmentPictureFullScreen : AbstractFragment() {

    private var disposableImage: Disposable? = null

    override fun getLayoutId(): Int = R.layout.fragment_picture_fullscreen

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // VARIABLES
        val url = arguments?.getString(ARG_PICTURE).orEmpty()

        requireView().findViewById<ImageView>(R.id.photoView).run {
            val imageLoader: ImageLoader = Coil.imageLoader(context)

            // If the argument is missing, the URL is an empty string and the request is still
            // sent. The same drawable is used as the placeholder while loading and as the image
            // shown on error.
            val request = ImageRequest.Builder(context)
                .data(url)
                .target(this).apply {
                    placeholder(R.drawable.news_placeholder_resgen)
                    error(R.drawable.news_placeholder_resgen)
                }
                .build()
            disposableImage = imageLoader.enqueue(request)
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels a load that is still pending so it does not keep drawing into a view that is
        // gone.
        disposableImage?.dispose()
    }
}
