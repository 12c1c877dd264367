/*
 * Reads and writes per-date counts in daily_counts: the LiveData queries let observers follow
 * every day or one day, while the suspend writes add to, overwrite or clear counts.
 */
package com.example.nianfo.data

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
abstract class ChantDao {
    @Query("SELECT * FROM daily_counts ORDER BY date DESC")
    abstract fun observeAll(): LiveData<List<DailyCount>>

    @Query("SELECT * FROM daily_counts WHERE date = :date")
    abstract fun observeDate(date: String): LiveData<DailyCount?>

    @Query("SELECT count FROM daily_counts WHERE date = :date")
    abstract suspend fun getCount(date: String): Int?

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract suspend fun insertIfAbsent(row: DailyCount)

    /**
     * Changes nothing when the date has no row, so callers should add through addToDate.
     */
    @Query("UPDATE daily_counts SET count = count + :delta WHERE date = :date")
    abstract suspend fun increment(date: String, delta: Int)

    @Query("UPDATE daily_counts SET count = :value WHERE date = :date")
    abstract suspend fun setDate(date: String, value: Int)

    @Query("DELETE FROM daily_counts")
    abstract suspend fun clearAll()

    // Guarantee the day's row exists, then add.
    suspend fun addToDate(date: String, delta: Int) {
        // IGNORE keeps any existing count: a stored 5 plus delta 3 gives 8, and a new day plus 3
        // gives 3.
        insertIfAbsent(DailyCount(date, 0))
        increment(date, delta)
    }
}
