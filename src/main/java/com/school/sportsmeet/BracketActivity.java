/*
 * Shows the pending knockout matches from BracketRepo and lets the user record a winner, with an
 * optional score. load fetches the list on a worker thread and hands it to render on the UI
 * thread, which rebuilds the container with one row per match. Each row's win buttons open
 * confirmWin, whose dialog calls save, and a successful save calls load again so the list
 * refreshes. The loading flag is read and written only on the UI thread and stops overlapping
 * fetches. Failures from either thread are shown as toasts.
 */
package com.school.sportsmeet;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;

import java.util.List;

import kotlin.text.StringsKt;

public final class BracketActivity extends AppCompatActivity {

    private LinearLayout container;
    private TextView tvInfo;
    private boolean loading;

    /**
     * Converts dp to pixels by multiplying by screen density and truncating; for example, 24 at
     * density 2.75 gives 66.
     */
    private int dp(int v) {
        return (int) (v * getResources().getDisplayMetrics().density);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bracket);
        // AppState is initialised with this activity before the first load starts.
        AppState.INSTANCE.init(this);

        container = findViewById(R.id.listContainer);
        tvInfo = findViewById(R.id.tvInfo);

        ((TextView) findViewById(R.id.btnBack)).setOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.btnRefresh)).setOnClickListener(v -> load());

        // This is the initial fetch; the refresh button goes through the same path.
        load();
    }

    void toast(final String s) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }

    /** 后台加载待赛场次，回主线程渲染 */
    void load() {
        // A call made while a fetch is running returns at once, so quick refresh taps never start
        // parallel threads or render twice. Both branches below clear the flag, and without that
        // refresh would stay disabled for good.
        if (loading) return;
        loading = true;
        tvInfo.setText("正在加载…");
        new Thread(() -> runPendingLoad()).start();
    }

    void runPendingLoad() {
        try {
            // The repository call runs off the main thread; views are touched only inside
            // runOnUiThread.
            final List<BracketRepo.Match> list = BracketRepo.INSTANCE.pending();
            runOnUiThread(() -> {
                loading = false;
                render(list);
            });
        } catch (Exception e) {
            // An ApiException's own message is shown as it is. Any other exception, or an
            // ApiException with a null message, gets the load-failure prefix plus its message,
            // which can read "null".
            final ApiClient.ApiException ae =
                    e instanceof ApiClient.ApiException ? (ApiClient.ApiException) e : null;
            final String msg = ae != null && ae.getMessage() != null ? ae.getMessage()
                    : "加载失败：" + e.getMessage();
            runOnUiThread(() -> showLoadError(msg));
        }
    }

    void showLoadError(final String msg) {
        loading = false;
        tvInfo.setText("加载失败");
        toast(msg);
    }

    private void render(List<BracketRepo.Match> list) {
        // The container is rebuilt from scratch, so rows from an earlier load never remain.
        container.removeAllViews();
        tvInfo.setText(list.isEmpty() ? "暂无待赛" : "共 " + list.size() + " 场待赛");

        // An empty list shows an explanatory note instead of rows, and it returns before the
        // trailing tip is added.
        if (list.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText("当前没有需要记分的淘汰赛。\n（可能还没生成对阵，或比赛已全部录完）");
            empty.setTextSize(13);
            empty.setTextColor(ContextCompat.getColor(this, R.color.textSecondary));
            empty.setPadding(dp(6), dp(24), dp(6), dp(24));
            container.addView(empty);
            return;
        }

        LayoutInflater inf = LayoutInflater.from(this);
        for (final BracketRepo.Match m : list) {
            // The row is inflated with container as parent but not attached, so its layout params
            // apply. Each win button passes that side's athlete id as the winner and its name only
            // for the dialog title.
            View row = inf.inflate(R.layout.item_match, container, false);
            ((TextView) row.findViewById(R.id.tvMatchTitle))
                    .setText(m.getEventName() + " " + m.getGender() + " · " + m.getRoundName());
            ((TextView) row.findViewById(R.id.tvMatchSub)).setText("第 " + m.getSeq() + " 场");
            ((TextView) row.findViewById(R.id.tvA)).setText("甲：" + m.getAName());
            ((TextView) row.findViewById(R.id.tvB)).setText("乙：" + m.getBName());
            ((MaterialButton) row.findViewById(R.id.btnWinA)).setOnClickListener(
                    v -> confirmWin(m, m.getAthleteA(), m.getAName()));
            ((MaterialButton) row.findViewById(R.id.btnWinB)).setOnClickListener(
                    v -> confirmWin(m, m.getAthleteB(), m.getBName()));
            container.addView(row);
        }

        // A closing hint is appended after all match rows.
        TextView tip = new TextView(this);
        tip.setText("点「胜」直接判定胜负；如需记录比分，点胜者后在弹窗里填。");
        tip.setTextSize(11);
        tip.setTextColor(ContextCompat.getColor(this, R.color.textLight));
        tip.setPadding(dp(4), dp(14), dp(4), 0);
        container.addView(tip);
    }

    /** 点某一方获胜：弹窗可填比分，确认后保存 */
    void confirmWin(final BracketRepo.Match m, final int winnerAthleteId, String winnerName) {
        // 比分输入可选，可留空
        LinearLayout wrap = new LinearLayout(this);
        // The dialog body is built in code: a caption, then two number-only fields separated by a
        // colon, each hinted with one side's name.
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setPadding(dp(20), dp(10), dp(20), 0);
        TextView tip = new TextView(this);
        tip.setText("比分（可留空）");
        tip.setTextSize(12);
        tip.setTextColor(ContextCompat.getColor(this, R.color.textSecondary));
        wrap.addView(tip);

        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(0, dp(8), 0, 0);
        final EditText etA = new EditText(this);
        etA.setHint(m.getAName());
        etA.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        // Width 0 with weight 1 makes the two fields share the row width equally.
        etA.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        row.addView(etA);
        TextView sep = new TextView(this);
        sep.setText(" : ");
        sep.setTextSize(16);
        row.addView(sep);
        final EditText etB = new EditText(this);
        etB.setHint(m.getBName());
        etB.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        etB.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        row.addView(etB);
        wrap.addView(row);

        // Cancel does nothing. OK passes both scores after trimming, so blank or whitespace-only
        // input reaches save as empty strings.
        new AlertDialog.Builder(this)
                .setTitle("确认 " + winnerName + " 胜？")
                .setView(wrap)
                .setPositiveButton("确定", (d, w) -> save(m, winnerAthleteId,
                        StringsKt.trim(etA.getText().toString()).toString(),
                        StringsKt.trim(etB.getText().toString()).toString()))
                .setNegativeButton("取消", null)
                .show();
    }

    /** 后台保存，成功 toast 并重载，失败 toast 原因 */
    private void save(final BracketRepo.Match m, final int winnerAthleteId,
                      final String scoreA, final String scoreB) {
        // Saving runs on a worker thread. On success it toasts and calls load, which returns at
        // once if a fetch is already in progress. A failure only toasts and leaves the list
        // unchanged.
        new Thread(() -> {
            try {
                BracketRepo.INSTANCE.save(m.getId(), scoreA, scoreB, winnerAthleteId);
                runOnUiThread(() -> onSaveSucceeded());
            } catch (Exception e) {
                // The message is chosen the same way as in load, but with the save-failure prefix.
                final ApiClient.ApiException ae =
                        e instanceof ApiClient.ApiException ? (ApiClient.ApiException) e : null;
                final String msg = ae != null && ae.getMessage() != null ? ae.getMessage()
                        : "保存失败：" + e.getMessage();
                runOnUiThread(() -> toast(msg));
            }
        }).start();
    }

    void onSaveSucceeded() {
        toast("已记录，胜者晋级");
        load();
    }
}
