/*
 * Shows every stored chant record in a list with a grand total and an empty-state message, and can
 * delete all records after a confirmation dialog. The list, the empty message and the total are
 * only updated from the DAO's observed query, so clearing the records does not touch the adapter
 * directly.
 */
package com.example.nianfo

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.example.nianfo.data.AppDatabase
import com.example.nianfo.databinding.ActivityHistoryBinding
import kotlinx.coroutines.launch

class HistoryActivity : AppCompatActivity() {

    private lateinit var binding: ActivityHistoryBinding
    /**
     * Lazy, so the database is first reached in onCreate, when the Activity can act as a context.
     */
    private val dao by lazy { AppDatabase.get(this).chantDao() }
    private val adapter = HistoryAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityHistoryBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Keeps the screen on while the history is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = getString(R.string.history_title)

        binding.recycler.layoutManager = LinearLayoutManager(this)
        binding.recycler.adapter = adapter

        // The observer is tied to this Activity's lifecycle; the total is the sum of every
        // record's count field.
        dao.observeAll().observe(this) { list ->
            adapter.submit(list)
            binding.emptyText.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
            val total = list.sumOf { it.count }
            binding.totalText.text = getString(R.string.total_format, total)
        }

        binding.btnClearAll.setOnClickListener { confirmClearAll() }
    }

    private fun confirmClearAll() {
        AlertDialog.Builder(this)
            .setTitle(R.string.clear_all_title)
            .setMessage(R.string.clear_all_message)
            .setPositiveButton(R.string.reset_confirm) { _, _ ->
                lifecycleScope.launch { dao.clearAll() }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up navigation closes this screen and returns to the previous one.
        finish()
        return true
    }
}
