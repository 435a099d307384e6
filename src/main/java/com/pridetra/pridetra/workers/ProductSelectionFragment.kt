package com.pridetra.pridetra.workers

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pridetra.pridetra.R
import com.pridetra.pridetra.adapters.ProductSelectionAdapter
import com.pridetra.pridetra.application.FragmentName
import com.pridetra.pridetra.data.Product
import com.pridetra.pridetra.viewmodels.ProductsViewModel

/**
 * A fragment representing a list of Items.
 * Activities containing this fragment MUST implement the
 * [ProductSelectionFragment.OnProductSelectionListener] interface.
 */
class ProductSelectionFragment : Fragment(), PridetraFragment {

    val name = FragmentName.ProductSelection
    override val fragmentName: FragmentName get() {
        return FragmentName.ProductSelection
    }

    lateinit var adapter: ProductSelectionAdapter
    override var toolbarTitle: String = ""

    // listener
    private var listener: OnProductSelectionListener? = null

    // ViewModel
    private lateinit var model: ProductsViewModel


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_product_selection, container, false)

        // recycler view to display products
        if (view is RecyclerView) {
            // adapter is only built when the layout root is a RecyclerView, and the observer below
            // needs it.
            view.also { rv ->
                rv.layoutManager = GridLayoutManager(activity, 2)
                // listener was set in onAttach, which runs before onCreateView.
                adapter =
                    ProductSelectionAdapter(
                        listener
                    )
                rv.adapter = adapter
            }
        }

        return view
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)



        if (activity != null) {
            val mainActivity = activity as MainActivity

            // ViewModel
            model = ViewModelProviders.of(this).get(ProductsViewModel::class.java)
            // Subscribe to changes in the model
            model.products.observe(viewLifecycleOwner, Observer {
                // An empty list counts as a failed load, so an empty catalogue also opens the
                // no-connection page.
                if (!it.isNullOrEmpty()) {
                    adapter.setProducts(it)
                    // Every emission redraws the whole grid.
                    adapter.notifyDataSetChanged()
                } else {
                    // trying to get the products failed, so we go to no connection page.
                    mainActivity.openNoConnectionFragment()
                }
            })
        }
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host without the interface stops at attach with a RuntimeException.
        if (context is OnProductSelectionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFeaturedFragmentInteractionListener")
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    interface OnProductSelectionListener {
        fun onProductSelectionInteraction(product: Product)
    }

    companion object {
        fun newInstance() = ProductSelectionFragment()
    }
}
