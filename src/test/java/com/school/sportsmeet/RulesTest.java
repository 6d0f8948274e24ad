/*
 * Checks the rules and failure paths under the jobs: the sign-in form's refusals and address
 * handling, and metricOf. It also covers distance attempts with fouls and the attempt limit, the
 * fallback when a judge has no assignments, and check-in by typed code. The timing tests cover the
 * start and finish phone states, lane assignment, a resync during recording, permission requests,
 * a recorder that fails to prepare and the MP4 rotation patch. The last test covers the home
 * screen's error toasts. Private TimingActivity members are reached by reflection, and
 * MediaRecorder is replaced by a Robolectric shadow where a recorder has to fail.
 */
package com.school.sportsmeet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.MediaRecorder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** The rules, branches and error paths that the jobs rest on. */
public class RulesTest extends ServerTest {

    /**
     * Sets text on any TextView, which EditText extends, so both fields and labels can be filled.
     */
    static void type(View v, String s) { ((TextView) v).setText(s); }

    // ---------------- sign-in form ----------------

    @Test public void blankFormIsRefusedOnACleanStore() {
        // Built directly rather than through signIn, so nothing is stored and the form stays open.
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertFalse(a.isFinishing());
        a.findViewById(R.id.btnLogin).performClick();
        assertEquals("请填写学校项目地址、账号和密码", ShadowToast.getTextOfLatestToast());
        // Nothing is stored when any of the three fields is blank.
        assertEquals("", AppState.INSTANCE.getBaseUrl());
    }

    @Test public void bareHostGetsHttps() {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(a.findViewById(R.id.etServer), " 127.0.0.1:1 ");                 // nothing listens there
        type(a.findViewById(R.id.etUser), "judge1");
        type(a.findViewById(R.id.etPass), "123456");
        a.findViewById(R.id.btnLogin).performClick();
        assertEquals("https://127.0.0.1:1", text(a, R.id.etServer));
        // The button comes back enabled once the failed attempt ends, which marks when the toast
        // can be read.
        waitFor(() -> a.findViewById(R.id.btnLogin).isEnabled());
        // A refused connection is not an ApiException, so the toast carries the failure prefix and
        // the exception's text.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("登录失败："));
        assertFalse(AppState.INSTANCE.isLoggedIn());
    }

    @Test public void wrongPasswordShowsTheServersMessage() {
        LoginActivity a = signIn("judge1", "654321");
        assertFalse(a.isFinishing());
        // The message from the server's error reply is shown as is; ApiClient sends JSON bodies
        // buffered so that this reply can be read.
        assertEquals("账号或密码错误", ShadowToast.getTextOfLatestToast());
    }

    @Test public void signedInUserSkipsTheForm() {
        signIn();
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With a saved token and address the form finishes at once and starts home.
        assertTrue(again.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    // ---------------- metric of a unit ----------------

    @Test public void metricIsReadFromTheUnitsWording() {
        Repo r = Repo.INSTANCE;
        // Each unit word maps to one metric; 比分 gives match although it also contains 分.
        assertEquals(Arrays.asList("time", "distance", "score", "match", "count"),
                Arrays.asList(r.metricOf("秒"), r.metricOf("米"), r.metricOf("分"), r.metricOf("比分"), r.metricOf("个")));
    }

    // ---------------- distance attempts ----------------

    static List<EditText> inputs(CollectActivity c, int row) {
        // All EditTexts under one athlete's row, in order, one per attempt.
        return views(((ViewGroup) c.findViewById(R.id.listContainer)).getChildAt(row), EditText.class);
    }

    static CollectActivity openLongJump(ServerTest t) {
        CollectActivity c = t.open(CollectActivity.class, new Intent().putExtra("eventId", 2)
                .putExtra("eventName", "跳远").putExtra("category", "田赛").putExtra("unit", "米"));
        // Three rows mean the roster has loaded.
        waitFor(() -> ((ViewGroup) c.findViewById(R.id.listContainer)).getChildCount() == 3);
        return c;
    }

    @Test public void distanceKeepsTheBestAndMarksFouls() throws Exception {
        signIn();
        CollectActivity c = openLongJump(this);
        List<EditText> in = inputs(c, 0);                            // 孙丽, six attempts
        assertEquals(6, in.size());
        in.get(0).setText("5.10");
        // × marks a foul, which is saved with foul 1 and left out of the best.
        in.get(1).setText("×");
        in.get(2).setText("5.32");
        TextView best = ((ViewGroup) c.findViewById(R.id.listContainer)).getChildAt(0).findViewById(R.id.tvBest);
        // The best of 5.10 and 5.32 updates as soon as the text changes, before any save.
        assertEquals("最好 5.32", best.getText().toString());
        c.findViewById(R.id.btnSave).performClick();
        // Three filled attempts are saved as three records.
        waitForToast("已保存 3 条（多次成绩已记录，最终成绩取最好）");
        JSONArray atts = Repo.INSTANCE.fieldAttempts(2);
        JSONObject foul = null;
        // The foul is picked by attempt_no 2 rather than by its position in the list.
        for (int i = 0; i < atts.length(); i++) if (atts.getJSONObject(i).getInt("attempt_no") == 2) foul = atts.getJSONObject(i);
        assertEquals(1, foul.getInt("foul"));
        // The final result is the best attempt, 5.32.
        assertEquals("5.32", Repo.INSTANCE.results("田赛").get(0).getScore());
        CollectActivity again = openLongJump(this);
        // Reopening reloads the saved attempts, foul mark included.
        assertEquals("×", inputs(again, 0).get(1).getText().toString());
        for (int i = 0; i < 6; i++) again.findViewById(R.id.btnAddAttempt).performClick();
        // Each add-attempt click adds one input: 6 + 6 = 12.
        assertEquals(12, inputs(again, 0).size());
        again.findViewById(R.id.btnAddAttempt).performClick();
        // A thirteenth is refused with a toast.
        assertEquals("最多 12 次", ShadowToast.getTextOfLatestToast());
    }

    // ---------------- mine / all ----------------

    @Test public void aJudgeWithoutAssignmentsSeesEverything() {
        // This account has no heats assigned, so the screens fall back to every heat and event.
        signIn("judge2", "123456");
        HeatsActivity h = open(HeatsActivity.class, new Intent().putExtra("eventId", 1).putExtra("unit", "秒"));
        waitFor(() -> !text(h, R.id.tvSub).isEmpty());
        // With nothing assigned, the subtitle drops the assigned count.
        assertEquals("2 组 · 秒", text(h, R.id.tvSub));
        EventsActivity e = open(EventsActivity.class, null);
        waitFor(() -> text(e, R.id.tvSub).equals("5 个"));
        // The second chip, 全部, is drawn in a different text color from the first.
        assertTrue(((TextView) ((ViewGroup) e.findViewById(R.id.categoryRow)).getChildAt(1)).getCurrentTextColor()
                != ((TextView) ((ViewGroup) e.findViewById(R.id.categoryRow)).getChildAt(0)).getCurrentTextColor());
    }

    // ---------------- check-in by code ----------------

    @Test public void checkinByTypedCodeAndAll() {
        signIn();
        CheckinActivity c = open(CheckinActivity.class, null);
        waitFor(() -> text(c, R.id.tvGroupInfo).startsWith("共 2 场"));
        // Manual entry reveals the code row.
        c.findViewById(R.id.btnManual).performClick();
        assertEquals(View.VISIBLE, c.findViewById(R.id.manualRow).getVisibility());
        type(c.findViewById(R.id.etCode), "  ");
        c.findViewById(R.id.btnLoad).performClick();
        // A code of only spaces is refused before any request.
        assertEquals("请输入组次码", ShadowToast.getTextOfLatestToast());
        type(c.findViewById(R.id.etCode), "X999");
        c.findViewById(R.id.btnLoad).performClick();
        waitForToast("组次码不存在");                                  // the server's own message
        // After the failure, the summary of assigned heats is still shown.
        waitFor(() -> text(c, R.id.tvGroupInfo).startsWith("共 2 场"));
        // Spaces around the code are trimmed before the lookup.
        type(c.findViewById(R.id.etCode), " F201 ");
        c.findViewById(R.id.btnLoad).performClick();
        waitFor(() -> text(c, R.id.tvGroupInfo).equals("组次码 F201 · 应到 3 人 · 实到 0 人"));
        ((ViewGroup) c.findViewById(R.id.container)).getChildAt(0).performClick();   // 一键全部签到
        waitForToast("已签到 3 人");
        waitFor(() -> text(c, R.id.tvGroupInfo).equals("组次码 F201 · 应到 3 人 · 实到 3 人"));
        // Every lane of heat 3, the F201 heat, is checked in on the server.
        for (Lane l : Repo.INSTANCE.heatDetail(3).getLanes()) assertEquals(1, l.getCheckinStatus());
    }

    // ---------------- timing ----------------

    TimingActivity phone(String role) {
        // Opened by group code; the heat loads only when Load is pressed, and the role card
        // appears after that.
        TimingActivity t = open(TimingActivity.class, new Intent().putExtra("groupCode", "T101"));
        t.findViewById(R.id.btnLoad).performClick();                  // loads the heat by its code
        waitFor(() -> t.findViewById(R.id.cardRole).getVisibility() == View.VISIBLE);
        t.findViewById(role.equals("A") ? R.id.btnRoleA : R.id.btnRoleB).performClick();
        return t;
    }

    @Test public void startPhoneCannotFireWhileFinishPhoneIsAway() {
        signIn();
        TimingActivity a = phone("A");
        // A start phone alone keeps waiting and cannot fire.
        waitFor(() -> text(a, R.id.tvJoinStatus).equals("等待终点设备加入…（B 未就位，无法发令）"));
        assertFalse(a.findViewById(R.id.btnFireStart).isEnabled());
        assertEquals("⏳ 等待终点设备 B 接入…", text(a, R.id.btnFireStart));
    }

    @Test public void finishPhoneIgnoresAStaleStartAndTakesAFreshOne() throws Exception {
        signIn();
        // A start posted 10 s before this phone joins must not start B's clock.
        Repo.INSTANCE.postStart(1, System.currentTimeMillis() - 10000);
        TimingActivity b = phone("B");
        waitFor(() -> text(b, R.id.tvJoinStatus).equals("起点发令早于本机加入，等待新的发令…"));
        assertFalse(b.findViewById(R.id.btnMarkTime).isEnabled());
        long fresh = System.currentTimeMillis();
        Repo.INSTANCE.postStart(1, fresh);
        // A start posted after joining enables marking and shows T0.
        waitFor(() -> b.findViewById(R.id.btnMarkTime).isEnabled());
        assertTrue(text(b, R.id.tvT0B).startsWith("T0："));
    }

    @Test public void assignGivesALaneTheLatestUnassignedTime() throws Exception {
        signIn();
        TimingActivity b = phone("B");
        waitFor(() -> text(b, R.id.tvJoinStatus).equals("等待起点设备加入…"));
        Repo.INSTANCE.postStart(1, System.currentTimeMillis());
        waitFor(() -> b.findViewById(R.id.btnMarkTime).isEnabled());
        b.findViewById(R.id.btnMarkTime).performClick();
        // The marks are taken 30 ms apart so that the two times differ.
        Thread.sleep(30);
        b.findViewById(R.id.btnMarkTime).performClick();
        List<String> splits = texts(b.findViewById(R.id.splitsContainer));   // 第1, t1, → 分配, 第2, t2, → 分配
        ViewGroup lanes = b.findViewById(R.id.laneContainer);
        // The first assign takes the newest mark, at texts index 4, and the second takes the older
        // one at index 1, each with its s suffix dropped.
        lanes.getChildAt(0).findViewById(R.id.btnAssign).performClick();
        lanes.getChildAt(1).findViewById(R.id.btnAssign).performClick();
        assertEquals(splits.get(4).replace(" s", ""), ((EditText) lanes.getChildAt(0).findViewById(R.id.etLaneTime)).getText().toString());
        assertEquals(splits.get(1).replace(" s", ""), ((EditText) lanes.getChildAt(1).findViewById(R.id.etLaneTime)).getText().toString());
        lanes.getChildAt(1).findViewById(R.id.btnAssign).performClick();
        // With both marks used, a third assign is refused.
        assertEquals("没有可分配的时间点，请先「计时」或「采录」", ShadowToast.getTextOfLatestToast());
    }

    @Test public void aResyncKeepsTheFinishPhonesClipAndMarks() throws Exception {
        signIn();
        TimingActivity b = phone("B");
        waitFor(() -> text(b, R.id.tvJoinStatus).equals("等待起点设备加入…"));
        Repo.INSTANCE.postStart(1, System.currentTimeMillis());
        // B starts recording when the start arrives.
        waitFor(() -> b.findViewById(R.id.btnRecStop).isEnabled());           // the finish clip records
        // Lets the recording run about 1.6 s before resyncing.
        Thread.sleep(1600);
        b.findViewById(R.id.btnResync).performClick();
        waitFor(() -> text(b, R.id.tvSyncInfo).startsWith("本机与服务器偏差"));
        long polled = System.currentTimeMillis() + 1300;                      // two polls after the rejoin
        waitFor(() -> System.currentTimeMillis() > polled);
        // The rejoin resets neither the clip nor marking.
        assertTrue(b.findViewById(R.id.btnRecStop).isEnabled());
        assertTrue(b.findViewById(R.id.btnMarkTime).isEnabled());
    }

    @Test public void theMicrophoneIsAskedForWhenOnlyTheCameraIsGranted() {
        // Only the camera is granted, so the request must still include RECORD_AUDIO.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        TimingActivity t = open(TimingActivity.class, null);
        assertTrue(Arrays.asList(shadowOf(t).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.RECORD_AUDIO));
    }

    /** A recorder that cannot be prepared, as without a microphone. */
    @Implements(MediaRecorder.class)
    public static class RefusingRecorder extends ShadowMediaRecorder {
        /**
         * Static counters, read by the test after the activity has tried to record.
         */
        static int prepared, released;
        /**
         * prepare always throws, and its message ends up in the toast.
         */
        @Implementation @Override protected void prepare() { prepared++; throw new IllegalStateException("麦克风不可用"); }
        /**
         * Counts each release before the normal shadow behavior runs.
         */
        @Implementation @Override protected void release() { released++; super.release(); }
    }

    /**
     * Config swaps in this shadow for this test only.
     */
    @Config(shadows = RefusingRecorder.class)
    @Test public void aRecorderThatCannotStartIsReleased() {
        signIn();
        TimingActivity b = phone("B");
        waitFor(() -> text(b, R.id.tvJoinStatus).equals("等待起点设备加入…"));
        Repo.INSTANCE.postStart(1, System.currentTimeMillis());
        waitForToast("录像不可用：麦克风不可用");
        assertTrue(RefusingRecorder.prepared > 0);
        // Every recorder that failed to prepare was released.
        assertEquals(RefusingRecorder.prepared, RefusingRecorder.released);
    }

    /**
     * A 92-byte tkhd box: size 92, then the type, zeros, then the width at offset 84 and 720 right
     * after it.
     */
    static byte[] tkhd(int width) {
        ByteBuffer b = ByteBuffer.allocate(92);
        b.putInt(92).put("tkhd".getBytes()).position(84);
        return b.putInt(width).putInt(720).array();
    }

    @Test public void rotationIsWrittenIntoTheVideoTracksMatrix() throws Exception {
        signIn();
        TimingActivity t = open(TimingActivity.class, null);
        File f = File.createTempFile("clip", ".mp4");
        // An 8-byte free box, then a tkhd with width 0 and one with width 1280: 8 + 92 + 92 = 192
        // bytes.
        byte[] clip = ByteBuffer.allocate(192).putInt(8).put("free".getBytes()).put(tkhd(0)).put(tkhd(1280)).array();
        Files.write(f.toPath(), clip);
        Method patch = TimingActivity.class.getDeclaredMethod("patchMp4Rotation", File.class, int.class);
        patch.setAccessible(true);
        // patchMp4Rotation is private, so it is called by reflection with -90.
        patch.invoke(t, f, -90);
        byte[] out = Files.readAllBytes(f.toPath());
        // The patch rewrites the file in place without changing its length.
        assertEquals(192, out.length);
        assertArrayEquals(Arrays.copyOfRange(clip, 0, 100), Arrays.copyOfRange(out, 0, 100));   // audio track kept
        // The matrix sits 48 bytes into the second tkhd, which starts at 8 + 92 = 100, and is read
        // as nine 4-byte ints.
        ByteBuffer m = ByteBuffer.wrap(out, 100 + 48, 36);
        int[] matrix = new int[9];
        for (int i = 0; i < 9; i++) matrix[i] = m.getInt();
        assertArrayEquals(new int[]{0, -0x10000, 0, 0x10000, 0, 0, 0, 0, 0x40000000}, matrix);   // 270°
    }

    // ---------------- error paths ----------------

    @Test public void homeShowsTheServersRefusalAndNetworkFailures() {
        signIn();
        // A token the server does not accept replaces the saved one while the address stays.
        AppState.INSTANCE.saveLogin("stale", "judge1", "张裁判");
        open(MainActivity.class, null);
        // The server's refusal text is shown without the load-failed prefix.
        waitForToast("请先登录");
        // With the server stopped, the failure is a network error, shown after the 加载失败： prefix.
        server.stop();
        ShadowToast.reset();
        open(MainActivity.class, null);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("加载失败："));
    }
}
