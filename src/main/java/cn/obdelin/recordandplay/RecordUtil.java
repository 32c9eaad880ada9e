/*
 * Records microphone audio to an AMR narrowband file and reports the elapsed time to a callback.
 * startRecord configures and starts a MediaRecorder, and a Timer then ticks once per second to
 * advance the hour, minute and second counters. Each tick posts a message, so the callback
 * receives the hh:mm:ss text on the Handler's thread. stopRecord finishes the file and reports its
 * path and duration, resetRecord discards the current take but keeps the recorder, and onDestory
 * releases everything.
 */
package cn.obdelin.recordandplay;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

public class RecordUtil {
    private MediaRecorder mediaRecorder;
    private RecordTimeCallback callback;
    public boolean isRecording = false;
    private int second = 0;
    private int minute = 0;
    private int hour = 0;
    private Timer timer = null;
    private String outFilePath = "";
    private static int MESSAGE_RECORD = 99991;
    private long startTime = 0;
    /**
     * Created without a Looper argument, so it binds to the thread that constructs RecordUtil and
     * runs callback.recordTime there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (MESSAGE_RECORD == msg.what) {
                callback.recordTime(getFormatTime());
            }
        }
    };

    /**
     * 格式化后的时间 hh:mm:ss格式
     */
    private String getFormatTime() {
        return String.format("%1$02d:%2$02d:%3$02d", hour,
                minute, second);
    }

    /**
     * 录音时间反馈回调接口，返回当前录音时间（hh:mm:ss 格式）
     */
    public interface RecordTimeCallback {
        public void recordTime(String time);

        public void recordSucc(String path, String time);

        public void noticeMsg(String msg);
    }

    public RecordUtil(RecordTimeCallback callback) {
        this.callback = callback;

    }

    /**
     * 开始录制
     */
    public void startRecord(String outFilePath) {
        this.outFilePath = outFilePath;
        // A recorder kept by resetRecord is reset and reused, while stopRecord and onDestory null
        // it, so a new one is built after those.
        if (mediaRecorder == null) {
            mediaRecorder = new MediaRecorder();
        } else {
            mediaRecorder.reset();
        }
        // Source, output format, encoder and output file are set in this order before prepare, as
        // MediaRecorder requires.
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        mediaRecorder.setOutputFile(outFilePath);
        try {
            /** 准备录制 **/
            mediaRecorder.prepare();
            mediaRecorder.start();
            /** 开始录制的时候加上时间 **/
            startTime = System.currentTimeMillis();
            recordTime();
            isRecording = true;
        } catch (Exception e) {
            // With the flag false after a failure, stopRecord skips calling stop on a recorder
            // that never started.
            isRecording = false;
            resetTimeParams();
            e.printStackTrace();
        }
    }

    /**
     * 时间记录
     */
    private void recordTime() {
        if (timer != null) {
            timer.cancel();
        }
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                second++;
                if (second >= 60) {
                    second = 0;
                    minute++;
                    if (minute >= 60) {
                        minute = 0;
                        hour++;
                    }
                }
                handler.sendEmptyMessage(MESSAGE_RECORD);
            }
        };
        timer = new Timer();
        // The first tick comes one second after start, so the counters show whole elapsed seconds;
        // after 3661 ticks they read 01:01:01.
        timer.schedule(task, 1000, 1000);
    }

    /**
     * 重置录制
     */
    public void resetRecord() {
        // Unlike stopRecord, this keeps the recorder and only resets it, and it reports no file
        // result.
        if (null != timer) {
            timer.cancel();
            timer = null;
        }
        if (null != mediaRecorder) {
            mediaRecorder.reset();
            resetTimeParams();
            isRecording = false;
        }
    }

    /**
     * 结束录制
     */
    public void stopRecord() {
        /** 录制时间短于指定时间 **/
        if (System.currentTimeMillis() - startTime < 1100) {
            // A stop within 1100 ms of the start only posts a notice and returns, leaving the
            // recorder and timer running.
            callback.noticeMsg("录音时间长度不得低于1秒钟！");
            return;
        }
        if (null != mediaRecorder && isRecording) {
            mediaRecorder.stop();
            mediaRecorder.release();
            /** 反馈结果 **/
            callback.recordSucc(outFilePath, getFormatTime());
            // The counters are zeroed only after recordSucc, so the reported time is the final
            // duration.
            resetTimeParams();
            mediaRecorder = null;
        }
        if (null != timer) {
            timer.cancel();
            timer = null;
        }
        isRecording = false;
    }

    /**
     * 销毁
     */
    public void onDestory() {
        if (null != timer) {
            timer.cancel();
            timer = null;
        }
        if (null != handler) {
            handler = null;
        }
        if (null != mediaRecorder) {
            // stop is called only while recording, because stopping a recorder that never started
            // throws.
            if (isRecording)
                mediaRecorder.stop();
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }

    /**
     * 重置时间记录参数
     */
    private void resetTimeParams() {
        minute = 0;
        hour = 0;
        second = 0;
    }

}
