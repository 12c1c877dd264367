package com.example.nianfo

import com.example.nianfo.data.AppDatabase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChantDaoTest {
    private lateinit var dao: com.example.nianfo.data.ChantDao

    @Before fun setUp() {
        forgetDatabase()
        dao = AppDatabase.get(app).chantDao()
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
