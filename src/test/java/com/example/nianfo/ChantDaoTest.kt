/*
 * Checks two ChantDao rules on a fresh database. First, addToDate creates a missing day and then
 * accumulates, so 5 then 3 gives 8. Second, setDate changes only an existing row, so a day without
 * a row still reads null after setDate.
 */
package com.example.nianfo

import com.example.nianfo.data.ChantDao
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChantDaoTest {
    private lateinit var dao: ChantDao

    @Before fun setUp() {
        dao = freshDao()
    }

    @Test fun addToDateCreatesTheDayThenAdds() = runBlocking {
        dao.addToDate("2026-12-01", 5)
        dao.addToDate("2026-12-01", 3)
        assertEquals(8, dao.getCount("2026-12-01"))
    }

    @Test fun aDayWithoutRowHasNoCountAndSetDateLeavesItSo() = runBlocking {
        assertNull(dao.getCount("2026-12-02"))
        dao.setDate("2026-12-02", 4)
        assertNull(dao.getCount("2026-12-02"))
    }
}
