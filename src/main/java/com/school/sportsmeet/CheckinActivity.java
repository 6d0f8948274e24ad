/*
 * Shows a check-in screen that switches one container between two views: the heats assigned to the
 * current user with expected and present counts, and the roster of one heat loaded by its group
 * code. Every network call runs on a new background thread and posts its result back with
 * runOnUiThread, so views are changed only on the UI thread. The inDetail flag decides whether
 * Back returns to the list or closes the activity. heatId and detail remember the last loaded
 * heat, so single and bulk check-ins can target it and then refetch the roster instead of patching
 * it locally.
 */
package com.school.sportsmeet;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.List;

import kotlin.text.StringsKt;

/**
 * 检录签到。
 * 列表页：分配给当前用户的组次及应到/实到人数，点选一场即按组次码加载该组次名册。
 * “手动输入组次码”可直接按组次码加载。
 * 名册页：可逐人点“签到”，或“一键全部签到”为尚未签到的运动员逐个签到。
 */
public final class CheckinActivity extends AppCompatActivity {

    /**
     * Holds every row of both views; each render clears it first so list rows and roster rows
     * never mix.
     */
    private LinearLayout container;
    private TextView tvTitle, tvGroupInfo;
    private LinearLayout manualRow;
    private EditText code;
    private boolean inDetail = false;
    /**
     * Stays 0 until a roster loads; it is written on the loader thread before rendering and read
     * by both check-in paths.
     */
    private int heatId = 0;
    /**
     * Set on the UI thread once a roster renders; doCheckin reads its group code to reload the
     * roster.
     */
    private HeatDetail detail = null;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkin);
        AppState.INSTANCE.init(this);
        container = findViewById(R.id.container);
        tvTitle = findViewById(R.id.tvTitle);
        tvGroupInfo = findViewById(R.id.tvGroupInfo);
        manualRow = findViewById(R.id.manualRow);
        code = findViewById(R.id.etCode);
        findViewById(R.id.btnBack).setOnClickListener(v -> onBackClick());
        findViewById(R.id.btnManual).setOnClickListener(v -> onToggleManualClick());
        findViewById(R.id.btnLoad).setOnClickListener(v -> onSearchClick());
        String deep = getIntent().getStringExtra("groupCode");
        // An intent extra named groupCode opens that roster directly; a missing or empty extra
        // starts at the list.
        if (deep == null || deep.length() == 0) showList(); else showDetailByCode(deep);
    }

    void onBackClick() {
        // inDetail becomes true as soon as a roster load starts, so Back pressed during
        // loading already returns to the list.
        if (inDetail) showList(); else finish();
    }

    void onToggleManualClick() {
        manualRow
                .setVisibility(manualRow.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    void onSearchClick() {
        // The typed code is trimmed with StringsKt.trim before the emptiness check; an empty result
        // only shows a toast and sends no request.
        String c = StringsKt.trim(code.getText().toString()).toString();
        if (c.length() == 0) { toast("请输入组次码"); return; }
        showDetailByCode(c);
    }

    private void showList() {
        inDetail = false;
        manualRow.setVisibility(View.GONE);
        tvTitle.setText("检录签到");
        tvGroupInfo.setText("正在加载我的任务…");
        container.removeAllViews();
        new Thread(() -> loadMyHeats()).start();
    }

    void loadMyHeats() {
        try { List<MyHeat> mine = Repo.INSTANCE.myHeats();
            runOnUiThread(() -> renderList(mine)); }
        catch (Exception e) {
            // An ApiException with a message is shown as is; any other failure, or one with a
            // null message, gets the "加载失败：" prefix, possibly followed by "null".
            String msg = e instanceof ApiClient.ApiException && e.getMessage() != null
                    ? e.getMessage() : "加载失败：" + e.getMessage();
            runOnUiThread(() -> showListError(msg));
        }
    }

    void showListError(String msg) {
        tvGroupInfo.setText("加载失败"); toast(msg);
    }

    private void renderList(List<MyHeat> mine) {
        container.removeAllViews();
        LayoutInflater inf = LayoutInflater.from(this);
        // Totals are summed over all heats, e.g. heats at 5 of 8 and 6 of 6 give "共 2 场 · 应到 14 人
        // · 实到 11 人".
        int expectedTotal = 0, presentTotal = 0;
        for (MyHeat h : mine) {
            expectedTotal += h.getAthleteCount(); presentTotal += h.getCheckedCount();
        }
        tvGroupInfo.setText("共 " + mine.size() + " 场 · 应到 " + expectedTotal + " 人 · 实到 " + presentTotal + " 人");
        // With no heats the summary shows zeros and a hint replaces the rows, and the footer tip
        // is skipped.
        if (mine.isEmpty()) {
            TextView hint = new TextView(this);
            hint.setText("后台还没有把比赛分配给你。\n请联系管理员在「分组编排 → 裁判分配」里设置。");
            hint.setTextSize(13f); hint.setTextColor(ContextCompat.getColor(this, R.color.textSecondary));
            hint.setPadding(dp(6), dp(24), dp(6), dp(24));
            container.addView(hint);
            return;
        }
        for (MyHeat h : mine) {
            View v = inf.inflate(R.layout.item_heat, container, false);
            ((TextView) v.findViewById(R.id.tvHeatNo)).setText(h.getHeatNo() + "组");
            ((TextView) v.findViewById(R.id.tvHeatTitle)).setText(h.getEventName() + " "
                    + h.getGender() + " · " + h.getRound());
            int expected = h.getAthleteCount(), present = h.getCheckedCount();
            ((TextView) v.findViewById(R.id.tvHeatSub)).setText("组次码 " + h.getGroupCode()
                    + " · 应到 " + expected + " 人 · 实到 " + present + " 人");
            TextView st = v.findViewById(R.id.tvHeatStatus);
            // Complete needs at least one expected athlete, e.g. 6/6 is complete, 5/8 shows "检录中
            // 5/8", and 0/8 or 0/0 falls through to not started.
            if (expected > 0 && present >= expected) { st.setText("已检录完"); st.setTextColor(ContextCompat.getColor(this, R.color.primary)); }
            else if (present > 0) { st.setText("检录中 " + present + "/" + expected); st.setTextColor(ContextCompat.getColor(this, R.color.accent)); }
            else { st.setText("未检录"); st.setTextColor(ContextCompat.getColor(this, R.color.textSecondary)); }
            v.setOnClickListener(x -> onHeatClick(h));
            container.addView(v);
        }
        TextView tip = new TextView(this);
        tip.setText("点击任意一场开始逐个点名签到");
        tip.setTextSize(11f); tip.setTextColor(ContextCompat.getColor(this, R.color.textLight));
        tip.setPadding(dp(4), dp(14), dp(4), 0);
        container.addView(tip);
    }

    void onHeatClick(MyHeat h) {
        // The list is cleared here because showDetailByCode leaves the container as it is
        // until the roster arrives.
        container.removeAllViews(); showDetailByCode(h.getGroupCode());
    }

    private void showDetailByCode(String groupCode) {
        inDetail = true;
        tvGroupInfo.setText("正在加载组次 " + groupCode + "…");
        new Thread(() -> loadHeatDetail(groupCode)).start();
    }

    void loadHeatDetail(String groupCode) {
        try {
            HeatDetail d = Repo.INSTANCE.groupCard(groupCode);
            heatId = d.getHeat().getId();
            runOnUiThread(() -> { if (inDetail) { detail = d; renderDetail(d); } });
        } catch (Exception e) {
            String msg = e instanceof ApiClient.ApiException && e.getMessage() != null
                    ? e.getMessage() : "加载失败：" + e.getMessage();
            // A failed load, such as an unknown manual code, returns to the list, which also
            // resets inDetail.
            runOnUiThread(() -> showDetailError(msg));
        }
    }

    void showDetailError(String msg) {
        toast(msg); showList();
    }

    private void renderDetail(HeatDetail d) {
        container.removeAllViews();
        // The loaded code is written back into the manual field.
        code.setText(d.getHeat().getGroupCode());
        int expected = 0, present = 0;
        // Only lanes with an athlete count, and only status exactly 1 counts as present, e.g. 8
        // lanes with 6 filled and 4 at status 1 give 6 expected and 4 present.
        for (Lane l : d.getLanes()) {
            if (l.getAthleteId() != null) expected++;
            if (l.getAthleteId() != null && l.getCheckinStatus() == 1) present++;
        }
        tvTitle.setText(d.getHeat().getEventName() + " 第" + d.getHeat().getHeatNo() + "组");
        tvGroupInfo.setText("组次码 " + d.getHeat().getGroupCode() + " · 应到 " + expected
                + " 人 · 实到 " + present + " 人");
        // 尚有未签到的运动员时显示“一键全部签到”
        if (present < expected) {
            TextView all = new TextView(this);
            all.setText("一键全部签到（还差 " + (expected - present) + " 人）");
            all.setTextSize(14f); all.setGravity(Gravity.CENTER);
            all.setTextColor(ContextCompat.getColor(this, R.color.white)); all.setBackgroundColor(ContextCompat.getColor(this, R.color.primary));
            all.setPadding(dp(12), dp(13), dp(12), dp(13));
            // checkAll gets the HeatDetail from this render, so bulk check-in works from the lane
            // states on screen.
            all.setOnClickListener(v -> checkAll(d));
            container.addView(all);
            View gap = new View(this);
            gap.setLayoutParams(new LinearLayout.LayoutParams(1, dp(10)));
            container.addView(gap);
        }
        LayoutInflater inf = LayoutInflater.from(this);
        for (Lane l : d.getLanes()) {
            // Empty lanes get no row.
            if (l.getAthleteId() == null) continue;
            View v = inf.inflate(R.layout.item_checkin, container, false);
            ((TextView) v.findViewById(R.id.tvCheckinLane)).setText(String.valueOf(l.getLaneNo()));
            ((TextView) v.findViewById(R.id.tvCheckinName))
                    .setText(l.getAthleteName() + "  " + l.getBibNo());
            ((TextView) v.findViewById(R.id.tvCheckinSub)).setText(l.getCollegeName());
            MaterialButton b = v.findViewById(R.id.btnCheckin);
            boolean done = l.getCheckinStatus() == 1;
            b.setText(done ? "已签到" : "签到");
            b.setEnabled(!done);
            b.setOnClickListener(x -> doCheckin(l.getAthleteId()));
            container.addView(v);
        }
        // Zero children means the heat has no athletes, since 0 expected also suppresses the bulk
        // button.
        if (container.getChildCount() == 0) {
            TextView empty = new TextView(this);
            empty.setText("该组次没有运动员"); empty.setTextSize(12f);
            empty.setTextColor(ContextCompat.getColor(this, R.color.textLight)); empty.setPadding(0, dp(20), 0, dp(20));
            container.addView(empty);
        }
    }

    /** 一键全部签到：为该组尚未签到的运动员逐个签到，并提示成功与失败人数。 */
    void checkAll(HeatDetail d) {
        ArrayList<Lane> pending = new ArrayList<>();
        for (Lane l : d.getLanes())
            if (l.getAthleteId() != null && l.getCheckinStatus() != 1) pending.add(l);
        if (pending.isEmpty()) { toast("全部已签到"); return; }
        new Thread(() -> {
            int ok = 0, fail = 0;
            // Requests go one at a time; a failure is counted and its exception dropped, and the
            // loop goes on to the next athlete.
            for (Lane l : pending) {
                try { Repo.INSTANCE.checkin(heatId, l.getAthleteId()); ok++; }
                catch (Exception e) { fail++; }
            }
            // Copies the counters into locals the UI lambda can capture.
            int okCount = ok, failCount = fail;
            runOnUiThread(() -> reportBulkResult(okCount, failCount, d));
        }).start();
    }

    void reportBulkResult(int okCount, int failCount, HeatDetail d) {
        toast(failCount == 0 ? "已签到 " + okCount + " 人"
                : "签到 " + okCount + " 人，失败 " + failCount + " 人");
        // The roster reloads after every bulk run, whether or not any request failed.
        showDetailByCode(d.getHeat().getGroupCode());        // 刷新名册
    }

    void doCheckin(int athleteId) {
        new Thread(() -> {
            try {
                Repo.INSTANCE.checkin(heatId, athleteId);
                // The roster refreshes only when a detail has already rendered.
                runOnUiThread(() -> onCheckinSucceeded());
            } catch (Exception e) {
                String msg = e instanceof ApiClient.ApiException && e.getMessage() != null
                        ? e.getMessage() : "签到失败：" + e.getMessage();
                runOnUiThread(() -> toast(msg));
            }
        }).start();
    }

    void onCheckinSucceeded() {
        toast("已签到"); if (detail != null) showDetailByCode(detail.getHeat().getGroupCode());
    }

    /**
     * Converts dp to pixels by truncating, e.g. at density 2.75, dp(10) gives 27.
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density); }
    void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}
