/*
 * A RecyclerView adapter that shows favorite lists followed by one trailing row for adding a new
 * list. submitList replaces the whole data set and rebinds every row. The adapter keeps a single
 * selected index, and ListVH.bind highlights that row. A click on a list row updates the selection
 * first and then calls onSelect with its position and item. A long click calls onLongClick, and
 * the trailing row calls onAddNew.
 */
package com.brilato.coldplayer.ui.favorites

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brilato.coldplayer.R
import com.brilato.coldplayer.data.playlist.model.FavoriteList

class FavListAdapter(
    private val onSelect: (Int, FavoriteList) -> Unit,
    private val onLongClick: (FavoriteList) -> Unit,
    private val onAddNew: () -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val TYPE_LIST = 0
        private const val TYPE_ADD  = 1
    }

    private val items = mutableListOf<FavoriteList>()
    /**
     * The value -1 means nothing is selected; any index outside items only clears the highlight.
     */
    private var selectedIndex = -1

    fun submitList(newItems: List<FavoriteList>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    /**
     * Redraws only the old and new rows. For example, moving from 2 to 5 notifies rows 2 and 5,
     * while setSelected(-1) redraws just the old row.
     */
    fun setSelected(index: Int) {
        val prev = selectedIndex
        selectedIndex = index
        if (prev in items.indices) notifyItemChanged(prev)
        if (index in items.indices) notifyItemChanged(index)
    }

    fun getSelectedIndex(): Int = selectedIndex

    fun getItem(index: Int): FavoriteList? = items.getOrNull(index)

    /**
     * toList returns a copy, so callers cannot change the adapter's backing list through it.
     */
    fun getAllItems(): List<FavoriteList> = items.toList()

    override fun getItemCount() = items.size + 1  // +1 for the add-new row

    /**
     * With 3 lists, positions 0 to 2 are list rows and position 3 is the add row.
     */
    override fun getItemViewType(position: Int) =
        if (position < items.size) TYPE_LIST else TYPE_ADD

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == TYPE_LIST) {
            val v = inflater.inflate(R.layout.item_fav_list, parent, false)
            ListVH(v)
        } else {
            val v = inflater.inflate(R.layout.item_fav_list_add, parent, false)
            AddVH(v)
        }
    }

    /**
     * The listeners read adapterPosition at click time rather than capturing position, so they
     * stay correct after rows shift. The bounds check drops clicks on rows that are being removed.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ListVH) {
            val item = items[position]
            holder.bind(item, position == selectedIndex)
            holder.itemView.setOnClickListener {
                val pos = holder.adapterPosition
                if (pos != RecyclerView.NO_POSITION && pos < items.size) {
                    setSelected(pos)
                    onSelect(pos, items[pos])
                }
            }
            holder.itemView.setOnLongClickListener {
                val pos = holder.adapterPosition
                if (pos != RecyclerView.NO_POSITION && pos < items.size) {
                    onLongClick(items[pos])
                }
                // Returning true consumes the long press, so no normal click follows it.
                true
            }
        } else if (holder is AddVH) {
            holder.itemView.setOnClickListener { onAddNew() }
        }
    }

    class ListVH(view: View) : RecyclerView.ViewHolder(view) {
        private val tvName: TextView   = view.findViewById(R.id.tv_fav_list_name)
        private val tvCount: TextView  = view.findViewById(R.id.tv_fav_list_count)

        fun bind(list: FavoriteList, selected: Boolean) {
            tvName.text = list.name
            tvCount.text = "${list.channelCount} Kanäle"
            // Both branches below set a text color explicitly, so a recycled row never keeps a
            // stale highlight color.
            itemView.isSelected = selected
            val ctx: Context = itemView.context
            tvName.setTextColor(
                if (selected) ctx.getColor(R.color.ltv_selected_cat_text)
                else           ctx.getColor(R.color.ltv_text_ch)
            )
            tvCount.setTextColor(
                if (selected) ctx.getColor(R.color.ltv_selected_cat_text)
                else           ctx.getColor(R.color.ltv_text_meta)
            )
        }
    }

    class AddVH(view: View) : RecyclerView.ViewHolder(view)
}
