/*
 * Turns a RecyclerView into an accordion backed by a list of ExpandableListItem. Each item is one
 * header row, and an expanded item adds a text row directly after it. The adapter stores no row
 * positions: on every bind it walks the whole list with getRealPosition and isHeaderType to map an
 * adapter position back to an item index and a row kind. Tapping a header's image flips isExpanded
 * on the shared item and reports one inserted or removed row. The flag must change before the
 * notify call so that getItemCount already agrees with the new row count.
 */
package de.brisarix.eConnect.activities.messsages.viewhelper

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import de.brisarix.eConnect.R

import java.util.ArrayList

/**
 * Implements an 'expand-/collapse-able' list with a simple recycler view+simple adapter
 * chain. An expanded item shows its text as an extra row below its header.
 *
 * The recycler view itself can't scroll vertically.
 */
class AccordeonViewSimulator{
    companion object {
        fun fillRecyclerViewAsAccordeon(recyclerView : RecyclerView, datas : ArrayList<ExpandableListItem>, context : Context){
            // The layout manager refuses vertical scrolling, so the recycler view never scrolls
            // its own rows.
            recyclerView.layoutManager = object : LinearLayoutManager(context)
            {
                override fun canScrollVertically(): Boolean {
                    return false
                }
            }

            recyclerView.adapter = object : RecyclerView.Adapter<MyViewHolder>(){
                override fun onCreateViewHolder(parent : ViewGroup, viewType : Int) : MyViewHolder{
                    // View type 0 is a header row with an image; any other type is a text row
                    // whose holder has a null image.
                    if (viewType == 0) {
                        val layout = LayoutInflater.from(parent.context).inflate(R.layout.item_accordeon_header, parent, false)
                        val textView = layout.findViewById<TextView>(R.id.item_accordeon_header_title_view)
                        val imageView = layout.findViewById<ImageView>(R.id.item_accordeon_header_image_view)
                        return MyViewHolder(layout, textView, imageView)
                    }else{
                        val layout = LayoutInflater.from(parent.context).inflate(R.layout.item_accordeon_text, parent, false)
                        val textView = layout.findViewById<TextView>(R.id.item_accordeon_text_txt)
                        return MyViewHolder(layout, textView, null)
                    }
                }

                override fun onBindViewHolder(holder : MyViewHolder, position : Int){
                    val realPosition = getRealPosition(position, datas)

                    // Example: items A (expanded) and B (collapsed) give row 0 = A header, row 1 =
                    // A text, row 2 = B header. Position 1 maps to index 0 and is not a header, so
                    // A's text is bound.
                    if (isHeaderType(position, datas)){
                        holder.textView.text = datas[realPosition].title
                        holder.imageView!!.setImageResource(datas[realPosition].imgResource)

                        // The click captures the item index, not the row, so it still names the
                        // same item after rows above it are inserted or removed.
                        holder.imageView.setOnClickListener {
                            // This is the header's row, and the text row sits one below it; for
                            // example, with items [expanded, collapsed, x], index 2 gives row 3,
                            // so row 4 is inserted.
                            val manipulatingPosition = getActualManipulatingPosition(realPosition, datas)

                            datas[realPosition].isExpanded = !datas[realPosition].isExpanded

                            if (datas[realPosition].isExpanded)
                                recyclerView.adapter?.notifyItemInserted(manipulatingPosition + 1)
                            else
                                recyclerView.adapter?.notifyItemRemoved(manipulatingPosition + 1)
                        }
                    }else{
                        holder.textView.text = datas[realPosition].text
                    }
                }

                override fun getItemViewType(position : Int) : Int{
                    return if (isHeaderType(position, datas)) 0 else 1
                }

                override fun getItemCount() : Int{
                    // The row count is the item count plus one for each expanded item; for
                    // example, three items with one expanded give 4 rows.
                    var size = datas.size

                    datas.forEach {
                        if (it.isExpanded)
                            size++
                    }

                    return size
                }
            }
        }

        /**
         * Adds 2 rows for each expanded item and 1 for each collapsed item before index position,
         * which yields the row of that item's header.
         */
        private fun getActualManipulatingPosition(position : Int, datas : ArrayList<ExpandableListItem>) : Int{
            var manipulatingPosition = 0

            datas.forEachIndexed { index, element ->
                if (index == position)
                    return manipulatingPosition

                if (element.isExpanded)
                    manipulatingPosition += 2
                else
                    manipulatingPosition += 1
            }

            return manipulatingPosition
        }

        /**
         * Tracks the header row of each item in turn; a position equal to that row, or to the row
         * after it when the item is expanded, maps to that item's index.
         */
        private fun getRealPosition(position : Int, datas : ArrayList<ExpandableListItem>) : Int{
            var realPosition = 0
            var visualPosition = 0

            datas.forEach {
                if (it.isExpanded && ((visualPosition + 1) == position))
                    return realPosition

                if (visualPosition == position)
                    return realPosition

                if (it.isExpanded)
                    visualPosition += 2
                else
                    visualPosition += 1

                realPosition++
            }

            // When the loop finds no match, the index of the last item is returned.
            return realPosition - 1
        }

        /**
         * Uses the same walk as getRealPosition, but reports whether the row is a header (true) or
         * an expanded text row (false).
         */
        private fun isHeaderType(position : Int, datas : ArrayList<ExpandableListItem>) : Boolean{
            var rowIndex = 0
            var lastExpanded = false
            datas.forEach {
                if (it.isExpanded && ((rowIndex + 1) == position))
                    return false

                if (rowIndex == position)
                    return true

                if (it.isExpanded)
                    rowIndex += 2
                else {
                    rowIndex += 1

                    lastExpanded = it.isExpanded
                }
            }

            return !lastExpanded
        }

        /**
         * imageView is null for text rows; onBindViewHolder only dereferences it for header rows.
         */
        private class MyViewHolder(layout : View, val textView : TextView, val imageView : ImageView?) : RecyclerView.ViewHolder(layout)
    }
}
