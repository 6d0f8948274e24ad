/*
 * Drives each main job of the app through its activities under Robolectric: signing in, the home
 * screen and its links, events and heats, check-in, result entry, two-phone timing, results, a
 * knockout bracket and announcements. Each test signs in and opens a screen. It then waits until
 * the loaded data shows, clicks views, and checks either the next started Intent or the server's
 * data read back through Repo. The helpers next and group keep those lookups short.
 */
package com.school.sportsmeet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

/** One test a job of the app, each from the screen that opens it, against the stubs/ server. */
public class JobsTest extends ServerTest {

    /**
     * Robolectric's getNextStartedActivity removes the Intent it returns, so each call sees the
     * next screen started after the previous check.
     */
    static Intent next(Activity a) { return shadowOf(a).getNextStartedActivity(); }

    static ViewGroup group(Activity a, int id) { return a.findViewById(id); }

    @Test public void signInOpensHome() {
        // The right password finishes the login screen and starts the home screen, and the display
        // name from the reply is stored.
        LoginActivity a = signIn("judge1", "123456");
        assertTrue(a.isFinishing());
        assertEquals(MainActivity.class.getName(), next(a).getComponent().getClassName());
        assertEquals("张裁判", AppState.INSTANCE.getUserName());
    }

    @Test public void homeShowsTheMeetAndOpensEachTask() {
        signIn();
        MainActivity m = open(MainActivity.class, null);
        // The task count is waited for before any other field is read, since the screen fills in
        // only after opening.
        waitFor(() -> text(m, R.id.tvMyTaskCount).equals("共 2 场"));
        assertEquals("2025年春季田径运动会", text(m, R.id.tvMeetName));
        assertEquals("5", text(m, R.id.stEvents));
        assertEquals("共 3 场", text(m, R.id.tvScheduleCount));
        assertTrue(texts(m.findViewById(R.id.announcementContainer)).contains("裁判会议"));
        // Child 1 of the category row opens the events list for its category, passed as the
        // category extra.
        group(m, R.id.categoryRow).getChildAt(1).performClick();
        assertEquals("田赛", next(m).getStringExtra("category"));
        ViewGroup tasks = group(m, R.id.myTaskContainer);
        tasks.getChildAt(0).performClick();                       // 100米: a time event
        Intent timing = next(m);
        assertEquals(TimingActivity.class.getName(), timing.getComponent().getClassName());
        assertEquals(1, timing.getIntExtra("heatId", 0));
        tasks.getChildAt(1).performClick();                       // 跳远: result entry
        assertEquals(CollectActivity.class.getName(), next(m).getComponent().getClassName());
        // The check-in button inside a task row starts a screen keyed by the group code, not the
        // heat id.
        tasks.getChildAt(1).findViewById(R.id.btnTaskCheckin).performClick();
        assertEquals("F201", next(m).getStringExtra("groupCode"));
        // A schedule row also passes its group code.
        group(m, R.id.scheduleContainer).getChildAt(0).performClick();
        assertEquals("T101", next(m).getStringExtra("groupCode"));
    }

    @Test public void signOutClearsTheAddress() {
        signIn();
        MainActivity m = open(MainActivity.class, null);
        m.findViewById(R.id.btnLogout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the confirm click posted to the main looper before the started Intent is
        // read.
        ShadowLooper.idleMainLooper();
        assertEquals(LoginActivity.class.getName(), next(m).getComponent().getClassName());
        assertTrue(m.isFinishing());
        assertFalse(AppState.INSTANCE.isLoggedIn());
        LoginActivity l = open(LoginActivity.class, null);
        // The address field is empty because logout removes baseUrl along with the sign-in.
        assertEquals("", text(l, R.id.etServer));
    }

    @Test public void eventsNarrowByMineAllAndCategory() {
        signIn();
        EventsActivity e = open(EventsActivity.class, null);
        waitFor(() -> text(e, R.id.tvSub).equals("2 个"));          // mine: 100米, 跳远
        ViewGroup chips = group(e, R.id.categoryRow);
        chips.getChildAt(1).performClick();                        // 全部
        assertEquals("5 个", text(e, R.id.tvSub));
        List<String> cats = texts(chips);
        // The chip is found by its label rather than by a fixed index.
        chips.getChildAt(cats.indexOf("趣味")).performClick();
        assertEquals("2 个", text(e, R.id.tvSub));
        // The first row under 趣味 is event 3, so the heats screen gets eventId 3.
        group(e, R.id.listContainer).getChildAt(0).performClick();
        Intent heats = next(e);
        assertEquals(HeatsActivity.class.getName(), heats.getComponent().getClassName());
        assertEquals(3, heats.getIntExtra("eventId", 0));           // 跳绳
    }

    @Test public void heatsOpenTimingOrResultEntry() {
        signIn();
        // Event 1 has one heat assigned to this judge out of two, which the subtitle reports along
        // with the unit passed in.
        HeatsActivity h = open(HeatsActivity.class, new Intent().putExtra("eventId", 1).putExtra("unit", "秒"));
        waitFor(() -> !text(h, R.id.tvSub).isEmpty());
        assertEquals("分配给你 1 组（共 2 组）· 秒", text(h, R.id.tvSub));
        group(h, R.id.listContainer).getChildAt(0).performClick();
        assertEquals(1, next(h).getIntExtra("heatId", 0));
        // For an event with no assigned heats, child 1 of the list opens result entry for the same
        // event.
        HeatsActivity none = open(HeatsActivity.class, new Intent().putExtra("eventId", 3).putExtra("unit", "个"));
        waitFor(() -> !text(none, R.id.tvSub).isEmpty());
        assertEquals("0 组 · 个", text(none, R.id.tvSub));
        group(none, R.id.listContainer).getChildAt(1).performClick();   // 进入采集
        Intent collect = next(none);
        assertEquals(CollectActivity.class.getName(), collect.getComponent().getClassName());
        assertEquals(3, collect.getIntExtra("eventId", 0));
    }

    @Test public void checkinMarksAnAthletePresent() {
        signIn();
        CheckinActivity c = open(CheckinActivity.class, null);
        // Before a heat is picked, the summary adds up the expected and present counts over all
        // assigned heats.
        waitFor(() -> text(c, R.id.tvGroupInfo).equals("共 2 场 · 应到 5 人 · 实到 1 人"));
        group(c, R.id.container).getChildAt(0).performClick();                     // T101
        waitFor(() -> text(c, R.id.tvGroupInfo).equals("组次码 T101 · 应到 2 人 · 实到 1 人"));
        ViewGroup roster = group(c, R.id.container);
        roster.getChildAt(2).findViewById(R.id.btnCheckin).performClick();           // 王磊
        waitFor(() -> text(c, R.id.tvGroupInfo).equals("组次码 T101 · 应到 2 人 · 实到 2 人"));
        // Lane index 1 of heat 1 now reads checkin_status 1 on the server, not just on screen.
        assertEquals(1, Repo.INSTANCE.heatDetail(1).getLanes().get(1).getCheckinStatus());
    }

    @Test public void resultEntryCreatesTheHeatAndSaves() {
        signIn();
        CollectActivity c = open(CollectActivity.class, new Intent().putExtra("eventId", 3)
                .putExtra("eventName", "跳绳").putExtra("category", "趣味").putExtra("unit", "个"));
        ViewGroup list = group(c, R.id.listContainer);
        // Three rows appear once result entry has loaded, and by then heats(3) returns one heat
        // for an event that had none.
        waitFor(() -> list.getChildCount() == 3);
        assertEquals(1, Repo.INSTANCE.heats(3).size());
        ((EditText) ((ViewGroup) list.getChildAt(0).findViewById(R.id.inputRow)).getChildAt(0)).setText("120");
        ((EditText) ((ViewGroup) list.getChildAt(1).findViewById(R.id.inputRow)).getChildAt(0)).setText("150");
        c.findViewById(R.id.btnSave).performClick();
        // Two filled rows give two saved results.
        waitForToast("已保存 2 条（多次成绩已记录，最终成绩取最好）");
        List<ResultRow> rows = Repo.INSTANCE.results("趣味");
        // The higher count, 150, is listed first with rank 1.
        assertEquals("150", rows.get(0).getScore());
        assertEquals(1, rows.get(0).getRankNo());
    }

    @Test public void twoPhoneTimingUploadsResultsAndClip() throws Exception {
        signIn();
        Intent i = new Intent().putExtra("heatId", 1);
        // Phone A is built with its controller kept, so it can later be paused, stopped and
        // destroyed to leave the session.
        ActivityController<TimingActivity> start = Robolectric.buildActivity(TimingActivity.class, i).setup();
        TimingActivity a = start.get();
        TimingActivity b = open(TimingActivity.class, i);
        waitFor(() -> b.findViewById(R.id.cardRole).getVisibility() == View.VISIBLE);
        // B joins as the finish phone first; A can fire only once B shows online.
        b.findViewById(R.id.btnRoleB).performClick();
        waitFor(() -> a.findViewById(R.id.cardRole).getVisibility() == View.VISIBLE);
        a.findViewById(R.id.btnRoleA).performClick();
        waitFor(() -> a.findViewById(R.id.btnFireStart).isEnabled());           // B is online
        waitFor(() -> text(a, R.id.tvSyncInfo).contains(" ms"));                // A's clock is synced
        a.findViewById(R.id.btnFireStart).performClick();
        waitFor(() -> b.findViewById(R.id.btnMarkTime).isEnabled());            // B took T0
        b.findViewById(R.id.btnMarkTime).performClick();
        // Assigning gives lane 0 the time just marked.
        group(b, R.id.laneContainer).getChildAt(0).findViewById(R.id.btnAssign).performClick();
        // The private videoFile is filled by reflection with 100 bytes, so stopping finds a clip
        // to replay and upload.
        Field video = TimingActivity.class.getDeclaredField("videoFile");
        video.setAccessible(true);
        Files.write(((File) video.get(b)).toPath(), new byte[100]);            // the recorder's clip
        b.findViewById(R.id.btnRecStop).performClick();
        assertEquals(View.VISIBLE, b.findViewById(R.id.cardReplay).getVisibility());
        b.findViewById(R.id.btnCapture).performClick();
        // The capture adds a second time point to the one marked before.
        assertEquals("已记录 2 个时间点", text(b, R.id.tvSplitCount));
        b.findViewById(R.id.btnUploadResults).performClick();
        waitForToast("已上传 1 条成绩");
        String time = ((EditText) group(b, R.id.laneContainer).getChildAt(0).findViewById(R.id.etLaneTime)).getText().toString();
        // The uploaded score is the text in lane 0's time field, stored on heat 1's lane at index
        // 1.
        assertEquals(time, Repo.INSTANCE.heatDetail(1).getLanes().get(1).getScore());
        b.findViewById(R.id.btnUploadVideo).performClick();
        waitForToast("录像已上传（finish）");
        start.pause().stop().destroy();                                          // A leaves
        // After A's activity is destroyed, the session polled as B reports A offline.
        waitFor(() -> !Repo.INSTANCE.session(1, "B").getAOnline());
    }

    @Test public void resultsRankAndFilterByCategory() {
        signIn();
        ResultsActivity r = open(ResultsActivity.class, null);
        waitFor(() -> text(r, R.id.tvCount).equals("2 条"));
        List<String> shown = texts(r.findViewById(R.id.container));
        // The first result row shows rank, event line, athlete line and score with its unit.
        assertEquals(List.of("1", "100米 男 · 径赛", "赵强 · 外国语学院", "12.61 秒"), shown.subList(0, 4));
        ViewGroup chips = group(r, R.id.categoryRow);
        chips.getChildAt(texts(chips).indexOf("田赛")).performClick();
        waitFor(() -> text(r, R.id.tvCount).equals("0 条"));
        // A category with no results shows the placeholder row.
        assertEquals(List.of("暂无成绩"), texts(r.findViewById(R.id.container)));
    }

    @Test public void knockoutWinnerMovesOn() {
        signIn();
        BracketActivity b = open(BracketActivity.class, null);
        waitFor(() -> text(b, R.id.tvInfo).equals("共 2 场待赛"));
        // Each pass records the first pending match as a 3:1 win for side A; after the second
        // pass, the final remains.
        for (int match = 0; match < 2; match++) {
            group(b, R.id.listContainer).getChildAt(0).findViewById(R.id.btnWinA).performClick();
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            List<EditText> scores = views(d.getWindow().getDecorView(), EditText.class);
            scores.get(0).setText("3");
            scores.get(1).setText("1");
            // Cleared so that waitForToast cannot match the toast from the previous pass.
            ShadowToast.reset();
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitForToast("已记录，胜者晋级");
            waitFor(() -> text(b, R.id.tvInfo).equals("共 1 场待赛"));
        }
        List<String> fin = texts(b.findViewById(R.id.listContainer));
        // The remaining match is the final, filled with the earlier winners.
        assertEquals(List.of("乒乓球 男 · 决赛", "第 1 场", "甲：王磊", "乙：刘洋"), fin.subList(0, 4));
    }

    @Test public void announcementsOpenFromHome() {
        signIn();
        MainActivity m = open(MainActivity.class, null);
        m.findViewById(R.id.btnAnnounce).performClick();
        Intent i = next(m);
        assertEquals(AnnouncementActivity.class.getName(), i.getComponent().getClassName());
        AnnouncementActivity a = open(AnnouncementActivity.class, i);
        waitFor(() -> text(a, R.id.tvCount).equals("共 2 条"));
        // The type line shows 通知, which renderAnnouncements also uses when a type is empty.
        assertEquals(List.of("通知", "检录时间调整", "径赛各组请提前 20 分钟到检录处。", "2025-04-17 18:00"),
                texts(a.findViewById(R.id.listContainer)).subList(0, 4));
    }
}
