package com.example.nianfo.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.nianfo.R

// Written by hand in place of the view binding that the Android build generates for activity_history.
class ActivityHistoryBinding private constructor(val root: View) {
    val recycler: RecyclerView = root.findViewById(R.id.recycler)!!
    val emptyText: TextView = root.findViewById(R.id.empty_text)!!
    val totalText: TextView = root.findViewById(R.id.total_text)!!
    val btnClearAll: Button = root.findViewById(R.id.btn_clear_all)!!

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityHistoryBinding(inflater.inflate(R.layout.activity_history, null, false))
    }
}
