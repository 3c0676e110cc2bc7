/*
 * Shows one news entry as a Groupie list row. bind starts an asynchronous Coil image load, fills
 * in the date, title and content, and sets a click that passes the news id. The pending image
 * request is kept in a field so that unbind can cancel it. The first flag picks a separate layout.
 */
package io.m100.anfr.openbarres.groupieItem

import android.widget.ImageView
import android.widget.TextView
import coil.Coil
import coil.request.Disposable
import coil.request.ImageRequest
import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.Item
import fr.velnerel.kotlintools.ext.gone
import fr.velnerel.kotlintools.ext.show
import fr.velnerel.kotlintools.ext.toMillis
import io.m100.anfr.openbarres.R
import io.m100.anfr.openbarres.model.News
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class NewsItem(
    private val url: String,
    private val news: News,
    private val first: Boolean = false,
    private val onClick: (newsId: String) -> Unit
) : Item<GroupieViewHolder>() {

    private var disposableImage: Disposable? = null

    /**
     * Both layouts are read through the same view ids in bind.
     */
    override fun getLayout() = if (first) R.layout.item_first_news else R.layout.item_news

    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        val newsPicture = viewHolder.root.findViewById<ImageView>(R.id.newsPicture)
        val request = ImageRequest.Builder(newsPicture.context)
            .data(url + "/" + news.picture)
            .target(newsPicture)
            .placeholder(R.drawable.news_placeholder_resgen)
            .error(R.drawable.news_placeholder_resgen)
            .build()
        // Kept so that unbind can cancel the load if the row is recycled before the image arrives.
        disposableImage = Coil.imageLoader(newsPicture.context).enqueue(request)

        // A null date hides the date view, so a recycled view does not keep an earlier item's
        // date.
        news.date?.let { date ->
            viewHolder.root.findViewById<TextView>(R.id.dateText).apply {
                show()
                text = format.format(Date(date.toMillis()))
            }
        } ?: run {
            viewHolder.root.findViewById<TextView>(R.id.dateText).gone()
        }

        viewHolder.root.findViewById<TextView>(R.id.newsTitle).text = news.title
        viewHolder.root.findViewById<TextView>(R.id.newsContent).text = news.content

        // Clicks on an item whose id is null do nothing.
        viewHolder.root.setOnClickListener { news.id?.apply(onClick) }
    }

    override fun unbind(viewHolder: GroupieViewHolder) {
        super.unbind(viewHolder)
        disposableImage?.dispose()
    }

    companion object {
        /**
         * A getter builds a new formatter on each access, so no SimpleDateFormat instance is
         * shared and the current default locale is used.
         */
        val format
            get() = SimpleDateFormat("d MMMM yyyy", Locale.getDefault())
    }
}
