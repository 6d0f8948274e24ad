/*
 * Lists the meet's announcements. onCreate loads the dashboard on a worker thread, whose
 * announcements are handed back to the UI thread through ActivityActionRunnable, and
 * renderAnnouncements fills the list with one item_announcement row each, or the home screen's
 * empty text.
 */
package com.school.sportsmeet;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.List;

/** 赛事公告 */
public final class AnnouncementActivity extends AppCompatActivity {

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_announcement);
        AppState.INSTANCE.init(this);
        LinearLayout container = findViewById(R.id.listContainer);
        TextView tvCount = findViewById(R.id.tvCount);
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        new Thread(() -> {
            try {
                List<Announcement> list = Repo.INSTANCE.dashboard().getAnnouncements();
                runOnUiThread(new ActivityActionRunnable(container, tvCount, list, this, 0));
            } catch (Exception e) {
                // An ApiException's own message is shown as is; any other failure gets the
                // load-failed prefix.
                String apiMsg = e instanceof ApiClient.ApiException ? e.getMessage() : null;
                final String msg = apiMsg != null ? apiMsg : "加载失败：" + e.getMessage();
                runOnUiThread(() -> Toast.makeText(this, msg, Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    static void renderAnnouncements(LinearLayout container, TextView tvCount, List<Announcement> list,
            AnnouncementActivity self) {
        container.removeAllViews();
        tvCount.setText("共 " + list.size() + " 条");
        if (list.isEmpty()) {
            TextView tv = new TextView(self); tv.setText("暂无公告"); tv.setTextSize(12);
            tv.setTextColor(ContextCompat.getColor(self, R.color.textLight));
            container.addView(tv);
            return;
        }
        LayoutInflater inf = LayoutInflater.from(self);
        for (Announcement a : list) {
            View row = inf.inflate(R.layout.item_announcement, container, false);
            ((TextView) row.findViewById(R.id.tvAnnType)).setText(a.getType().isEmpty() ? "通知" : a.getType());
            ((TextView) row.findViewById(R.id.tvAnnTitle)).setText(a.getTitle());
            ((TextView) row.findViewById(R.id.tvAnnContent)).setText(a.getContent());
            ((TextView) row.findViewById(R.id.tvAnnTime)).setText(a.getTime());
            container.addView(row);
        }
    }
}
