/*
 * Runs one record-then-play pass: RecordUtil records to target/example.amr, and its success
 * callback registers that path with the shadow player and hands it to PlayerUtil. playerListener
 * prints each player callback and sets ended when an empty status arrives, which is the test
 * loop's stop condition.
 */
package cn.obdelin.recordandplay;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Records about 1.5 s, then plays the recording back, printing every callback. Run it with
 * mvn -B test -Dtest=RecordAndPlayExample
 * Robolectric's shadows stand in for the microphone and the player; this class does the host's
 * part: it tells the stand-in player the clip's length and drives the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordAndPlayExample {
    private static final int CLIP_MS = 1500;
    private final PlayerUtil playerUtil = new PlayerUtil();
    /**
     * Read by the loop in recordThenPlay to stop stepping once playback has ended.
     */
    private boolean ended;

    private final PlayerUtil.MediaPlayerStatuListener playerListener = new PlayerUtil.MediaPlayerStatuListener() {
        @Override
        public void progress(double progress) {
            System.out.println("progress " + progress);
        }

        @Override
        public void progress2(long progress2) {
            System.out.println("progress2 " + progress2);
        }

        @Override
        public void currentStatu(String statu) {
            System.out.println("currentStatu \"" + statu + "\"");
            // Overwritten on every status, so only the latest one counts and a later non-empty
            // status would clear it again.
            ended = statu.isEmpty();
        }
    };

    private final RecordUtil recordUtil = new RecordUtil(new RecordUtil.RecordTimeCallback() {
        @Override
        public void recordTime(String time) {
            System.out.println("recordTime " + time);
        }

        @Override
        public void recordSucc(String path, String time) {
            System.out.println("recordSucc " + path + " " + time);
            // The clip length is registered before playUrl, so the shadow player knows the
            // recording's duration.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path),
                    new ShadowMediaPlayer.MediaInfo(CLIP_MS, 0));
            // Playback starts from inside the recording callback, so it is stopRecord in the test
            // that sets it going.
            playerUtil.playUrl(path, playerListener);
        }

        @Override
        public void noticeMsg(String msg) {
            System.out.println("noticeMsg " + msg);
        }
    });

    @Test
    public void recordThenPlay() throws InterruptedException {
        recordUtil.startRecord(new File("target/example.amr").getAbsolutePath());
        // Real sleep lets the recorder's Timer count past one second, and idling delivers its
        // ticks before stopping; a stop under one second would only give a notice.
        Thread.sleep(CLIP_MS);
        shadowOf(Looper.getMainLooper()).idle();
        recordUtil.stopRecord();
        // At most 50 steps of 150 ms, 7.5 s, bound the wait if no empty status ever comes.
        for (int i = 0; i < 50 && !ended; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
            Thread.sleep(150);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
