/*
 * Streams audio from a URL through one reusable MediaPlayer and reports progress and status to a
 * single caller-supplied listener. playUrl stores the listener, registers this object for the
 * player's callbacks, starts a 100 ms polling timer and prepares the source, and onPrepared then
 * starts playback. The timer task only posts messages, so listener calls run on the Handler's
 * thread. Completion and setup failures both clear the listener's values and release the player
 * and timer through stop, so play does nothing until playUrl is called again.
 */
package cn.obdelin.recordandplay;

import android.annotation.SuppressLint;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class PlayerUtil implements OnBufferingUpdateListener, OnCompletionListener, OnPreparedListener, OnErrorListener {
    private MediaPlayer mediaPlayer;
    private MediaPlayerStatuListener mediaPlayerStatuListener;
    private Timer mTimer;
    private TimerTask timerTask;

    /**
     * 每次播放新建任务，已调度过的 TimerTask 不能再次调度
     **/
    private TimerTask createTimerTask() {
        return new TimerTask() {

            @Override
            public void run() {
                try {
                    // Fires every 100 ms on the Timer thread and signals only while audio is
                    // playing, so a paused or unprepared player sends nothing.
                    if (mediaPlayer == null)
                        return;
                    if (mediaPlayer.isPlaying()) {
                        handler.sendEmptyMessage(0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("mediaPlayer==>", "" + e.getMessage());
                }

            }
        };
    }

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (mediaPlayer == null)
                        break;
                    int position = mediaPlayer.getCurrentPosition();
                    int duration = mediaPlayer.getDuration();
                    // Duration is not positive before the length is known, so no progress is sent
                    // then; for example, position 30000 ms of 120000 ms gives 0.25.
                    if (duration > 0) {
                        double pro = position / (double) duration;
                        mediaPlayerStatuListener.progress(pro);
                        Log.e("PlayerUtil == >", pro + "");
                    }
                    break;
                case 1:
                    mediaPlayerStatuListener.currentStatu(STATU_CACHING);
                    break;
                case 2:
                    mediaPlayerStatuListener.currentStatu(STATU_PLAYING);
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * 播放中
     * **/
    public static final String STATU_PLAYING = "播放中";
    /**
     * 缓存中
     * **/
    public static final String STATU_CACHING = "缓存中";

    public void playUrl(String url, MediaPlayerStatuListener mediaPlayerStatuListener) {
        this.mediaPlayerStatuListener = mediaPlayerStatuListener;
        try {
            if (null == mediaPlayer)
                mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnBufferingUpdateListener(this);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            // Cancelling the earlier timer keeps a repeated playUrl from leaving two tasks polling
            // the same player.
            if (null != mTimer) {
                mTimer.cancel();
                mTimer = null;
            }
            mTimer = new Timer();
            timerTask = createTimerTask();
            mTimer.schedule(timerTask, 0, 100);

            // Queued before prepare so the caching status reaches the listener ahead of the
            // playing status from onPrepared, since the Handler processes messages in order.
            handler.sendEmptyMessage(1);
            // reset puts a reused player back in the idle state that setDataSource requires.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(url);
            mediaPlayer.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("mediaPlayer==>", "" + e.getMessage());
            // A failure here ends like a playback error: the queued caching status is dropped, the
            // listener is cleared and the player is released.
            handler.removeMessages(1);
            onCompletion(mediaPlayer);

        }
    }

    public void play() {
        if (null != mediaPlayer)
            mediaPlayer.start();
    }

    public void pause() {
        if (null != mediaPlayer)
            mediaPlayer.pause();
        Log.e("mediaPlayer==>", "pause");
    }

    public void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            // Both the timer and the player are dropped, so the next playUrl builds new ones.
            mTimer.cancel();
            mTimer = null;
            mediaPlayer.release();
            mediaPlayer = null;
        }
        Log.e("mediaPlayer==>", "stop");
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        handler.sendEmptyMessage(2);
        mp.start();
        Log.e("mediaPlayer==>", "onPrepared");
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Zeroing both progress values and sending an empty status lets the listener clear its
        // display before the player is released.
        mediaPlayerStatuListener.progress(0);
        mediaPlayerStatuListener.progress2(0);
        mediaPlayerStatuListener.currentStatu("");
        stop();
        Log.e("mediaPlayer==>", "onCompletion");
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false marks the error as unhandled, so MediaPlayer then calls onCompletion,
        // which releases the player.
        if (null != mediaPlayer)
            mediaPlayer.reset();
        Log.e("mediaPlayer==>", "onError");
        return false;
    }

    /**
     * 缓存进度 percent为总进度百分比
     **/
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // percent is passed on unchanged as the buffered share of the whole stream, from 0 to 100.
        mediaPlayerStatuListener.progress2(percent);
    }

    public interface MediaPlayerStatuListener {
        /**
         * @param progress 播放进度
         */
        public void progress(double progress);

        /**
         * @param progress2 缓存进度
         */
        public void progress2(long progress2);

        /**
         * 当前状态的改变
         **/
        public void currentStatu(String statu);
    }
}
