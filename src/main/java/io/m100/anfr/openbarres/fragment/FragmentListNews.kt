/*
 * Shows a list of news fetched through ApiHelper, with pull-to-refresh, a progress bar and error
 * snackbars. The fragment gets an activity-scoped StateViewModel, subscribes to its eventState
 * stream and redraws for each State it receives: Loading, ShowData or ShowError. StateViewModel
 * starts a fetch when it is constructed and again on every swipe refresh. Each fetch emits
 * Loading, then either ShowData with the new list or ShowError; after ShowData the list replaces
 * all News rows in the default Realm. Tapping an item opens ActivityNews with that item's id.
 */
package io.m100.anfr.openbarres.fragment

import android.app.Application
import android.os.Bundle
import android.view.View

import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.setupWithNavController
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.snackbar.Snackbar
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.Item

import fr.velnerel.kotlintools.ext.gone
import fr.velnerel.kotlintools.ext.show
import fr.velnerel.kotlintools.ext.snackbar
import fr.velnerel.rxtools.ext.fromIOToMain

import io.m100.anfr.openbarres.R
import io.m100.anfr.openbarres.activity.ActivityMain
import io.m100.anfr.openbarres.activity.ActivityNews
import io.m100.anfr.openbarres.groupieItem.DividerItem
import io.m100.anfr.openbarres.groupieItem.NewsItem
import io.m100.anfr.openbarres.model.News
import io.m100.anfr.openbarres.rest.ApiHelper
import io.m100.anfr.openbarres.viewmodel.AbstractStateViewModel
import io.reactivex.rxkotlin.addTo
import io.realm.Realm

import kotlin.io.use

import org.kodein.di.generic.instance

import timber.log.Timber

/**
 * Subscriptions made here are added to the inherited disposables, and the layout comes from
 * getLayoutId.
 */
class FragmentListNews : AbstractFragment() {

    /**
     * Assigned in onViewCreated; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var viewModelState: StateViewModel
    /**
     * Rebuilt on each onViewCreated with Loading as the default state. The provider only uses it
     * when the activity has no StateViewModel yet.
     */
    lateinit var viewModelStateFactory: StateViewModel.Factory

    override fun getLayoutId(): Int =
        R.layout.fragment_list_news

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The toolbar is tied to the navigation controller only when ActivityMain is the host,
        // since that activity supplies the AppBarConfiguration. In any other host the whole app
        // bar is hidden.
        if (requireActivity() is ActivityMain) {
            requireView().findViewById<AppBarLayout>(R.id.appBarLayout).findViewById<Toolbar>(R.id.toolbar).setupWithNavController(
                findNavController(),
                (requireActivity() as ActivityMain).appBarConfiguration
            )
            requireView().findViewById<AppBarLayout>(R.id.appBarLayout)
                .findViewById<AppCompatTextView>(R.id.textViewtoolbarTitle)
                .text =
                getString(R.string.screen_news_title)
        } else {
            requireView().findViewById<View>(R.id.appBarLayout).gone()
        }

        viewModelStateFactory =
            StateViewModel.Factory(
                State.Loading,
                requireActivity().application
            )

        val adapter = GroupAdapter<GroupieViewHolder>()
        requireView().findViewById<RecyclerView>(R.id.newsRecyclerView).adapter = adapter

        // Scoped to the activity, so the view model, its last list and any pending request outlive
        // this fragment's view. A recreated view reuses it, and no new fetch starts at
        // construction.
        viewModelState = ViewModelProvider(requireActivity(), viewModelStateFactory).get(
            StateViewModel::class.java
        )

        viewModelState.eventState
            .fromIOToMain()
            .subscribe({
                when (it) {
                    is State.Loading -> {
                        // During a swipe refresh the SwipeRefreshLayout already shows its own
                        // spinner. The progress bar is therefore only shown for fetches not
                        // started by a swipe.
                        if (!requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing) {
                            requireView().findViewById<View>(R.id.progressBar).show()
                        }
                    }
                    is State.ShowData -> {
                        // Stops whichever indicator the matching Loading state turned on.
                        if (requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing) {
                            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
                        } else {
                            requireView().findViewById<View>(R.id.progressBar).gone()
                        }
                        // First item has no divider above it
                        adapter.update(mutableListOf<Item<GroupieViewHolder>>().apply {
                            // For three news the adapter gets five items: NewsItem, DividerItem,
                            // NewsItem, DividerItem, NewsItem. Only the first NewsItem gets the
                            // extra true argument. An empty list empties the adapter.
                            it.news.forEachIndexed { index, news ->
                                if (index == 0) {
                                    add(
                                        NewsItem(
                                            getString(R.string.url_anfr),
                                            news,
                                            true,
                                            onClick = { newsID ->
                                                startActivity(
                                                    ActivityNews.getIntent(
                                                        requireContext(),
                                                        newsID
                                                    )
                                                )
                                            }))
                                } else {
                                    add(DividerItem())
                                    add(NewsItem(getString(R.string.url_anfr), news, onClick = { newsID ->
                                        startActivity(
                                            ActivityNews.getIntent(
                                                requireContext(),
                                                newsID
                                            )
                                        )
                                    }))
                                }
                            }
                        })
                    }
                    is State.ShowError -> {
                        // Both indicators are cleared because the error may end either a first
                        // load or a swipe refresh.
                        requireView().findViewById<View>(R.id.progressBar).gone()
                        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
                        snackbar(it.message, Snackbar.LENGTH_SHORT)
                    }
                }
            }) { Timber.e(it) }.addTo(disposables)

        // Each swipe starts a new request on the shared view model. Its results come back through
        // eventState, like the first load.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
            .setOnRefreshListener { viewModelState.getNewNews() }
    }

    /**
     * States sent through eventState. Loading is a single object; the other two carry the news
     * list or the text to show.
     */
    sealed class State {
        object Loading : State()
        class ShowData(val news: List<News>) : State()
        class ShowError(val message: String) : State()
    }

    /**
     * Holds the fetch logic so that it outlives the fragment's view. apiHelper is resolved through
     * Kodein's instance() delegate.
     */
    open class StateViewModel(default: State, application: Application): AbstractStateViewModel<State>(default, application) {

        private val apiHelper: ApiHelper by instance()
        /**
         * The last list fetched successfully. It stays empty until the first success and is left
         * unchanged on error.
         */
        private var news: List<News> = emptyList()

        init {
            getNewNews()
        }

        fun getNewNews() {
            eventState.onNext(State.Loading)

            // Loading is emitted before the request is made. The subscription is tracked in the
            // view model's disposables.
            apiHelper.getNews().subscribe({
                news = it

                eventState.onNext(State.ShowData(news))

                // Replace the locally stored news with the fresh list
                Realm.getDefaultInstance().use {
                    // Deleting every News row and inserting the new list in one transaction keeps
                    // the stored rows equal to the latest fetch, which drops items no longer
                    // returned. The use block closes the Realm instance afterwards.
                    it.executeTransaction {
                        it.delete(News::class.java)
                        it.insertOrUpdate(news)
                    }
                }
            }, {
                Timber.e(it)
                // The message is the generic error string, then a space, then the throwable's
                // message.
                eventState.onNext(State.ShowError("${context.getString(R.string.generic_error)} ${it.message}"))
            }).addTo(disposables)
        }

        /**
         * Builds StateViewModel instances for ViewModelProvider from the given default state and
         * application.
         */
        class Factory(private val default: State, private val application: Application) :
            ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                // Rejects any requested class that StateViewModel cannot be assigned to; the
                // unchecked cast below relies on this check.
                if (!modelClass.isAssignableFrom(StateViewModel::class.java)) {
                    throw IllegalArgumentException("Unknown ViewModel class")
                }
                return StateViewModel(default, application) as T
            }
        }
    }

}
