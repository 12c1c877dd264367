/*
 * Drives HistoryActivity against a fresh database. Days inserted out of date order must be listed
 * newest first, with per-day counts and a total. Confirming clear-all must then empty the list,
 * show the empty text, zero the total and delete the rows.
 */
package com.example.nianfo

import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.example.nianfo.data.ChantDao
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class HistoryActivityTest {
    private lateinit var dao: ChantDao

    @Before fun setUp() {
        dao = freshDao()
    }

    @Test fun showsDaysNewestFirstWithTotalThenClearsAllAfterConfirming() {
        runBlocking {
            dao.addToDate("2026-12-01", 10)
            dao.addToDate("2026-12-03", 30)
            dao.addToDate("2026-12-02", 20)
        }
        val activity = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()
        val recycler = activity.findViewById<RecyclerView>(R.id.recycler)!!
        val total = activity.findViewById<TextView>(R.id.total_text)!!
        // The rows arrive from a background query, so the main looper is run until all three are
        // laid out.
        idleUntil { recycler.childCount == 3 }
        val rows = (0 until 3).map { i ->
            val row = recycler.getChildAt(i)
            row.findViewById<TextView>(R.id.date_text)!!.text.toString() to
                row.findViewById<TextView>(R.id.count_text)!!.text.toString()
        }
        // Inserted as the 1st, 3rd, 2nd but listed 3rd, 2nd, 1st, so the list is sorted by date
        // descending, not by insert order. The total is 10 + 20 + 30 = 60.
        assertEquals(listOf("2026-12-03" to "30 聲", "2026-12-02" to "20 聲", "2026-12-01" to "10 聲"), rows)
        assertEquals("總計：60 聲", total.text.toString())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.empty_text)!!.visibility)

        activity.findViewById<View>(R.id.btn_clear_all)!!.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { recycler.childCount == 0 }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.empty_text)!!.visibility)
        assertEquals("總計：0 聲", total.text.toString())
        // Null rather than 0 means clearing deletes the rows instead of zeroing them.
        assertNull(runBlocking { dao.getCount("2026-12-03") })
    }
}
