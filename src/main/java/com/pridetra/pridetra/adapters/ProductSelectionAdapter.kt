/*
 * Lists selectable products with a name, a logo and a subscription note, and passes the tapped
 * Product to an optional listener. For each row it checks the subscriptions held in the shared
 * PridetraRepository.userData to decide whether to show the active-subscription label. The product
 * is kept in the row tag and read back by one shared click listener. setProducts replaces only the
 * list reference, so the caller has to trigger a refresh.
 */
package com.pridetra.pridetra.adapters

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.pridetra.pridetra.R
import com.pridetra.pridetra.data.Product
import com.pridetra.pridetra.repositories.PridetraRepository
import com.pridetra.pridetra.workers.ProductSelectionFragment

class ProductSelectionAdapter(private val listener: ProductSelectionFragment.OnProductSelectionListener?) : RecyclerView.Adapter<ProductSelectionAdapter.ViewHolder>() {

    private var products: List<Product> = ArrayList()

    fun setProducts(products: List<Product>) {
        this.products = products
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProductSelectionAdapter.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.recyclerview_language_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ProductSelectionAdapter.ViewHolder, position: Int) {
        val product = products[position]
        // Both fonts are loaded from the app's assets every time a row is bound. The bold one goes
        // on the name and the medium one on the subscription note.
        val typefaceBold = Typeface.createFromAsset(holder.mView.context.assets, "fonts/Quicksand-Bold.ttf")
        val typefaceMedium = Typeface.createFromAsset(holder.mView.context.assets, "fonts/Quicksand-Medium.ttf")
        holder.languageView.typeface = typefaceBold
        holder.languageView.text = product.product_lang_name

        holder.subscriptView.typeface = typefaceMedium
        // The note is cleared first because holders are reused, and otherwise a row could keep the
        // label from a product bound earlier.
        holder.subscriptView.text = ""
        // The label is set when any subscription has this product_id and current is true. Several
        // matches only set the same text again, and with no match the note stays empty.
        for (subscription in PridetraRepository.userData.subscriptions)
            if (subscription.product_id == product.product_id && subscription.current) {
                holder.subscriptView.text = holder.mView.context.getString(R.string.subscription_active)
            }

        Glide.with(holder.mView).load(product.product_logo).into(holder.imageView)

        holder.mView.tag = product
        holder.mView.setOnClickListener(onClickListener)
    }

    override fun getItemCount(): Int {
        return products.size
    }

    /**
     * The product is read from the tag set during binding, and when the listener is null a tap
     * does nothing.
     */
    private val onClickListener = View.OnClickListener { view ->

        val product = view.tag as Product

        listener?.onProductSelectionInteraction(product)
    }

    inner class ViewHolder(val mView: View): RecyclerView.ViewHolder(mView) {

        val languageView: TextView
        val imageView: ImageView
        val subscriptView: TextView

        init {
            languageView = mView.findViewById(R.id.lang_name)
            imageView = mView.findViewById(R.id.product_logo)
            subscriptView = mView.findViewById(R.id.subscription)
        }

    }
}
