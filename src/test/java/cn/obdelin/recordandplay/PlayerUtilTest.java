/*
 * Drives PlayerUtil against Robolectric's ShadowMediaPlayer and collects every listener callback
 * into three lists that each test checks. setUp registers a 1000 ms clip for URL and captures each
 * MediaPlayer the shadow creates, so tests can inspect the instance PlayerUtil built. The run
 * helper advances both the looper clock and real time, because playback position follows the first
 * while progress polling follows the second. assertCleared holds the end state expected after
 * completion, an error or an unreadable source: a trailing progress of 0, a single progress2 of 0
 * and an empty status.
 */
package cn.obdelin.recordandplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

/**
 * ShadowMediaPlayer stands in for the decoder: its position moves on the looper's clock, while
 * PlayerUtil's Timer polls on real time.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerUtilTest implements PlayerUtil.MediaPlayerStatuListener {
    private static final String URL = "http://localhost/clip.amr";
    /**
     * Callback values are kept in arrival order; the play test requires every progress value to be
     * above 0 and at most 1.
     */
    private final List<Double> progress = new ArrayList<>();
    private final List<Long> progress2 = new ArrayList<>();
    private final List<String> status = new ArrayList<>();
    private final PlayerUtil playerUtil = new PlayerUtil();
    /**
     * Assigned by the create listener from setUp, so it holds the most recently created player,
     * not necessarily the one a test started with.
     */
    private MediaPlayer player;

    @Override
    public void progress(double progress) {
        this.progress.add(progress);
    }

    @Override
    public void progress2(long progress2) {
        this.progress2.add(progress2);
    }

    @Override
    public void currentStatu(String statu) {
        status.add(statu);
    }

    @Before
    public void setUp() {
        // MediaInfo(1000, 0) gives the clip a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
    }

    /** Moves the player's clock and real time on by 150 ms each, then runs what was posted. */
    private void run(int steps) throws InterruptedException {
        for (int i = 0; i < steps; i++) {
            // idleFor moves the shadow's playback position 150 ms, the sleep lets the real-time
            // Timer fire, and the final idle runs what the Timer posted to the main looper.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
            Thread.sleep(150);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void assertCleared() {
        // remove, not get, takes off the trailing reset value, so the play test's loop then sees
        // only real playback progress.
        assertEquals(0.0, progress.remove(progress.size() - 1), 0);
        assertEquals("[0]", progress2.toString());
        assertEquals("", status.get(status.size() - 1));
    }

    @Test
    public void playsToTheEndWithRisingProgress() throws InterruptedException {
        playerUtil.playUrl(URL, this);
        // Idling runs the posted preparation, after which both status strings must have arrived in
        // this order.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[缓存中, 播放中]", status.toString());
        assertTrue(player.isPlaying());
        // Ten steps cover 1500 ms, past the 1000 ms clip, so completion must have happened.
        run(10);
        assertCleared();
        assertEquals(State.END, shadowOf(player).getState());
        // About 1000 ms of playback at 150 ms per step should give at least three ticks; the loop
        // checks each lies in (0, 1] and never falls.
        assertTrue(progress.toString(), progress.size() >= 3);
        for (int i = 0; i < progress.size(); i++) {
            double value = progress.get(i);
            assertTrue(progress.toString(), value > 0 && value <= 1 && (i == 0 || value >= progress.get(i - 1)));
        }
    }

    @Test
    public void bufferingUpdateGivesProgress2() {
        playerUtil.playUrl(URL, this);
        // The buffering callback is called directly without idling the looper, so 40 must pass
        // straight through to progress2.
        playerUtil.onBufferingUpdate(player, 40);
        assertEquals("[40]", progress2.toString());
    }

    @Test
    public void pauseHoldsTheProgressAndPlayGoesOn() throws InterruptedException {
        playerUtil.playUrl(URL, this);
        run(2);
        playerUtil.pause();
        // Counted after pause, so ticks that ran before it are included and two further steps must
        // add none.
        int count = progress.size();
        double last = progress.get(count - 1);
        run(2);
        assertEquals(count, progress.size());
        playerUtil.play();
        run(2);
        // The first tick after resuming must not be below the value held at pause.
        assertTrue(progress.toString(), progress.size() > count && progress.get(count) >= last);
    }

    @Test
    public void stopEndsTheProgressAndPlayUrlPlaysAgain() throws InterruptedException {
        // play, pause and stop before any playUrl must not throw, though no player exists yet.
        playerUtil.play();
        playerUtil.pause();
        playerUtil.stop();
        playerUtil.playUrl(URL, this);
        MediaPlayer first = player;
        run(2);
        Thread.sleep(150); // a progress tick is queued when stop() drops the player
        playerUtil.stop();
        // Counted after the second stop, so the tick still queued from before it must report
        // nothing when the next steps run it.
        int count = progress.size();
        run(2);
        assertEquals(count, progress.size());
        // stop must have released the first player, which the shadow shows as END.
        assertEquals(State.END, shadowOf(first).getState());

        playerUtil.playUrl(URL, this);
        // The second playUrl must create a new MediaPlayer rather than reuse the released one.
        assertNotSame(first, player);
        run(1);
        assertTrue(player.isPlaying());
        assertTrue(progress.size() > count);
    }

    @Test
    public void errorResetsThePlayerAndClearsTheListener() throws InterruptedException {
        MediaInfo info = new MediaInfo(1000, 0);
        // The shadow raises an unknown error at 300 ms of playback, well inside the 600 ms that
        // four steps cover.
        info.scheduleErrorAtOffset(300, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        // Registered after setUp for the same URL, so this info with the scheduled error is the
        // one the player uses.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), info);
        playerUtil.playUrl(URL, this);
        run(4);
        assertCleared();
    }

    @Test
    public void unreadableSourceClearsTheListenerAndReleasesThePlayer() throws InterruptedException {
        // addException makes setDataSource throw this IOException for the URL, so playback never
        // starts.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URL), new IOException("unreadable"));
        playerUtil.playUrl(URL, this);
        run(2);
        assertCleared();
        // With the source failing, the empty status is the only one, and once assertCleared
        // removed the trailing 0 no progress remains.
        assertEquals(List.of(""), status);
        assertEquals("[]", progress.toString());
        // The player created for the failed source must still end released.
        assertEquals(State.END, shadowOf(player).getState());
    }
}
