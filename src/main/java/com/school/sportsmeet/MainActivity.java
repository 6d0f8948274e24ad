/*
 * Home screen of the sports-meet app. onCreate binds the views, fills the header from the shared
 * AppState singleton, wires the navigation buttons and then calls load. load fetches the dashboard
 * and the user's own heats on a worker thread, then hands both back to the UI thread. There render
 * fills the meet card, the stats and the progress bar, then fans out to the category, schedule and
 * announcement sections, while renderMyTasks builds the task list. Every section clears its
 * container first, so a repeated render replaces rows instead of appending them.
 */
package com.school.sportsmeet;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.text.StringsKt;

/**
 * Holds no data of its own beyond the last dashboard and per-category counts; everything shown
 * comes from Repo and AppState.
 */
public final class MainActivity extends AppCompatActivity {
    private TextView tvScheduleCount, tvMyTaskCount;
    private LinearLayout categoryRow, scheduleContainer, announcementContainer, myTaskContainer;
    /**
     * Set on each successful render to the dashboard that was drawn.
     */
    private Dashboard dashboard;
    /**
     * LinkedHashMap keeps categories in the server's order; it is cleared and refilled by
     * renderCategories on every render.
     */
    private final Map<String, Integer> catCounts = new LinkedHashMap<>();

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Must run before the AppState getters below, which read the values this init loads for
        // the header.
        AppState.INSTANCE.init(this);
        categoryRow = findViewById(R.id.categoryRow);
        scheduleContainer = findViewById(R.id.scheduleContainer);
        announcementContainer = findViewById(R.id.announcementContainer);
        tvScheduleCount = findViewById(R.id.tvScheduleCount);
        myTaskContainer = findViewById(R.id.myTaskContainer);
        tvMyTaskCount = findViewById(R.id.tvMyTaskCount);
        ((TextView) findViewById(R.id.btnLogout)).setOnClickListener(v -> confirmLogout());
        ((TextView) findViewById(R.id.tvGreeting)).setText(greeting());
        // The display name wins; the login username is the fallback when the display name is
        // empty.
        AppState s = AppState.INSTANCE;
        ((TextView) findViewById(R.id.tvUserName)).setText(s.getUserName().isEmpty() ? s.getUsername() : s.getUserName());
        ((TextView) findViewById(R.id.tvDevice)).setText("设备 " + StringsKt.takeLast(s.getDeviceNo(), 6) + " · " + s.getRole() + "机");
        // 长按设备信息也可退出登录（次入口）
        ((TextView) findViewById(R.id.tvDevice)).setOnLongClickListener(v -> { confirmLogout(); return true; });

        ((MaterialButton) findViewById(R.id.btnEvents)).setOnClickListener(v -> startActivity(new Intent(this, EventsActivity.class)));
        ((MaterialButton) findViewById(R.id.btnCheckin)).setOnClickListener(v -> startActivity(new Intent(this, CheckinActivity.class)));
        ((MaterialButton) findViewById(R.id.btnBracket)).setOnClickListener(v -> startActivity(new Intent(this, BracketActivity.class)));
        ((MaterialButton) findViewById(R.id.btnResults)).setOnClickListener(v -> startActivity(new Intent(this, ResultsActivity.class)));
        ((MaterialButton) findViewById(R.id.btnAnnounce)).setOnClickListener(v -> startActivity(new Intent(this, AnnouncementActivity.class)));
        // Called last, because render and renderMyTasks write into the containers bound above.
        load();
    }

    /**
     * onResume also runs right after onCreate, so on first launch the device line is set twice
     * with the same text.
     */
    @Override public void onResume() {
        super.onResume();
        // 返回时刷新页头设备编号
        AppState s = AppState.INSTANCE;
        ((TextView) findViewById(R.id.tvDevice)).setText("设备 " + StringsKt.takeLast(s.getDeviceNo(), 6) + " · " + s.getRole() + "机");
    }

    /**
     * The greeting comes from the device's local hour. At hour 13, for example, the first two
     * tests fail and h < 14 picks the midday greeting. Hours 18 through 23 fall through to the
     * evening one.
     */
    private String greeting() {
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        return h < 6 ? "凌晨好" : h < 12 ? "上午好" : h < 14 ? "中午好" : h < 18 ? "下午好" : "晚上好";
    }

    /**
     * On confirm, the listener logs out, opens the login screen and finishes this activity, so
     * Back cannot return to a logged-out home screen. The cancel button has a null listener and
     * only dismisses the dialog.
     */
    void confirmLogout() {
        DialogInterface.OnClickListener listener = (d, w) -> {
            AppState.INSTANCE.logout();
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        };
        new AlertDialog.Builder(this)
                .setTitle("退出登录")
                .setMessage("确定退出当前账号？退出后需要重新填写学校项目地址。")
                .setPositiveButton("退出", listener)
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Network calls run on a plain background thread because they block. All view updates are
     * posted back with runOnUiThread.
     */
    private void load() {
        new Thread(() -> {
            try {
                // A dashboard failure aborts the whole load and only shows a toast, leaving the
                // previous screen contents in place.
                Dashboard d = Repo.INSTANCE.dashboard();
                List<MyHeat> mine;
                // A myHeats failure is softer: it degrades to an empty task list, so the dashboard
                // still renders.
                try { mine = Repo.INSTANCE.myHeats(); } catch (Exception e) { mine = Collections.emptyList(); }
                final List<MyHeat> fm = mine;
                runOnUiThread(() -> { render(d); renderMyTasks(fm); });
            } catch (Exception e) {
                // An ApiException's own message is shown as is. Any other exception, or an
                // ApiException with a null message, gets the load-failed prefix plus the raw
                // exception message.
                String apiMsg = e instanceof ApiClient.ApiException ? ((ApiClient.ApiException) e).getMessage() : null;
                final String msg = apiMsg != null ? apiMsg : "加载失败：" + e.getMessage();
                runOnUiThread(() -> Toast.makeText(this, msg, Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    private void render(Dashboard d) {
        this.dashboard = d;
        Meet m = d.getMeet();
        if (m != null) {
            ((TextView) findViewById(R.id.tvMeetName)).setText(m.getName());
            ((TextView) findViewById(R.id.tvMeetYear)).setText(m.getYear() + " 届");
            ((TextView) findViewById(R.id.tvMeetDate)).setText(m.getStartDate() + " ~ " + m.getEndDate());
            TextView st = findViewById(R.id.tvMeetStatus);
            // Status codes index this list. Codes 0 to 3 map to the four labels, and anything
            // outside that range, such as -1 or 4, shows the generic fallback label.
            List<String> names = Arrays.asList("筹备中", "进行中", "已结束", "已归档");
            int i = m.getStatus();
            st.setText(i >= 0 && i < names.size() ? names.get(i) : "运动会");
        } else {
            ((TextView) findViewById(R.id.tvMeetName)).setText("暂未配置运动会");
        }
        ((TextView) findViewById(R.id.stEvents)).setText(String.valueOf(d.getStats().getEvents()));
        ((TextView) findViewById(R.id.stAthletes)).setText(String.valueOf(d.getStats().getAthletes()));
        ((TextView) findViewById(R.id.stHeats)).setText(String.valueOf(d.getStats().getHeats()));
        ((TextView) findViewById(R.id.stResults)).setText(String.valueOf(d.getStats().getResults()));
        // A denominator of at least 1 avoids dividing by zero when there are no heats. With 0
        // heats and 5 results the raw value is 500 before the call below.
        int total = d.getStats().getHeats() > 0 ? d.getStats().getHeats() : 1;
        // Example: 30 results over 40 heats gives 30/40*100 = 75. The float division keeps the
        // fraction, and the int cast truncates, so 2/3 gives 66.
        int pct = Math.min((int) ((float) d.getStats().getResults() / total * 100), 100);
        ((ProgressBar) findViewById(R.id.pbProgress)).setProgress(pct);
        ((TextView) findViewById(R.id.tvProgress)).setText(
                "已录成绩 " + d.getStats().getResults() + " 条 / 共 " + d.getStats().getHeats() + " 个组次（约 " + pct + "%）");

        // These three sections depend only on the dashboard; the task list is drawn separately
        // from its own data.
        renderCategories(d);
        renderSchedule(d);
        renderAnnouncements(d);
    }

    private void renderCategories(Dashboard d) {
        // Both the view row and the count map are reset, so they always mirror the latest
        // dashboard.
        categoryRow.removeAllViews(); catCounts.clear();
        for (CategoryCount c : d.getCategories()) {
            catCounts.put(c.getCategory(), c.getCnt());
            TextView tv = new TextView(this);
            tv.setText(c.getCategory() + " " + c.getCnt());
            tv.setTextSize(12);
            tv.setTextColor(ContextCompat.getColor(this, R.color.primary));
            tv.setBackgroundResource(R.drawable.bg_pill);
            tv.setPadding(dp(12), dp(8), dp(12), dp(8));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.rightMargin = dp(6); tv.setLayoutParams(lp);
            // Each pill's listener captures its own CategoryCount, so a tap opens the event list
            // filtered by that pill's category.
            tv.setOnClickListener(v -> openCategory(c));
            categoryRow.addView(tv);
        }
        // When there are no categories, a single placeholder label is added so the row is not
        // blank.
        if (d.getCategories().isEmpty()) {
            TextView tv = new TextView(this); tv.setText("暂无项目"); tv.setTextSize(12); tv.setTextColor(ContextCompat.getColor(this, R.color.textLight));
            categoryRow.addView(tv);
        }
    }

    void openCategory(CategoryCount c) {
        Intent i = new Intent(this, EventsActivity.class); i.putExtra("category", c.getCategory()); startActivity(i);
    }

    private void renderSchedule(Dashboard d) {
        scheduleContainer.removeAllViews();
        // The count is set before the empty check, so an empty schedule still shows a count of
        // zero.
        tvScheduleCount.setText("共 " + d.getSchedule().size() + " 场");
        LayoutInflater inf = LayoutInflater.from(this);
        if (d.getSchedule().isEmpty()) {
            scheduleContainer.addView(emptyText("暂无待进行赛程")); return;
        }
        for (ScheduleItem s : d.getSchedule()) {
            // Inflating with attachToRoot false gives the row the parent's layout params; it is
            // attached explicitly by addView at the end of the loop.
            View row = inf.inflate(R.layout.item_schedule, scheduleContainer, false);
            ((TextView) row.findViewById(R.id.tvSchedDate)).setText(StringsKt.takeLast(s.getDate(), 5));
            ((TextView) row.findViewById(R.id.tvSchedTime)).setText(s.getTime().isEmpty() ? "--:--" : s.getTime());
            ((TextView) row.findViewById(R.id.tvSchedEvent)).setText(s.getEventName() + " " + s.getGender());
            ((TextView) row.findViewById(R.id.tvSchedSub)).setText("第 " + s.getHeatNo() + " 组 · " + s.getRound() + " · " + s.getCategory());
            ((TextView) row.findViewById(R.id.tvSchedTag)).setText(s.getStatus() == 0 ? "待检录" : "进行中");
            TextView btn = row.findViewById(R.id.btnTaskCheckin);
            // The null check lets the shared row layout work whether or not it contains the
            // check-in button.
            if (btn != null) {
                btn.setVisibility(View.VISIBLE);
                btn.setOnClickListener(v -> openScheduleCheckin(s));
            }
            // 点击行进入该组次的计时/评分
            row.setOnClickListener(v -> openScheduleTiming(s));
            scheduleContainer.addView(row);
        }
    }

    void openScheduleCheckin(ScheduleItem s) {
        Intent i = new Intent(this, CheckinActivity.class);
        i.putExtra("groupCode", s.getGroupCode());
        startActivity(i);
    }

    void openScheduleTiming(ScheduleItem s) {
        // Schedule rows always open timing, passing both the heat id and the group code;
        // only the task list below branches on the metric.
        Intent i = new Intent(this, TimingActivity.class);
        i.putExtra("heatId", s.getId()); i.putExtra("groupCode", s.getGroupCode());
        startActivity(i);
    }

    /** "我的裁判任务"列表。
     * 点击行：计时类项目进 TimingActivity, 其余项目进 CollectActivity 录入成绩。
     * 右侧按钮：进组检录(CheckinActivity)。 */
    private void renderMyTasks(List<MyHeat> mine) {
        // The task list reuses the schedule row layout, but its date and time slots are filled
        // with the round and heat number instead.
        myTaskContainer.removeAllViews();
        tvMyTaskCount.setText("共 " + mine.size() + " 场");
        if (mine.isEmpty()) {
            // The empty-state text points to where tasks are assigned, so an empty list is
            // explained rather than blank.
            myTaskContainer.addView(emptyText("暂无分配给你的任务（后台「分组编排 → 裁判分配」里设置）")); return;
        }
        LayoutInflater inf = LayoutInflater.from(this);
        for (MyHeat m : mine) {
            View row = inf.inflate(R.layout.item_schedule, myTaskContainer, false);
            ((TextView) row.findViewById(R.id.tvSchedDate)).setText(m.getRound());
            ((TextView) row.findViewById(R.id.tvSchedTime)).setText(m.getHeatNo() + "组");
            ((TextView) row.findViewById(R.id.tvSchedEvent)).setText(m.getEventName() + " " + m.getGender());
            ((TextView) row.findViewById(R.id.tvSchedSub)).setText("组次码 " + m.getGroupCode()
                    + " · 我的岗位：" + m.getJudgeRole() + (m.getTime().isEmpty() ? "" : " · " + m.getTime()));
            ((TextView) row.findViewById(R.id.tvSchedTag)).setText(statusText(m.getStatus()));
            // 右按钮 = 进组检录
            TextView btn = row.findViewById(R.id.btnTaskCheckin);
            if (btn != null) {
                btn.setVisibility(View.VISIBLE);
                btn.setOnClickListener(v -> openMyTaskCheckin(m));
            }
            // 点击行 = 按口径计时/录成绩
            row.setOnClickListener(v -> openMyTask(m));
            myTaskContainer.addView(row);
        }
    }

    void openMyTaskCheckin(MyHeat m) {
        Intent i = new Intent(this, CheckinActivity.class);
        i.putExtra("groupCode", m.getGroupCode());
        startActivity(i);
    }

    void openMyTask(MyHeat m) {
        // The metric is looked up at tap time from the unit. Only the exact string "time"
        // opens timing. Any other value, including null, which "time".equals tolerates,
        // goes to result entry.
        String metric = Repo.INSTANCE.metricOf(m.getUnit());
        if ("time".equals(metric)) {
            Intent i = new Intent(this, TimingActivity.class);
            i.putExtra("heatId", m.getHeatId()); i.putExtra("groupCode", m.getGroupCode());
            startActivity(i);
        } else {
            // 非计时项目进入成绩录入
            Intent i = new Intent(this, CollectActivity.class);
            // Result entry is keyed by event, not by heat: it gets the event id, name,
            // category and unit, but no heat id or group code.
            i.putExtra("eventId", m.getEventId()); i.putExtra("eventName", m.getEventName());
            i.putExtra("category", m.getCategory()); i.putExtra("unit", m.getUnit());
            startActivity(i);
        }
    }

    /**
     * Codes 0, 1 and 2 have their own labels. Every other value, including negatives, is shown as
     * finished.
     */
    private String statusText(int s) { return s == 0 ? "待检录" : s == 1 ? "检录中" : s == 2 ? "比赛中" : "已结束"; }

    /**
     * This shared placeholder is used by the schedule, task and announcement sections when they
     * have no rows.
     */
    private TextView emptyText(String t) {
        TextView tv = new TextView(this); tv.setText(t); tv.setTextSize(12);
        tv.setTextColor(ContextCompat.getColor(this, R.color.textLight)); tv.setPadding(0, dp(10), 0, dp(10));
        return tv;
    }

    private void renderAnnouncements(Dashboard d) {
        announcementContainer.removeAllViews();
        LayoutInflater inf = LayoutInflater.from(this);
        // An empty list gets a placeholder and returns early, so no row layouts are inflated.
        if (d.getAnnouncements().isEmpty()) { announcementContainer.addView(emptyText("暂无公告")); return; }
        for (Announcement a : d.getAnnouncements()) {
            View row = inf.inflate(R.layout.item_announcement, announcementContainer, false);
            ((TextView) row.findViewById(R.id.tvAnnType)).setText(a.getType().isEmpty() ? "通知" : a.getType());
            ((TextView) row.findViewById(R.id.tvAnnTitle)).setText(a.getTitle());
            ((TextView) row.findViewById(R.id.tvAnnContent)).setText(a.getContent());
            ((TextView) row.findViewById(R.id.tvAnnTime)).setText(a.getTime());
            announcementContainer.addView(row);
        }
    }

    /**
     * The product is truncated, not rounded. At density 2.75, for example, dp(12) gives 33 and
     * dp(6) gives 16 (16.5 truncated).
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density); }
}
