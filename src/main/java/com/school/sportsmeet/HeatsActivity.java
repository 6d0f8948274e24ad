/*
 * Shows the heats of one event, passed in as intent extras, and narrows them to the heats assigned
 * to the current user when there are any. onCreate reads the extras into fields and starts a
 * background thread running loadHeats. loadHeats fetches from Repo and posts render to the UI
 * thread, or posts a toast if that fails. render builds one row per heat; tapping a row opens
 * TimingActivity for time-based units and CollectActivity otherwise.
 */
package com.school.sportsmeet;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class HeatsActivity extends AppCompatActivity {

    private int eventId;
    private String eventName = "";
    private String category = "";
    private String unit = "";

    private LinearLayout listContainer;
    private TextView tvSub;

    /**
     * Converts dp to pixels by multiplying by the display density and truncating; for example, 10
     * dp at density 2.75 gives 27 px.
     */
    private int dp(int v) {
        return (int) (v * getResources().getDisplayMetrics().density);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_heats);
        AppState.INSTANCE.init(this);

        listContainer = findViewById(R.id.listContainer);
        tvSub = findViewById(R.id.tvSub);

        findViewById(R.id.btnBack).setOnClickListener(v -> finishOnClick(this, v));

        // A missing eventId becomes 0, and missing string extras become empty strings, so the
        // title, subtitle and openCollect never show or pass null.
        eventId = getIntent().getIntExtra("eventId", 0);
        String en = getIntent().getStringExtra("eventName"); eventName = (en == null) ? "" : en;
        String c = getIntent().getStringExtra("category"); category = (c == null) ? "" : c;
        String u = getIntent().getStringExtra("unit"); unit = (u == null) ? "" : u;

        TextView tvTitle = findViewById(R.id.tvTitle);
        String g = getIntent().getStringExtra("gender"); if (g == null) g = "";
        tvTitle.setText(eventName + " " + g);

        // Repository calls run off the main thread, and loadHeats goes back to runOnUiThread
        // before touching any views.
        new Thread(() -> loadHeats(this)).start();
    }

    static final void finishOnClick(HeatsActivity self, View v) { self.finish(); }

    private static final void loadHeats(HeatsActivity self) {
        try {
            Repo repo = Repo.INSTANCE;
            // If loading the heats fails, nothing is rendered and a toast is shown; if loading the
            // assignments fails, the list of assignments is empty and every heat is shown.
            List<HeatInfo> all = repo.heats(self.eventId);
            Collection<MyHeat> myHeats;
            try {
                // 只保留本项目的分配
                List<MyHeat> kept = new ArrayList<>();
                for (MyHeat h : repo.myHeats()) if (h.getEventId() == self.eventId) kept.add(h);
                myHeats = kept;
            } catch (Exception ignore) {
                myHeats = Collections.emptyList();
            }
            Collection<MyHeat> finalMyHeats = myHeats;
            self.runOnUiThread(() -> render(self, all, finalMyHeats));
        } catch (Exception e) {
            // An ApiException message is shown as it is; other exceptions, or an ApiException with
            // a null message, get the load-failure prefix.
            String raw = (e instanceof ApiClient.ApiException) ? e.getMessage() : null;
            if (raw == null) raw = "加载组次失败：" + e.getMessage();
            final String msg = raw;
            self.runOnUiThread(() -> showToast(self, msg));
        }
    }

    private static final void showToast(HeatsActivity self, String msg) {
        Toast.makeText(self, msg, Toast.LENGTH_LONG).show();
    }

    private static final void render(HeatsActivity self, List<HeatInfo> all, Collection<MyHeat> myHeats) {
        self.listContainer.removeAllViews();

        LayoutInflater inf = LayoutInflater.from(self);
        // 分配给我的组次 id
        List<Integer> ids = new ArrayList<>(myHeats.size());
        for (MyHeat h : myHeats) ids.add(h.getHeatId());
        // The LinkedHashSet drops duplicate heat ids and is used for the membership checks below.
        Set<Integer> myHeatIds = new LinkedHashSet<>(ids);
        List<HeatInfo> shown;
        // With assignments, only the heats whose id is assigned are kept; with none, every heat is
        // shown.
        if (!myHeatIds.isEmpty()) {
            List<HeatInfo> kept = new ArrayList<>();
            for (HeatInfo h : all) if (myHeatIds.contains(h.getId())) kept.add(h);
            shown = kept;
        } else {
            shown = all;
        }
        // When assignments exist but match no heat, shown is empty and showMine is false, so the
        // empty prompt is shown; with 3 of 8 heats assigned, the subtitle reports 3 out of 8.
        boolean showMine = !myHeatIds.isEmpty() && !shown.isEmpty();
        self.tvSub.setText(showMine
            ? "分配给你 " + shown.size() + " 组（共 " + all.size() + " 组）· " + self.unit
            : shown.size() + " 组 · " + self.unit);

        Repo repo = Repo.INSTANCE;
        // The metric decides where a row tap goes; only "time" opens TimingActivity.
        String metric = repo.metricOf(self.unit);

        // With no heats to show, a hint and a button are shown instead of rows; the button opens
        // collection for the whole event.
        if (shown.isEmpty()) {
            TextView tv = new TextView(self);
            tv.setText("该项目尚未编排组次，点击下方按钮直接采集（自动创建组次）");
            tv.setTextSize(12);
            tv.setTextColor(ContextCompat.getColor(self, R.color.textSecondary));
            tv.setPadding(self.dp(4), self.dp(10), self.dp(4), self.dp(12));
            self.listContainer.addView(tv);

            TextView btn = new TextView(self);
            btn.setText("进入采集");
            btn.setTextSize(14);
            btn.setTextColor(ContextCompat.getColor(self, R.color.white));
            btn.setBackgroundColor(ContextCompat.getColor(self, R.color.primary));
            btn.setPadding(self.dp(16), self.dp(14), self.dp(16), self.dp(14));
            btn.setOnClickListener(v -> openCollectFromClick(self, v));
            self.listContainer.addView(btn);
            return;
        }

        for (HeatInfo h : shown) {
            View v = inf.inflate(R.layout.item_heat, self.listContainer, false);
            boolean mine = myHeatIds.contains(h.getId());
            // 取岗位
            MyHeat mh = null;
            // This is a linear scan for the first assignment with this heat id; role is empty when
            // there is no match or the role is null.
            for (MyHeat assigned : myHeats) if (assigned.getHeatId() == h.getId()) { mh = assigned; break; }
            String role = mh != null ? mh.getJudgeRole() : null;
            if (role == null) role = "";

            ((TextView) v.findViewById(R.id.tvHeatNo)).setText(h.getHeatNo() + "组");
            // The role tag is appended only when the heat is assigned and the role is not empty.
            String title = (mine && role.length() > 0)
                ? h.getEventName() + " " + h.getGender() + " · " + h.getRound() + "　【我的岗位：" + role + "】"
                : h.getEventName() + " " + h.getGender() + " · " + h.getRound();
            ((TextView) v.findViewById(R.id.tvHeatTitle)).setText(title);
            String sub = "组次码 " + h.getGroupCode() + " · 运动员 " + h.getAthleteCount() + " 人 · 已录 " + h.getResultCount() + " 条";
            ((TextView) v.findViewById(R.id.tvHeatSub)).setText(sub);

            TextView st = v.findViewById(R.id.tvHeatStatus);
            int status = h.getStatus();
            // Statuses 0, 1 and 2 each have their own label; any other value, including a negative
            // one, shows the last label.
            st.setText(status == 0 ? "待检录" : status == 1 ? "检录中" : status == 2 ? "比赛中" : "已结束");
            v.setOnClickListener(vv -> {
                if (metric.equals("time")) {
                    Intent it = new Intent(self, TimingActivity.class);
                    it.putExtra("heatId", h.getId());
                    it.putExtra("groupCode", h.getGroupCode());
                    it.putExtra("eventName", h.getEventName());
                    it.putExtra("unit", h.getUnit());
                    self.startActivity(it);
                } else {
                    // Non-time units open collection at the event level, without the heat id.
                    self.openCollect();
                }
            });
            self.listContainer.addView(v);
        }

        // The footer note appears only when the assigned subset is being shown.
        if (showMine) {
            TextView info = new TextView(self);
            info.setText("只显示后台分配给你的组次。需要录入其他组次请让管理员在后台调整分配。");
            info.setTextSize(11);
            info.setTextColor(ContextCompat.getColor(self, R.color.textLight));
            info.setPadding(self.dp(4), self.dp(12), self.dp(4), 0);
            self.listContainer.addView(info);
        }
    }

    /**
     * Forwards the values read from the intent in onCreate, so it is only valid after onCreate has
     * run.
     */
    private void openCollect() {
        Intent it = new Intent(this, CollectActivity.class);
        it.putExtra("eventId", eventId);
        it.putExtra("eventName", eventName);
        it.putExtra("category", category);
        it.putExtra("unit", unit);
        startActivity(it);
    }

    static final void openCollectFromClick(HeatsActivity self, View v) { self.openCollect(); }
}
