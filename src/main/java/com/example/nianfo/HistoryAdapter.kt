/*
 * Shows a list of DailyCount rows in a RecyclerView, one row per date with its formatted count.
 * Callers pass each whole new list to submit, which diffs it against the current list so only
 * changed rows are redrawn.
 */
package com.example.nianfo

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.example.nianfo.data.DailyCount
import com.example.nianfo.databinding.ItemHistoryBinding

class HistoryAdapter : RecyclerView.Adapter<HistoryAdapter.VH>() {
    private var items: List<DailyCount> = emptyList()
    fun submit(newItems: List<DailyCount>) {
        // The diff must run before items is replaced, because the callback reads the old list from
        // items. Rows match by date and are rebound when the objects are not equal.
        val diff = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = items.size
            override fun getNewListSize() = newItems.size
            override fun areItemsTheSame(o: Int, n: Int) = items[o].date == newItems[n].date
            override fun areContentsTheSame(o: Int, n: Int) = items[o] == newItems[n]
        })
        items = newItems
        diff.dispatchUpdatesTo(this)
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        VH(ItemHistoryBinding.inflate(LayoutInflater.from(parent.context), parent, false))
    override fun onBindViewHolder(holder: VH, position: Int) = holder.bind(items[position])
    override fun getItemCount() = items.size
    class VH(private val b: ItemHistoryBinding) : RecyclerView.ViewHolder(b.root) {
        fun bind(item: DailyCount) {
            b.dateText.text = item.date
            b.countText.text = b.root.context.getString(R.string.count_format, item.count)
        }
    }
}
