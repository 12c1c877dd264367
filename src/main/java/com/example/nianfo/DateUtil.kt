/*
 * Formats the current date as year-month-day in the default locale.
 */
package com.example.nianfo

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateUtil {
    private val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    fun today(): String = fmt.format(Date())
}
