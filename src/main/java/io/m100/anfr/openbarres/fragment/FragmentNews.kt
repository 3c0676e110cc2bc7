/*
 * Shows one news item from the local Realm store and lets the user step to its neighbours. The
 * fragment reads the id from its arguments, gets an activity-scoped StateViewModel through
 * Factory, and renders each ShowData state the model emits. The model combines a live,
 * id-descending news query with the selected id, works out whether neighbours exist and pushes the
 * result into its state stream. nextTrip and prevTrip only move the selected id, and that change
 * flows back through the same stream; navigation clicks arrive through the shared Events bus.
 */
package io.m100.anfr.openbarres.fragment

import android.annotation.SuppressLint
import android.app.Application
import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import coil.load
import coil.request.Disposable
import com.jakewharton.rx.ReplayingShare
import fr.velnerel.kotlintools.ext.gone
import fr.velnerel.kotlintools.ext.show
import fr.velnerel.kotlintools.ext.toMillis
import fr.velnerel.rxtools.ext.fromIOToMain
import io.m100.anfr.openbarres.NEWS_ID
import io.m100.anfr.openbarres.R
import io.m100.anfr.openbarres.activity.ActivityPictureFullScreen
import io.m100.anfr.openbarres.event.Events
import io.m100.anfr.openbarres.groupieItem.NewsItem
import io.m100.anfr.openbarres.model.News
import io.m100.anfr.openbarres.viewmodel.AbstractStateViewModel
import io.reactivex.Observable
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.addTo
import io.reactivex.subjects.BehaviorSubject
import io.realm.Sort
import io.realm.kotlin.where
import kotlinx.android.synthetic.main.fragment_news.*
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import timber.log.Timber

class FragmentNews : AbstractFragment() {
    companion object {
        /**
         * A getter, so each read builds a fresh formatter in the current default locale and no
         * caller shares a SimpleDateFormat instance.
         */
        val format: SimpleDateFormat
            get() = SimpleDateFormat("d MMMM yyyy", Locale.getDefault())
    }

    /**
     * Load is the default state handed to the factory; ShowData carries the item to draw plus its
     * neighbour flags.
     */
    sealed class State {
        object Load : State()
        data class ShowData(val trip: StateViewModel.NewsData) : State()
    }

    private lateinit var viewModelState: StateViewModel

    lateinit var viewModelStateFactory: StateViewModel.Factory

    override fun getLayoutId(): Int = R.layout.fragment_news

    @SuppressLint("CheckResult")
    @Suppress("LongMethod")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // Read the news id from the arguments
        val id = requireArguments().getString(NEWS_ID)!!
        viewModelStateFactory =
            StateViewModel.Factory(id, State.Load, requireActivity().application)
        // Scoped to the activity, so a recreated fragment gets the existing model and its current
        // id; the factory, and the id passed to it, are used only when no model exists yet.
        viewModelState = ViewModelProvider(requireActivity(), viewModelStateFactory).get(
            StateViewModel::class.java
        )

        // Manage the model
        viewModelState.stateObs
            .fromIOToMain()
            .subscribe({
                // Load is ignored, so the view keeps its layout contents until the first item
                // arrives.
                if (it is State.ShowData) {
                    manageStateShowData(it.trip)
                }
            }, {
                Timber.e(it)
            }).addTo(disposables)


        // true means next, false previous; both only change the selected id, and the new item
        // comes back through stateObs.
        Events
            .eventClickNavigationIsNext
            .fromIOToMain()
            .subscribe(
                {
                    if (it) {
                        viewModelState.nextTrip()
                    } else {
                        viewModelState.prevTrip()
                    }
                },
                {
                    Timber.e(it)
                }).addTo(disposables)
        // Starts feeding ShowData states into the stream observed above.
        viewModelState.getTrip()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels a pending image request started by manageStateShowData.
        disposableImage?.dispose()
    }


    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores the id the user has navigated to, so a recreated fragment reads that id rather
        // than the one it was first opened with.
        arguments?.putString(NEWS_ID, viewModelState.newsIdObs.value)
    }

    private var disposableImage: Disposable? = null

    private fun manageStateShowData(newsData: StateViewModel.NewsData) {
        val news = newsData.news

        // A Realm object that is no longer valid is skipped entirely, leaving the previous content
        // on screen.
        if (news.isValid) {
            // Broadcast so the navigation controls can enable or disable their next and previous
            // actions.
            Events.eventNavigationHasNext.onNext(newsData.hasNext)
            Events.eventNavigationHasPrev.onNext(newsData.hasPrevious)

            newsTitle.text = news.title
            newsContent.text = news.content

            // With a date, the text is shown and formatted; without one, the view is hidden so no
            // stale date remains.
            news.date?.let {
                dateText.show()
                dateText.text = NewsItem.format.format(Date(it.toMillis()))
            } ?: run {
                dateText.gone()
            }

            // The same url is used for the thumbnail and for the full-screen view opened on click.
            val url = "${getString(R.string.url_anfr)}/${news.picture}"
            // The Disposable is kept so onDestroy can cancel the load; the placeholder shows while
            // loading and again if the load fails.
            disposableImage = newsPicture.load(url) {
                placeholder(R.drawable.news_placeholder_resgen)
                error(R.drawable.news_placeholder_resgen)
            }
            newsPicture.setOnClickListener {
                startActivity(
                    ActivityPictureFullScreen.getIntent(
                        requireActivity(),
                        url
                    )
                )
            }
        }
    }

    /**
     * A simple [AbstractStateViewModel] subclass for holding this fragment's states.
     */
    @Suppress("LongParameterList")
    open class StateViewModel(
        newsId: String,
        default: State,
        application: Application
    ) : AbstractStateViewModel<State>(default, application) {

        /**
         * A BehaviorSubject, so combineLatest gets the current id at once and nextTrip, prevTrip
         * and onSaveInstanceState can read it synchronously.
         */
        val newsIdObs = BehaviorSubject.createDefault(newsId)

        /**
         * ReplayingShare keeps the last NewsData, so a later subscriber gets it immediately
         * instead of waiting for Realm or the id to change.
         */
        private val news: Observable<NewsData> =
            Observables.combineLatest(
                realm.where<News>()
                    .sort("id", Sort.DESCENDING)
                    .findAllAsync()
                    .asFlowable()
                    .filter { it.isLoaded && it.isValid }
                    .toObservable(),
                newsIdObs
            ) { newsList, selectedId -> newsList to selectedId }
                .filter { (newsList, selectedId) -> newsList.any { it.id == selectedId } }
                .map { (newsList, selectedId) ->
                    val indexOf = newsList.indexOfFirst { it.id == selectedId }
                    // Example with three items: index 0 gives previous false and next true, index
                    // 2 gives previous true and next false, and index 1 gives both true. Since the
                    // list is sorted by descending id, next means a smaller id.
                    val hasNext: Boolean
                    val hasPrevious: Boolean
                    when {
                        newsList.size <= 1 -> {
                            hasPrevious = false
                            hasNext = false
                        }
                        indexOf == 0 -> {
                            hasPrevious = false
                            hasNext = true
                        }
                        indexOf == (newsList.size - 1) -> {
                            hasPrevious = true
                            hasNext = false
                        }
                        else -> {
                            hasPrevious = true
                            hasNext = true
                        }
                    }
                    // Lists without the current id (a news deleted or not yet synced) are skipped
                    // above, so the stream waits for one that holds it.
                    val news = newsList.first { it.id == selectedId }
                    NewsData(news, hasPrevious, hasNext)

                }.compose(ReplayingShare.instance())

        fun getTrip() {
            // Only a change of item reaches the view; Realm re-emissions with the same id are
            // dropped, including ones that change its neighbour flags.
            news.distinctUntilChanged { newsData -> newsData.news.id }
                .subscribe(
                    {
                        eventState.onNext(State.ShowData(it))
                    },
                    {
                        Timber.e(it)
                    }

                ).addTo(disposables)
        }

        /**
         * take(1) makes this a one-shot read of the first loaded result. If the current id is
         * absent, indexOfFirst is -1, and with a non-empty list -1 < size - 1 holds, so the first
         * item is selected; an empty list changes nothing.
         */
        fun nextTrip() {
            realm.where<News>()
                .sort("id", Sort.DESCENDING)
                .findAllAsync()
                .asFlowable()
                .filter { it.isLoaded && it.isValid }
                .take(1)
                .subscribe(
                    {
                        val indexOfFirst = it.indexOfFirst { item -> item.id == newsIdObs.value }
                        if (indexOfFirst < it.size - 1) {
                            it.getOrNull(indexOfFirst + 1)?.id?.let {
                                newsIdObs.onNext(it)
                            }
                        }
                    }, {
                        Timber.e(it)
                    }
                ).addTo(disposables)

        }

        /**
         * Moves one step towards larger ids. An absent id gives -1 and the first item gives 0; in
         * both cases the check fails and the selection stays.
         */
        fun prevTrip() {
            realm.where<News>()
                .sort("id", Sort.DESCENDING)
                .findAllAsync()
                .asFlowable()
                .filter { it.isLoaded && it.isValid }
                .take(1)
                .subscribe(
                    {
                        val indexOfFirst = it.indexOfFirst { item -> item.id == newsIdObs.value }
                        if (indexOfFirst > 0) {
                            it.getOrNull(indexOfFirst - 1)?.id?.let {
                                newsIdObs.onNext(it)
                            }
                        }
                    }, {
                        Timber.e(it)
                    }
                ).addTo(disposables)
        }

        /**
         * As a data class it compares by value, with the news item and both flags included.
         */
        data class NewsData(
            val news: News,
            val hasPrevious: Boolean,
            val hasNext: Boolean
        )

        /**
         * Class used for instantiating the [StateViewModel].
         */
        open class Factory(
            val newsId: String,
            private val default: State,
            private val application: Application
        ) : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <V : ViewModel> create(modelClass: Class<V>): V {
                // Accepts StateViewModel or any supertype of it; any other requested class throws.
                if (modelClass.isAssignableFrom(StateViewModel::class.java)) {
                    return StateViewModel(newsId, default, application) as V
                }
                throw IllegalArgumentException("Unknown ViewModel class")
            }
        }
    }
}
