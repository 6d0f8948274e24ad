/*
 * Screen for entering one event's results for every approved athlete and saving them through Repo.
 * onCreate reads the event fields from the intent, gets the metric from the unit, and picks the
 * hint and attempt button for that metric. load then fetches the athletes, the heat id and, for
 * distance events, the stored attempts off the main thread, and render builds one Row per athlete
 * on the UI thread. Distance rows hold one input per attempt and show a running best, while every
 * other metric uses a single input. saveAll sends each non-empty input and reports ok and fail
 * counts, and it refuses to run until load has set heatId.
 */
package com.school.sportsmeet;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class CollectActivity extends AppCompatActivity {

    @NonNull private String eventName = "";
    @NonNull private String category = "";
    @NonNull private String unit = "";
    /**
     * Replaced in onCreate by Repo.metricOf(unit); the code branches on "distance", "score" and
     * "match", and any other value takes the plain integer-count path.
     */
    @NonNull private String metric = "count";
    /**
     * heatId stays 0 until load succeeds, and saveAll treats 0 as "athletes not loaded yet".
     */
    private int eventId, heatId;
    /**
     * Number of attempt inputs per distance row; load raises it to the highest stored attempt
     * number and addAttempt raises it one at a time.
     */
    private int attemptCount = 6;
    @NonNull private List<Athlete> athletes = Collections.emptyList();

    @NonNull private LinearLayout listContainer;
    @NonNull private TextView tvHint;
    @NonNull private MaterialButton btnSave, btnAddAttempt;

    /**
     * One Row per rendered athlete, in list order; render rebuilds it, and addAttempt and saveAll
     * walk it.
     */
    private final List<Row> rows = new ArrayList<>();

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collect);
        // AppState is initialised before use because saveAll later reads its username for every
        // non-distance result.
        AppState.INSTANCE.init(this);

        listContainer = findViewById(R.id.listContainer);
        tvHint = findViewById(R.id.tvHint);
        btnSave = findViewById(R.id.btnSave);
        btnAddAttempt = findViewById(R.id.btnAddAttempt);

        ((TextView) findViewById(R.id.btnBack)).setOnClickListener(v -> finish());
        // Missing extras leave eventId at 0 and the strings empty, so the title and unit labels
        // still render.
        eventId = getIntent().getIntExtra("eventId", 0);
        eventName = getIntent().getStringExtra("eventName"); if (eventName==null) eventName="";
        category = getIntent().getStringExtra("category"); if (category==null) category="";
        unit = getIntent().getStringExtra("unit"); if (unit==null) unit="";
        metric = Repo.INSTANCE.metricOf(unit);

        ((TextView) findViewById(R.id.tvTitle)).setText(eventName + " 采集");
        ((TextView) findViewById(R.id.tvSub)).setText(category + " · 计量单位：" + unit);
        ((TextView) findViewById(R.id.tvUnit)).setText(unit);

        switch (metric) {
            case "distance" -> {
                attemptCount = 6;
                tvHint.setText("每人可录多次（默认 6 次，可点「+ 增加一次」，最多 12 次）；每次都会保存，自动取最好成绩为最终分。犯规填 ×");
                btnAddAttempt.setVisibility(View.VISIBLE);
            }
            case "score" -> {
                tvHint.setText("录入裁判评分（如 9.25），保留两位小数");
                btnAddAttempt.setVisibility(View.GONE);
            }
            case "match" -> {
                tvHint.setText("录入最终比分（如 3:1 / 85:72）");
                btnAddAttempt.setVisibility(View.GONE);
            }
            default -> {
                tvHint.setText("录入计数或成绩（整数）");
                btnAddAttempt.setVisibility(View.GONE);
            }
        }

        btnSave.setOnClickListener(v -> saveAll());
        btnAddAttempt.setOnClickListener(v -> addAttempt());

        // load is asynchronous, so the header and hint appear before any athlete rows.
        load();
    }

    /**
     * Builds a map of athlete id to attempt number to text, with fouls shown as "×" so they
     * redisplay as typed. ensureHeat receives the athlete list and returns the heat id used by
     * every save. heatId and athletes are assigned only on the UI thread, just before render.
     */
    private void load() {
        new Thread(() -> loadInBackground()).start();
    }

    void loadInBackground() {
        try {
            List<Athlete> list = Repo.INSTANCE.approvedAthletes(eventId);
            int hid = Repo.INSTANCE.ensureHeat(eventId, list);
            Map<Integer, Map<Integer, String>> existing = new HashMap<>();
            if ("distance".equals(metric)) {
                org.json.JSONArray atts = Repo.INSTANCE.fieldAttempts(eventId);
                for (int i = 0; i < atts.length(); i++) {
                    org.json.JSONObject a = atts.getJSONObject(i);
                    int aid = a.optInt("athlete_id");
                    int attNo = a.optInt("attempt_no");
                    boolean fl = a.optInt("foul") == 1;
                    Map<Integer, String> m = existing.get(aid);
                    if (m == null) { m = new HashMap<>(); existing.put(aid, m); }
                    m.put(attNo, fl ? "×" : a.optString("score", ""));
                    // Example: if an athlete has a stored attempt 8, attemptCount becomes 8
                    // and every row renders eight inputs, not six.
                    if (attNo > attemptCount) attemptCount = attNo;
                }
            }
            runOnUiThread(() -> onHeatLoaded(hid, list, existing));
        } catch (Exception e) {
            // An ApiException with a message is shown as is; any other failure gets the
            // load-failed prefix plus its own message.
            String msg = (e instanceof ApiClient.ApiException ae && ae.getMessage() != null) ? ae.getMessage() : "加载失败：" + e.getMessage();
            runOnUiThread(() -> Toast.makeText(this, msg, Toast.LENGTH_LONG).show());
        }
    }

    void onHeatLoaded(int hid, List<Athlete> list, Map<Integer, Map<Integer, String>> existing) {
        heatId = hid;
        athletes = list;
        render(list, existing);
    }

    /**
     * Clears the old views and rows first so a repeated render does not duplicate them. With an
     * empty list it shows a placeholder and returns, leaving rows empty, so saveAll then saves
     * nothing.
     */
    private void render(@NonNull List<Athlete> list, @NonNull Map<Integer, Map<Integer, String>> existing) {
        listContainer.removeAllViews();
        rows.clear();
        LayoutInflater inf = LayoutInflater.from(this);
        if (list.isEmpty()) {
            TextView tv = new TextView(this);
            tv.setText("该项目暂无已审核报名运动员");
            tv.setTextSize(12);
            tv.setTextColor(ContextCompat.getColor(this, R.color.textLight));
            tv.setPadding(0, dp(20), 0, dp(20));
            listContainer.addView(tv);
            return;
        }
        for (Athlete a : list) {
            View row = inf.inflate(R.layout.item_collect_row, listContainer, false);
            ((TextView) row.findViewById(R.id.tvAthleteName)).setText(a.getName());
            ((TextView) row.findViewById(R.id.tvBib)).setText(a.getBib());
            ((TextView) row.findViewById(R.id.tvCollege)).setText(a.getCollege() + " · " + a.getGender());
            TextView tvBest = row.findViewById(R.id.tvBest);
            LinearLayout inputRow = row.findViewById(R.id.inputRow);
            Row r = new Row(a, inputRow, new ArrayList<>(), tvBest);
            // Input i is prefilled with stored attempt i. Example: with attempts 1 and 3 stored,
            // inputs 1 and 3 are filled and input 2 stays blank.
            int maxIdx = "distance".equals(metric) ? attemptCount : 1;
            for (int i = 1; i <= maxIdx; i++) {
                Map<Integer, String> m = existing.get(a.getId());
                String prev = m == null ? null : m.get(i);
                addInputTo(r, i, prev);
            }
            // Shows the best of any prefilled values before the user types anything.
            updateBest(r);
            rows.add(r);
            listContainer.addView(row);
        }
    }

    /**
     * Appends one empty input, numbered with the new count, to every existing row; inputs already
     * filled keep their text.
     */
    void addAttempt() {
        if (!"distance".equals(metric)) return;
        if (attemptCount >= 12) { toast("最多 12 次"); return; }
        attemptCount++;
        for (Row r : rows) addInputTo(r, attemptCount, null);
        toast("已增加到 " + attemptCount + " 次");
    }

    private void addInputTo(Row r, int attNo, String prev) {
        EditText et = new EditText(this);
        int pad = dp(3);
        boolean isDist = "distance".equals(metric);
        // Match scores such as "3:1" need a text keyboard, while every other metric gets a decimal
        // number keyboard.
        et.setInputType("match".equals(metric)
                ? InputType.TYPE_CLASS_TEXT
                : (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL));
        et.setTextSize(13);
        et.setGravity(android.view.Gravity.CENTER);
        et.setBackgroundResource(R.drawable.bg_pill);
        et.setHint(isDist ? "第" + attNo + " 次" : "成绩");
        et.setPadding(pad, dp(6), pad, dp(6));
        et.setTypeface(Typeface.MONOSPACE);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        lp.setMargins(0, 0, dp(3), 0);
        et.setLayoutParams(lp);
        if (prev != null && !prev.isEmpty()) et.setText(prev);
        if (isDist) {
            // The smaller text applies only to inputs created while the count is above 6, so
            // inputs made earlier keep size 13.
            if (attemptCount > 6) et.setTextSize(11);
            // Only distance inputs refresh the best label on every edit, because only they have
            // several values to compare.
            et.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int i, int c, int a) {}
                public void onTextChanged(CharSequence s, int i, int b, int c) { updateBest(r); }
                public void afterTextChanged(Editable s) {}
            });
        }
        r.getInputs().add(et);
        r.getInputRow().addView(et);
    }

    /**
     * Strips the foul marks, parses what is left and keeps the maximum, skipping blank or
     * unparseable text. Example: "7.5", "×" and "8" give a best of 8.0, shown as "最好 8". If
     * nothing parses, the label is cleared.
     */
    private void updateBest(@NonNull Row r) {
        if (r.getBest() == null) return;
        Double best = null;
        for (EditText ei : r.getInputs()) {
            String s = ei.getText().toString().trim().replace("×","").replace("x","").replace("X","");
            if (s.isEmpty()) continue;
            Double v;
            try {
                v = Double.parseDouble(s);
            } catch (NumberFormatException e) { v = null; }
            if (v != null && (best == null || v > best)) best = v;
        }
        r.getBest().setText(best != null ? "最好 " + fmt(best) : "");
    }

    /**
     * The button stays disabled until the background save reports back, which blocks a second
     * overlapping save.
     */
    void saveAll() {
        if (heatId == 0) { toast("请先加载运动员"); return; }
        btnSave.setEnabled(false);
        new Thread(() -> saveAllInBackground()).start();
    }

    void saveAllInBackground() {
        CollectResult res = new CollectResult();
        try {
            for (Row r : rows) {
                if ("distance".equals(metric)) {
                    for (int i = 0; i < r.getInputs().size(); i++) {
                        // The attempt number is the input's position plus one, matching the
                        // order in which render and addAttempt appended the inputs.
                        int attNo = i + 1;
                        String txt = r.getInputs().get(i).getText().toString().trim();
                        if (txt.isEmpty()) continue;
                        // 含 "×" 或 x/X 视为犯规
                        boolean foul = txt.contains("×") || txt.toLowerCase(Locale.ROOT).contains("x");
                        // A foul with no number still reaches saveFieldAttempt, with empty
                        // number text and foul set to true.
                        String num = txt.replace("×","").replace("x","").replace("X","").trim();
                        if (num.isEmpty() && !foul) continue;
                        try {
                            Repo.INSTANCE.saveFieldAttempt(eventId, r.getAthlete().getId(), attNo, num, foul, heatId);
                            res.ok++;
                        } catch (Exception e) { res.fail++; }
                    }
                } else {
                    // Non-distance rows always have exactly one input, created by render with
                    // a maximum index of 1.
                    EditText ei = r.getInputs().get(0);
                    String ms = ei.getText().toString().trim();
                    if (ms.isEmpty()) continue;
                    try {
                        Repo.INSTANCE.saveResult(heatId, eventId, r.getAthlete().getId(), r.getAthlete().getId(), ms, AppState.INSTANCE.getUsername());
                        res.ok++;
                    } catch (Exception e) { res.fail++; }
                }
            }
        } finally {
            // Running this in finally re-enables the button and reports the counts even if an
            // unexpected runtime error ends the loop early.
            runOnUiThread(() -> {
                btnSave.setEnabled(true);
                // Example: 5 successful saves and 1 failure show "保存 5 条，失败 1 条"; with no
                // failures, only the saved count is shown.
                toast(res.fail == 0 ? "已保存 " + res.ok + " 条（多次成绩已记录，最终成绩取最好）" : "保存 " + res.ok + " 条，失败 " + res.fail + " 条");
            });
        }
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
    /**
     * Converts dp to pixels by the screen density and truncates the result; at a density of 2.75,
     * dp(3) gives 8.
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density); }
    /**
     * Whole numbers print without decimals, so 8.0 becomes "8", and other values print with two
     * decimals, so 7.456 becomes "7.46".
     */
    private String fmt(double v) { return v == (long) v ? String.valueOf((long) v) : String.format("%.2f", v); }

    /**
     * Written only by the saving thread and read on the UI thread after the loop finishes.
     */
    private static final class CollectResult { int ok, fail; }

    /**
     * Links an athlete to its input container, its inputs in attempt order and its best label.
     * saveAll relies on the inputs being in attempt order when it numbers attempts.
     */
    public static final class Row {
        @NonNull private final Athlete athlete;
        @NonNull private final LinearLayout inputRow;
        @NonNull private final List<EditText> inputs;
        @NonNull private final TextView best;
        public Row(@NonNull Athlete athlete, @NonNull LinearLayout inputRow, @NonNull List<EditText> inputs, @NonNull TextView best) {
            this.athlete = athlete; this.inputRow = inputRow; this.inputs = inputs; this.best = best;
        }
        @NonNull public Athlete getAthlete() { return athlete; }
        @NonNull public LinearLayout getInputRow() { return inputRow; }
        @NonNull public List<EditText> getInputs() { return inputs; }
        @NonNull public TextView getBest() { return best; }
    }
}
