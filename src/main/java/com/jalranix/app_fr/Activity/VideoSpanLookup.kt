package com.jalranix.app_fr.Activity

import androidx.recyclerview.widget.GridLayoutManager

// Span size lookup for the video grid in the RecyclerView
class VideoSpanLookup : GridLayoutManager.SpanSizeLookup() {
    /**
     * With 3 columns, a span of 3 puts one item per row.
     */
    override fun getSpanSize(position: Int): Int {
        return 3 // each item occupy all 3 columns (full width)
    }
}
