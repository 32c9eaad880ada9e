/*
 * Checks RecordUtil's elapsed-time reports and the outcomes of stop, reset and destroy. recordTime
 * values go into times, while recordSucc and noticeMsg share results so their order can be
 * compared in one list. waitAndIdle pairs a real sleep with a looper idle, since ticks reach the
 * callback only after idling; tests that only need stopRecord's result just sleep, as recordSucc
 * arrives without idling.
 */
package cn.obdelin.recordandplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Timer runs on real time, so the tests sleep for it; its ticks reach the callback only when
 * the paused main looper is idled.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordUtilTest implements RecordUtil.RecordTimeCallback {
    private final List<String> times = new ArrayList<>();
    private final List<String> results = new ArrayList<>();
    private final RecordUtil recordUtil = new RecordUtil(this);

    @Override
    public void recordTime(String time) {
        times.add(time);
    }

    @Override
    public void recordSucc(String path, String time) {
        results.add(path + " " + time);
    }

    @Override
    public void noticeMsg(String msg) {
        results.add(msg);
    }

    private void waitAndIdle(long millis) throws InterruptedException {
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void recordsAClipAndTheNextOneCountsFromZero() throws InterruptedException {
        recordUtil.startRecord("a.amr");
        assertTrue(recordUtil.isRecording);
        waitAndIdle(1500);
        // After 1.5 s one tick has run, reported as one second.
        assertEquals("00:00:01", times.get(0));
        recordUtil.stopRecord();
        // The first clip's duration may read 1 to 3 seconds, allowing for Timer timing.
        assertTrue(results.get(0), results.get(0).matches("a\\.amr 00:00:0[1-3]"));
        assertFalse(recordUtil.isRecording);

        recordUtil.startRecord("b.amr");
        Thread.sleep(1300);
        recordUtil.stopRecord();
        // Exactly one second for the second clip shows its count started from zero rather than
        // carrying on from the first.
        assertEquals("b.amr 00:00:01", results.get(1));
    }

    @Test
    public void stopWithinASecondOnlyNoticesAndKeepsRecording() throws InterruptedException {
        recordUtil.startRecord("a.amr");
        // Right after start the stop is refused: results get only the notice, and the recording
        // carries on.
        recordUtil.stopRecord();
        assertEquals("[录音时间长度不得低于1秒钟！]", results.toString());
        assertTrue(recordUtil.isRecording);
        Thread.sleep(1300);
        recordUtil.stopRecord();
        // The refused stop restarted nothing, so the same a.amr recording finishes with one second
        // counted.
        assertEquals("a.amr 00:00:01", results.get(1));
        assertFalse(recordUtil.isRecording);
    }

    @Test
    public void resetStopsTheTimeAndTheNextRecordingReportsItsOwn() throws InterruptedException {
        recordUtil.startRecord("a.amr");
        waitAndIdle(1200);
        recordUtil.resetRecord();
        assertFalse(recordUtil.isRecording);
        // Earlier ticks are cleared, so the check below sees only what arrives after reset.
        times.clear();
        waitAndIdle(1500);
        // 1.5 s after reset is long enough for another tick, yet none must arrive.
        assertEquals("[]", times.toString());

        recordUtil.startRecord("b.amr");
        Thread.sleep(1300);
        recordUtil.stopRecord();
        // results holds only b.amr, so reset reported nothing for a.amr and b.amr counted from
        // zero.
        assertEquals("[b.amr 00:00:01]", results.toString());
    }

    @Test
    public void destroyEndsTheRecordingAndItsTime() throws InterruptedException {
        recordUtil.startRecord("a.amr");
        waitAndIdle(1200);
        recordUtil.onDestory();
        times.clear();
        waitAndIdle(1500);
        // The same 1.5 s wait after destroy must deliver no further ticks.
        assertEquals("[]", times.toString());
    }
}
