/*
 * Shows a full-screen white page with a single 0 to 100 slider that sets the music-stream volume,
 * and changes the page colour from broadcasts sent by MainService. onCreate loads the saved volume
 * from shared preferences, starts and binds MainService, and registers the receiver. Once the
 * binding connects, the service starts its loop and broadcasts a colour code on each pass.
 * onResume remembers the device's current music volume and applies the saved one, and onPause puts
 * the remembered value back, so the app's level holds only while the page is in front. The menu's
 * single item stops the loop and the service and closes the page.
 */
package jp.eldeza.apli.pocketalertcalltherescue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class MainActivity extends Activity {

    private static final int FP = ViewGroup.LayoutParams.FILL_PARENT;// フィルパレント
    private static final int WC = ViewGroup.LayoutParams.WRAP_CONTENT;// ラップコンテント
    private LinearLayout layout = null;// レイアウト
    private WindowManager.LayoutParams lp = null;// レイアウトパラメータ
    private AudioManager audioManager = null;// オーディオマネージャ
    /**
     * Music-stream volume as it was before onResume applied the app's level; onPause writes it
     * back.
     */
    private int volume = 0;
    private int color = 0;
    private Window window = null;
    private MainService mainService = null;
    private final AlertMainReceiver receiver = new AlertMainReceiver();

    // sharedPreference
    private SharedPreferences preferences = null;
    private SharedPreferences.Editor editor = null;

    /**
     * Chosen volume as a stream index, kept fractional so the slider position can be recovered
     * from it; stored under key "vol", where -1 means nothing has been saved yet.
     */
    private float vol = 0.0f;
    private float volMax = 0.0f;

    // シークバー
    private SeekBar seekBar = null;
    private WindowManager.LayoutParams layoutParams = null;

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ウィンドウ全体表示の設定
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // テーマの設定
        setTheme(android.R.style.Theme_Holo);

        // 設定の取得
        preferences = getApplicationContext().getSharedPreferences("pocketalertcalltherescue", Context.MODE_PRIVATE);
        editor = preferences.edit();

        layout = new LinearLayout(this);// レイアウト
        layout.setBackgroundColor(Color.rgb(255,255,255));// 背景色の設定

        // デバイスの音量に関する情報を取得
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        volMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        this.vol = preferences.getFloat("vol", -1.0f);
        // シークバーの設定
        seekBar = new SeekBar(this);
        seekBar.setMax(100);
        // First run: with a stream maximum of 15, the default is 15 / 100 * 50 = 7.5, the slider
        // shows 50, and the value is saved at once so later starts take the else branch.
        if (vol == -1.0f) {
            this.vol = (volMax / 100) * 50;
            seekBar.setProgress(50);
            editor.putFloat("vol", this.vol);
            editor.commit();
        } else {
            // Turns the saved index back into a percentage; 7.5 of 15 gives (int) (750 / 15) = 50.
            seekBar.setProgress((int) (vol * 100 / volMax));
        }
        // イベントリスナーを登録
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            }
            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                int v = bar.getProgress();
                // The value is mapped, saved and applied only when the thumb is released; slider
                // 33 with maximum 15 gives 4.95, and the int cast below sets stream volume 4.
                vol = (volMax / 100) * v;
                // 設定の登録
                editor.putFloat("vol", vol);
                editor.commit();
                audioManager.setStreamVolume(
                        AudioManager.STREAM_MUSIC,
                        (int) vol,
                        0);
            }
        });

        layoutParams = new WindowManager.LayoutParams(FP, FP);
        layout.addView(seekBar, layoutParams);

        setContentView(layout);

        Intent intent = new Intent(this, MainService.class);
        startService(intent);

        final IntentFilter filter = new IntentFilter(MainService.ACTION);
        // Registered before binding, so the receiver is already in place when the service sends
        // its first colour broadcast from startCounting.
        registerReceiver(receiver, filter);

        // The service loop is started only from onServiceConnected, and startCounting proceeds
        // only if onBind has marked the service ready.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        unbindService(serviceConnection);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // 端末の音量を保存かつ変更
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Read before the change below, so onPause can restore the device's own level.
        volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        audioManager.setStreamVolume(
                AudioManager.STREAM_MUSIC,
                (int) vol,
                0);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // window is assigned in onResume, which the lifecycle runs before every onPause.
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // 端末の音量を戻す
        audioManager.setStreamVolume(
                AudioManager.STREAM_MUSIC,
                volume,
                0);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the binding and the receiver taken in onCreate; the service itself was started
        // with startService and is not stopped here.
        unbindService(serviceConnection);
        unregisterReceiver(receiver);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * オプションメニューの生成
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Item id 1 is the one handled in onOptionsItemSelected; its label means "stop".
        menu.add(Menu.NONE, 1, Menu.NONE, "停止");

        return true;
    }

    /**
     * オプションメニューアイテム選択時
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                // 停止
                mainService.setThreadLoopFlg(false);
                mainService.stopSelf();
                finish();
                break;
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    private class AlertMainReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The service cycles the code 0, 1, 2: 1 turns the page red, 2 turns it yellow, and 0
            // or a missing extra (default 0) turns it white.
            color = intent.getIntExtra(MainService.DATA, 0);
            // 背景色の変更
            if (color == 1) {
                layout.setBackgroundColor(Color.rgb(255, 0, 0));
            } else if (color == 2) {
                layout.setBackgroundColor(Color.rgb(255, 255, 0));
            } else {
                layout.setBackgroundColor(Color.rgb(255, 255, 255));
            }
        }
    }

    // サービスへのインスタンス取得用
    private ServiceConnection serviceConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    // サービスとのコネクション確立時に呼ばれる
                    // サービスのインスタンス取得
                    mainService = ((MainService.AlertMainBinder) service).getService();
                    // Works only after onBind has set the flag that startCounting checks; without
                    // it the call stops the service instead.
                    mainService.startCounting();
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // サービスとの切断
                    mainService = null;
                }
            };
}
