package com.example.nianfo.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.example.nianfo.R

// Written by hand in place of the view binding that the Android build generates for item_history.
class ItemHistoryBinding private constructor(val root: View) {
    val dateText: TextView = root.findViewById(R.id.date_text)!!
    val countText: TextView = root.findViewById(R.id.count_text)!!

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            ItemHistoryBinding(inflater.inflate(R.layout.item_history, parent, attachToParent))
    }
}
