/*
 * Shows sport events loaded on a background thread and lets the user narrow them with a row of
 * chips, opening the heats screen for a tapped event. onCreate fetches all events plus the user's
 * assigned events, then on the UI thread stores them, picks the "mine" view when any are assigned,
 * and draws chips and list. Each chip click changes onlyMine or currentCategory, redraws the list,
 * then rebuilds the chips so the highlight follows. The category chips come from the currently
 * visible events, so switching between mine and all changes which categories appear.
 */
package com.school.sportsmeet

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

class EventsActivity : AppCompatActivity() {

    private lateinit var listContainer: LinearLayout
    private lateinit var categoryRow: LinearLayout
    private lateinit var tvSub: TextView

    private var allEvents: List<SportEvent> = emptyList()
    private var myEventIds: Set<Int> = emptySet()
    /**
     * Starts true but is overwritten once loading finishes.
     */
    private var onlyMine = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_events)
        AppState.init(this)
        listContainer = findViewById(R.id.listContainer)
        categoryRow = findViewById(R.id.categoryRow)
        tvSub = findViewById(R.id.tvSub)
        findViewById<TextView>(R.id.btnBack).setOnClickListener { onBackClick() }

        // A category passed in by the caller preselects that chip's filter; null means no category
        // filter.
        currentCategory = intent.getStringExtra("category")
        Thread {
            try {
                val events = Repo.events()
                // If the assigned-events call fails, it counts as no assignments, so the screen
                // still loads and falls back to the full list.
                val mine = try { Repo.myEvents() } catch (e: Exception) { emptyList<SportEvent>() }
                runOnUiThread {
                    allEvents = events
                    myEventIds = mine.map { it.id }.toSet()
                    // Opens on "mine" only when at least one event is assigned.
                    onlyMine = myEventIds.isNotEmpty()
                    renderCategoryChips()
                    renderList()
                }
            } catch (e: Exception) {
                // An ApiException's message is shown as is; any other error gets a prefix followed
                // by its raw message.
                val msg = (e as? ApiClient.ApiException)?.message ?: ("加载项目失败：" + e.message)
                runOnUiThread { showToast(msg) }
            }
        }.start()
    }

    private fun onBackClick() {
        finish()
    }

    private fun renderCategoryChips() {
        categoryRow.removeAllViews()
        // “我的项目” first
        addChip("我的项目", onlyMine) {
            onlyMine = true
            // Switching between mine and all also clears any category filter.
            currentCategory = null
            renderList()
        }
        addChip("全部", !onlyMine) {
            onlyMine = false
            currentCategory = null
            renderList()
        }
        categories().forEach { cat ->
            addChip(cat, currentCategory == cat) {
                // A category chip keeps the current mine/all choice and only narrows within it.
                currentCategory = cat
                renderList()
            }
        }
    }

    private var currentCategory: String? = null

    private fun addChip(label: String, selected: Boolean, onClick: () -> Unit) {
        val tv = TextView(this).apply {
            text = label
            textSize = 12f
            setTextColor(ContextCompat.getColor(this@EventsActivity,
                if (selected) android.R.color.white else R.color.primary))
            setBackgroundResource(R.drawable.bg_pill)
            setPadding(dp(12), dp(7), dp(12), dp(7))
            // Replaces the pill drawable set above, so a selected chip shows a plain accent fill.
            if (selected) setBackgroundColor(ContextCompat.getColor(this@EventsActivity, R.color.accent))
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { rightMargin = dp(6) }
            // onClick runs first so the rebuilt chips reflect the new state and the recomputed
            // category list.
            setOnClickListener { onChipClick(onClick) }
        }
        categoryRow.addView(tv)
    }

    fun onChipClick(onClick: () -> Unit) {
        onClick(); renderCategoryChips()
    }

    private fun renderList() {
        listContainer.removeAllViews()
        val source = visibleEvents()
        val cat = currentCategory
        // Example: with 5 visible events, 2 of them in the chosen category, the count reads 2.
        val filtered = if (cat == null) source else source.filter { it.category == cat }
        tvSub.text = "${filtered.size} 个"
        val inflater = LayoutInflater.from(this)
        // An empty "mine" view shows a hint and returns, so the generic placeholder further down
        // appears only in "all" mode.
        if (filtered.isEmpty() && onlyMine) {
            listContainer.addView(TextView(this).apply {
                text = "你还没有被分配项目任务。点上方「全部」可查看所有项目；\n分配请在后台「分组编排 → 裁判分配」里设置。"
                textSize = 12f
                setTextColor(ContextCompat.getColor(this@EventsActivity, R.color.textSecondary))
                setPadding(dp(4), dp(16), dp(4), dp(16))
            })
            return
        }
        filtered.forEach { ev ->
            val v = inflater.inflate(R.layout.item_event, listContainer, false)
            v.findViewById<TextView>(R.id.tvEventName).text = ev.name
            v.findViewById<TextView>(R.id.tvEventGender).text = ev.gender
            v.findViewById<TextView>(R.id.tvEventSub).text =
                "${ev.category} · ${ev.unit} · 报名 ${ev.regCount} 人 · ${ev.heatCount} 组"
            v.findViewById<TextView>(R.id.tvEventRight).text = "›"
            v.setOnClickListener { openHeats(ev) }
            listContainer.addView(v)
        }
        if (filtered.isEmpty()) {
            listContainer.addView(TextView(this).apply {
                text = "暂无项目"
                textSize = 12f
                setTextColor(ContextCompat.getColor(this@EventsActivity, R.color.textLight))
                setPadding(0, dp(20), 0, dp(20))
            })
        }
    }

    private fun visibleEvents(): List<SportEvent> =
        if (onlyMine) allEvents.filter { it.id in myEventIds } else allEvents

    private fun categories(): List<String> {
        // Removes duplicates while keeping first-seen order: categories A, B, A give [A, B].
        val s = LinkedHashSet<String>()
        visibleEvents().forEach { s.add(it.category) }
        return s.toList()
    }

    fun openHeats(ev: SportEvent) {
        startActivity(Intent(this, HeatsActivity::class.java).apply {
            // Passes the event id together with its display fields.
            putExtra("eventId", ev.id)
            putExtra("eventName", ev.name)
            putExtra("category", ev.category)
            putExtra("gender", ev.gender)
            putExtra("unit", ev.unit)
        })
    }

    private fun showToast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
    }

    /**
     * Converts dp to whole pixels, truncating: 7 dp at density 2.625 gives 18.375, which becomes
     * 18.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
