/*
 * Shows program-guide entries in a RecyclerView: submitList replaces the whole list and redraws
 * every row, and each row binds its title, an optional description, a local start–stop time, and a
 * duration in minutes. The entry marked as now gets highlight colours and a progress bar whose
 * fill is sized only after layout. Rows not marked as now get the plain colours. Tapping a row
 * passes its EpgItem to the callback given to the constructor.
 */
package com.brilato.coldplayer.ui.livetv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brilato.coldplayer.R
import com.brilato.coldplayer.data.epg.model.EpgProgram
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class EpgAdapter(
    private val onItemClick: (EpgItem) -> Unit = {}
) : RecyclerView.Adapter<EpgAdapter.VH>() {

    private val items = mutableListOf<EpgItem>()
    // Pattern HH:mm gives 24-hour times in the device's default locale and time zone.
    // SimpleDateFormat is not thread-safe, so this one shared instance must only be used from bind
    // on the main thread.
    private val timeFmt = SimpleDateFormat("HH:mm", Locale.getDefault())

    // ── Data ──────────────────────────────────────────────
    data class EpgItem(
        val program: EpgProgram,
        val isNow: Boolean,
        /** 0..100 — only meaningful when isNow = true */
        val progressPercent: Int = 0
    )

    // Copies the entries into the adapter's own list and does not compute a diff. Later changes to
    // the caller's list do not reach the adapter until the next call.
    fun submitList(newItems: List<EpgItem>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }


    // ── Adapter ───────────────────────────────────────────
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_ltv_epg, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) = holder.bind(items[position])

    override fun getItemCount() = items.size

    // ── ViewHolder ────────────────────────────────────────
    inner class VH(view: View) : RecyclerView.ViewHolder(view) {
        private val tvIcon: TextView = view.findViewById(R.id.tv_epg_icon)
        private val tvTitle: TextView = view.findViewById(R.id.tv_epg_title)
        private val tvDesc: TextView = view.findViewById(R.id.tv_epg_desc)
        private val tvTimeRange: TextView = view.findViewById(R.id.tv_epg_time_range)
        private val tvDuration: TextView = view.findViewById(R.id.tv_epg_duration)
        private val flProgress: FrameLayout = view.findViewById(R.id.fl_epg_progress)
        private val vFill: View = view.findViewById(R.id.v_epg_progress_fill)

        fun bind(item: EpgItem) {
            val ctx = itemView.context
            val p = item.program
            // Set again on every bind so that a recycled row reports the item it shows now.
            itemView.setOnClickListener { onItemClick(item) }

            // Icon
            tvIcon.text = if (item.isNow) "▶" else "🕐"

            // Title + desc
            tvTitle.text = p.title
            val desc = p.description
            tvDesc.text = if (desc.isNullOrBlank()) "" else desc
            // A null or blank description hides the view entirely, so an empty line takes no
            // space.
            tvDesc.visibility = if (!desc.isNullOrBlank()) View.VISIBLE else View.GONE

            // Time range
            val startStr = timeFmt.format(Date(p.start))
            val stopStr = timeFmt.format(Date(p.stop))
            tvTimeRange.text = "$startStr – $stopStr"

            // Duration
            val durationMin = ((p.stop - p.start) / 60_000L).toInt()
            tvDuration.text = ctx.getString(R.string.ltv_duration_min, durationMin)

            // Now / next styling
            if (item.isNow) {
                itemView.setBackgroundColor(ctx.getColor(R.color.ltv_now_bg))
                tvTitle.setTextColor(ctx.getColor(R.color.ltv_gold))
                tvIcon.setTextColor(ctx.getColor(R.color.ltv_accent_blue))
                flProgress.visibility = View.VISIBLE
                val percent = item.progressPercent
                // Waits until after layout so that width is measured rather than 0. For example,
                // with a width of 300 px and 40 percent, the fill is 120 px.
                flProgress.post {
                    val w = flProgress.width
                    val fillW = (w * percent / 100f).toInt()
                    val lp = vFill.layoutParams
                    lp.width = fillW.coerceAtLeast(0)
                    vFill.layoutParams = lp
                }
            } else {
                // Every styling change from the now branch is undone here, because a recycled row
                // may still carry the previous item's highlight and progress bar.
                itemView.setBackgroundColor(0x00000000)
                tvTitle.setTextColor(ctx.getColor(R.color.ltv_text_next))
                tvIcon.setTextColor(ctx.getColor(R.color.ltv_text_meta))
                flProgress.visibility = View.GONE
            }
        }
    }
}
