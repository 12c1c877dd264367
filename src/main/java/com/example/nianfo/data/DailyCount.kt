/*
 * Holds one row per date string, storing that day's running count.
 */
package com.example.nianfo.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "daily_counts")
data class DailyCount(
    @PrimaryKey val date: String,
    val count: Int
)
