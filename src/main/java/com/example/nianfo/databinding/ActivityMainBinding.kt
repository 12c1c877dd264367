/*
 * Looks up every view of activity_main once from the freshly inflated root and exposes each as a
 * typed field. The !! makes inflate fail at once if an id is missing from the layout. MainActivity
 * inflates it, sets root as its content view, then works only through these fields.
 */
package com.example.nianfo.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.example.nianfo.R

// Written by hand in place of the view binding that the Android build generates for activity_main.
class ActivityMainBinding private constructor(val root: View) {
    val countText: TextView = root.findViewById(R.id.count_text)!!
    val phraseInput: EditText = root.findViewById(R.id.phrase_input)!!
    val looseCheck: CheckBox = root.findViewById(R.id.loose_check)!!
    val modeGroup: RadioGroup = root.findViewById(R.id.mode_group)!!
    /**
     * The three mode buttons' ids are the values MainActivity compares against
     * checkedRadioButtonId. Which buttons are visible decides which mode starts out checked.
     */
    val modeSpeech: RadioButton = root.findViewById(R.id.mode_speech)!!
    val modeOffline: RadioButton = root.findViewById(R.id.mode_offline)!!
    val modeRhythm: RadioButton = root.findViewById(R.id.mode_rhythm)!!
    val btnStart: Button = root.findViewById(R.id.btn_start)!!
    val heardText: TextView = root.findViewById(R.id.heard_text)!!
    val btnReset: Button = root.findViewById(R.id.btn_reset)!!
    val btnHistory: Button = root.findViewById(R.id.btn_history)!!
    /**
     * Receives the download percentage while an update installs.
     */
    val updateText: TextView = root.findViewById(R.id.update_text)!!

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false))
    }
}
