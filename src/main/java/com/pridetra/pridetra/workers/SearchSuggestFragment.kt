/*
 * Shows search suggestions for the current product in a list and refreshes them while the user
 * types or submits in the main activity's search view. onCreateView sets up the list over an empty
 * adapter, takes the SearchView from the host activity, and sends its current query and every
 * later change or submit to PridetraRepository.searchSuggest. Each callback hands its results to
 * searchTerms, which swaps the adapter's items. onActivityCreated then puts the host into
 * search-toolbar mode with navigation and the product icon hidden. The host must be a
 * MainActivity, since it is cast without a check.
 */
package com.pridetra.pridetra.workers

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pridetra.pridetra.R
import com.pridetra.pridetra.adapters.SearchTermAdapter
import com.pridetra.pridetra.application.FragmentName
import com.pridetra.pridetra.application.Pridetra
import com.pridetra.pridetra.data.SearchTerm
import com.pridetra.pridetra.recyclerviews.RecyclerViewSmallDecoration
import com.pridetra.pridetra.repositories.PridetraRepository

class SearchSuggestFragment : Fragment(), PridetraFragment {

    override var toolbarTitle = ""
    override val fragmentName: FragmentName
        get() = FragmentName.Search

    /**
     * Only seeds the adapter; later results replace the adapter's items through searchTerms and
     * never update this field.
     */
    private var terms: List<SearchTerm> = mutableListOf()
    private lateinit var searchTermList: RecyclerView
    lateinit var mainActivity: MainActivity
    lateinit var searchView: SearchView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_search_suggest, container, false)

        searchTermList = root.findViewById(R.id.search_term_list)
        searchTermList.layoutManager = LinearLayoutManager(activity!!)
        searchTermList.addItemDecoration(RecyclerViewSmallDecoration())
        // The adapter must exist before any lookup starts, because searchTerms casts
        // searchTermList.adapter to SearchTermAdapter.
        searchTermList.adapter = SearchTermAdapter(terms, activity!!)

        activity?.let {
            mainActivity = it as MainActivity
            searchView = mainActivity.findViewById(R.id.search_view)
            // Expands the search view so it is open for input at once.
            searchView.isIconified = false
            // A query already in the box is looked up straight away, so the list does not start
            // empty while text is showing.
            if (searchView.query.isNotEmpty()) {
                PridetraRepository.searchSuggest(Pridetra.product.product_id, searchView.query.toString()) {
                    searchTerms(it)
                }
            }
            searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String): Boolean {
                    searchView.clearFocus()
                    // The bottom navigation is shown again on submit, undoing the hiding done in
                    // onActivityCreated.
                    mainActivity.bottomNavigation.visibility = View.VISIBLE
                    PridetraRepository.searchSuggest(Pridetra.product.product_id, query) {
                        searchTerms(it)
                    }
                    return true
                }

                // Null text returns false and leaves handling to the SearchView; any non-null
                // text, including an empty string, is sent for suggestions.
                override fun onQueryTextChange(newText: String?): Boolean {
                    newText?.let {
                        PridetraRepository.searchSuggest(Pridetra.product.product_id, newText) {
                            searchTerms(it)
                        }
                        return true
                    }
                    return false
                }
            })
        }

        return root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        activity?.let {
            val mainActivity = activity as MainActivity
            mainActivity.setSearchToolbar()
            mainActivity.navigationVisible(false)
            mainActivity.showProductIcon(false)
        }
    }

    /**
     * Callback target for every lookup. It needs onCreateView to have run first, because
     * searchTermList is lateinit. notifyDataSetChanged redraws the whole list.
     */
    fun searchTerms(terms: List<SearchTerm>) {
        val searchTermAdapter = searchTermList.adapter as SearchTermAdapter
        searchTermAdapter.changeItems(terms)
        searchTermAdapter.notifyDataSetChanged()
    }

    companion object {
        fun newInstance(): SearchSuggestFragment {
            return SearchSuggestFragment()
        }
    }
}
