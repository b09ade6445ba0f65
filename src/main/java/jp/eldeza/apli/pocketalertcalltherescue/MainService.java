/*
 * Runs a background loop that plays an alarm clip and a voice clip on the music stream and
 * broadcasts a repeating colour code for the page to show. A bound client gets the instance
 * through AlertMainBinder and calls startCounting. That call proceeds only if onBind has run since
 * the last start; it then loads both sounds into a SoundPool and starts one worker thread. The
 * thread checks threadLoopFlg on each pass, so setThreadLoopFlg(false) or onDestroy ends it, and
 * onDestroy also frees the pool.
 */
package jp.eldeza.apli.pocketalertcalltherescue;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Binder;
import android.os.IBinder;

public class MainService extends Service {

    public static final String ACTION = "Alert Main Service Counting";// サービスアクション
    public static final String DATA = "Service data";// 送受信データ名
    private static final int MAX_STREAMS = 10;// 音声を扱う同時ストリーム数
    private SoundPool mSePlayer;
    private boolean threadLoopFlg = false;
    private Thread trd = null;
    private int color = 0;
    /**
     * Set by onBind and cleared by startCounting, so each bind allows one start.
     */
    private boolean threadInitFlg = false;
    private int mSoundAlarm = 0;
    private int mSoundVoice = 0;
    private long lastVoiceTime = 0;
    private long lastAlarmTime = 0;
    private Intent intent = null;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // カウントの停止と音声の解放
        threadLoopFlg = false;
        if (trd != null) {
            trd.interrupt();
        }
        if (mSePlayer != null) {
            mSePlayer.release();
        }
    }

    // 最初のアクセス時にシステムが一度だけ呼び出す
    // 既に実行されている場合は、既存のサービスにバインドを行う
    @Override
    public IBinder onBind(Intent intent) {
        this.threadInitFlg = true;
        return new AlertMainBinder();
    }

    @Override
    public void onRebind(Intent intent) {
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    public void setThreadLoopFlg(boolean loopFlg) {
        this.threadLoopFlg = loopFlg;
    }

    public void startCounting() {
        if (!threadInitFlg) {
            stopSelf();
            return;
        }
        threadInitFlg = false;
        threadLoopFlg = true;
        // 色の初期化
        color = 0;
        intent = new Intent(ACTION);// Activityに送るアクションを生成
        // The first broadcast sends 0 so the page starts white; the thread's first pass sends 0
        // again, and later passes send 1, 2, 0 and so on.
        intent.putExtra(DATA, color);
        sendBroadcast(intent);
        mSePlayer = new SoundPool(MAX_STREAMS, AudioManager.STREAM_MUSIC, 0);
        mSoundAlarm = mSePlayer.load(getApplicationContext(), R.raw.alarm, 1);
        mSoundVoice = mSePlayer.load(getApplicationContext(), R.raw.voice, 1);
        // カウントアップ準備
        trd = new Thread(new Runnable() {
            @Override
            public void run() {
                while (threadLoopFlg) {
                    try {
                        long time = System.currentTimeMillis();
                        // UI側に送る値の変更を行う
                        intent.putExtra(DATA, color);
                        sendBroadcast(intent);
                        // 色の変更
                        color++;
                        if (color == 3) {
                            color = 0;
                        }
                        // Elapsed seconds since each sound was last played. A last time of 0 means
                        // the sound has not played yet, so both sounds play on the first pass.
                        double voiceElapsed = (time - lastVoiceTime) / 1000.0;
                        double alarmElapsed = (time - lastAlarmTime) / 1000.0;
                        // 3秒毎に処理
                        if (voiceElapsed > 3.0 || lastVoiceTime == 0) {
                            mSePlayer.play(mSoundVoice, 1.0f, 1.0f, 0, 0, 1.0f);
                            lastVoiceTime = time;
                        }
                        if (alarmElapsed > 2.0 || lastAlarmTime == 0) {
                            mSePlayer.play(mSoundAlarm, 1.0f, 1.0f, 0, 0, 1.0f);
                            lastAlarmTime = time;
                        }
                        // 4秒間スリープ
                        Thread.sleep(4000);
                    } catch (Exception e) {
                        // 例外処理無し
                    }
                }
            }
        });
        trd.start();
    }

    public void stopCounting() {
    }

    // ローカルサービスに固有のインスタンスを返す
    class AlertMainBinder extends Binder {
        MainService getService() {
            return MainService.this;
        }
    }
}
