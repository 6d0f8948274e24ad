/*
 * Shows the meet's results as a list, filtered by category chips. onCreate loads the category
 * names from Repo.dashboard on a background thread. If that works, it builds the chips and loads
 * the results. If it fails, it loads results for all categories without chips. Each load fetches
 * Repo.results off the main thread and hands the list, or an error toast, back through
 * runOnUiThread. Tapping a chip changes current, rebuilds the chips and reloads.
 */
package com.school.sportsmeet

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

class ResultsActivity : AppCompatActivity() {
    private lateinit var container: LinearLayout
    private lateinit var categoryRow: LinearLayout
    private lateinit var tvCount: TextView
    /**
     * Null means the "全部" (all) filter and is passed unchanged to Repo.results.
     */
    private var current: String? = null
    private var categories: List<String> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_results)
        AppState.init(this)

        container = findViewById(R.id.container)
        categoryRow = findViewById(R.id.categoryRow)
        tvCount = findViewById(R.id.tvCount)

        // 返回按钮
        findViewById<TextView>(R.id.btnBack).setOnClickListener { finish() }

        // Network calls run on a plain thread; views are touched only inside runOnUiThread blocks.
        Thread { loadCategories() }.start()
    }

    fun loadCategories() {
        try {
            val dash = Repo.dashboard()
            val cats = dash.categories.map { it.category }.toMutableList()
            runOnUiThread { applyCategories(cats) }
        } catch (e: Exception) {
            // 分类加载失败时仍然加载全部成绩
            runOnUiThread { loadResults() }
        }
    }

    fun applyCategories(cats: List<String>) {
        categories = cats
        renderChips()
        loadResults()
    }

    fun loadResults() {
        // The selection is copied on the UI thread, so the worker thread uses the value current
        // had when the load started.
        val cat = current
        Thread { fetchResults(cat) }.start()
    }

    fun fetchResults(cat: String?) {
        try {
            val list = Repo.results(cat)
            runOnUiThread { render(list) }
        } catch (e: Exception) {
            // ApiException messages are shown as they are; any other failure gets a generic prefix
            // plus its own message.
            val msg = (e as? ApiClient.ApiException)?.message ?: "加载成绩失败：${e.message}"
            runOnUiThread { showToast(msg) }
        }
    }

    fun render(list: List<ResultRow>) {
        // Old rows are cleared first, so a reload replaces the list instead of adding to it.
        container.removeAllViews()
        tvCount.text = "${list.size} 条"
        val inflater = LayoutInflater.from(this)
        for (item in list) {
            val v = inflater.inflate(R.layout.item_result, container, false)
            v.findViewById<TextView>(R.id.tvRank).text =
                if (item.rankNo > 0) item.rankNo.toString() else "-"
            v.findViewById<TextView>(R.id.tvResultEvent).text =
                "${item.eventName} ${item.gender} · ${item.category}"
            v.findViewById<TextView>(R.id.tvResultAthlete).text =
                "${item.athleteName} · ${item.collegeName}"
            v.findViewById<TextView>(R.id.tvResultScore).text =
                "${item.score} ${item.unit}"
            container.addView(v)
        }
        // When the list is empty, a placeholder line is added and the count reads "0 条".
        if (list.isEmpty()) {
            container.addView(TextView(this).apply {
                text = "暂无成绩"
                textSize = 12f
                setTextColor(ContextCompat.getColor(context, R.color.textLight))
                setPadding(0, dp(20), 0, dp(20))
            })
        }
    }

    private fun renderChips() {
        categoryRow.removeAllViews()
        // Only "全部" is highlighted while current is null.
        addChip("全部", current == null) { current = null }
        for (c in categories) addChip(c, current == c) { current = c }
    }

    private fun addChip(label: String, active: Boolean, onClick: () -> Unit) {
        val chip = TextView(this).apply {
            text = label
            textSize = 12f
            setTextColor(ContextCompat.getColor(context, if (active) android.R.color.white else R.color.white))
            // 使用现有的 bg_pill 背景，并根据激活状态改变颜色
            setBackgroundResource(R.drawable.bg_pill)
            setPadding(dp(12), dp(6), dp(12), dp(6))
            // The active chip gets the accent colour as a plain background, which replaces the
            // bg_pill drawable.
            if (active) {
                setBackgroundColor(ContextCompat.getColor(context, R.color.accent))
            }
        }
        val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        lp.rightMargin = dp(6)
        chip.layoutParams = lp
        // The order matters: onClick sets current first, renderChips then highlights the new
        // choice, and loadResults reads it.
        chip.setOnClickListener { onChipClicked(onClick) }
        categoryRow.addView(chip)
    }

    fun onChipClicked(onClick: () -> Unit) {
        onClick()
        renderChips()
        loadResults()
    }

    private fun dp(value: Int): Int {
        // Truncates toward zero; for example, density 2.75 gives dp(6) = 16.5, which becomes 16.
        return (value * resources.displayMetrics.density).toInt()
    }

    fun showToast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
    }
}
