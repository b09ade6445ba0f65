/*
 * Checks the main screen and its alert service under Robolectric by starting the activity as the
 * phone does, sleeping so the service's thread can run, then idling the main looper to deliver
 * what that thread posted. Private state of the activity, the service and its SoundPool is read by
 * field name through ReflectionHelpers, so renaming any of those fields breaks these tests. Each
 * test starts the app through start(). tearDown ends any alert still running through stop(), so no
 * alert thread outlives its test. The 1000 ms and 4000 ms waits follow the gap between alert
 * passes.
 */
package jp.eldeza.apli.pocketalertcalltherescue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Kept so tests can later drive the activity through pause and destroy.
     */
    private ActivityController<MainActivity> controller;
    /**
     * Stays null until start() runs, which tearDown checks before stopping anything.
     */
    private MainActivity activity;

    /** Starts the app as the phone does and waits for the alert's first pass. */
    private void start() throws InterruptedException {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        pass(1000);
    }

    /** Lets the alert thread run for the given time, then delivers what it sent. */
    private static void pass(long millis) throws InterruptedException {
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MainService service() {
        return ReflectionHelpers.getField(activity, "mainService");
    }

    private ShadowSoundPool sounds() {
        // The service's SoundPool is wrapped in its shadow so tests can ask which raw resources
        // were played and clear that record.
        SoundPool pool = ReflectionHelpers.getField(service(), "mSePlayer");
        return shadowOf(pool);
    }

    private SeekBar seekBar() {
        return ReflectionHelpers.getField(activity, "seekBar");
    }

    private int background() {
        LinearLayout layout = ReflectionHelpers.getField(activity, "layout");
        // The cast fails if the layout background is anything other than a plain ColorDrawable.
        return ((ColorDrawable) layout.getBackground()).getColor();
    }

    private AudioManager audio() {
        return (AudioManager) context().getSystemService(Context.AUDIO_SERVICE);
    }

    private Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private SharedPreferences preferences() {
        return context().getSharedPreferences("pocketalertcalltherescue", Context.MODE_PRIVATE);
    }

    /** Ends the alert with 停止, as the user does, and waits for its thread to end. */
    private void stop() throws InterruptedException {
        MainService service = service();
        // Menu item 1 is the 停止 item. The interrupt wakes the thread if it is sleeping between
        // passes, and join waits at most 10 s for it to end.
        shadowOf(activity).clickMenuItem(1);
        Thread thread = ReflectionHelpers.getField(service, "trd");
        thread.interrupt();
        thread.join(10000);
        assertFalse(thread.isAlive());
    }

    @After
    public void tearDown() throws InterruptedException {
        // Skips tests that already finished the activity themselves, such as the stop test, so 停止
        // is not clicked a second time.
        if (activity != null && !activity.isFinishing()) {
            stop();
        }
    }

    @Test
    public void firstStartSavesHalfVolumeAndRunsTheFirstPass() throws InterruptedException {
        start();
        float volMax = audio().getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // On first start the bar sits at 50 and the saved volume is half the stream maximum; with
        // a maximum of 15, vol is 7.5.
        assertEquals(50, seekBar().getProgress());
        assertEquals(volMax / 2, preferences().getFloat("vol", -1.0f), 0.001f);
        // Robolectric lists the startService and both bindService calls.
        List<Intent> started = shadowOf(activity).getAllStartedServices();
        // The three entries are the one startService and the two bindService calls.
        assertEquals(3, started.size());
        assertEquals(MainService.class.getName(), started.get(0).getComponent().getClassName());
        assertNotNull(service());
        assertFalse(shadowOf(service()).isStoppedBySelf());
        assertEquals(0, (int) ReflectionHelpers.getField(activity, "color"));
        assertTrue(sounds().wasResourcePlayed(R.raw.alarm));
        assertTrue(sounds().wasResourcePlayed(R.raw.voice));
    }

    @Test
    public void laterStartPlacesTheBarAtTheSavedVolume() throws InterruptedException {
        preferences().edit().putFloat("vol", 6.0f).commit();
        start();
        // The expected 40 holds only if the bar shows the saved volume as a percentage of a stream
        // maximum of 15: 6 / 15 * 100 = 40.
        assertEquals(40, seekBar().getProgress());
    }

    @Test
    public void liftingTheFingerFromTheBarSavesAndAppliesTheVolume() throws InterruptedException {
        start();
        SeekBar bar = seekBar();
        bar.setProgress(40);
        // setProgress alone saves nothing, so the test calls onStopTrackingTouch to stand in for
        // lifting the finger.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        // With a maximum of 15, the saved value is 15 * 40 / 100 = 6.0, and the applied stream
        // volume is its truncation, 6.
        float vol = audio().getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 40 / 100f;
        assertEquals(vol, preferences().getFloat("vol", -1.0f), 0.001f);
        assertEquals((int) vol, audio().getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void resumeTakesTheAppVolumeAndPauseGivesTheDeviceVolumeBack() throws InterruptedException {
        AudioManager audioManager = audio();
        // The device volume is set to 3 first so the test can check that pause restores it.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        start();
        int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        assertEquals(keepOn, activity.getWindow().getAttributes().flags & keepOn);
        // Resume applies the saved half-maximum volume truncated to an int; with a maximum of 15,
        // that is 7.
        int appVolume = (int) (audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2f);
        assertEquals(appVolume, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

        controller.pause();
        assertEquals(0, activity.getWindow().getAttributes().flags & keepOn);
        assertEquals(3, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void alertMovesToRedAndAColourWithoutExtraGivesWhite() throws InterruptedException {
        start();
        // Clearing the record means the sounds asserted below must come from the second pass, not
        // the first.
        sounds().clearPlayed();
        pass(4000);
        assertEquals(1, (int) ReflectionHelpers.getField(activity, "color"));
        assertEquals(Color.rgb(255, 0, 0), background());
        assertTrue(sounds().wasResourcePlayed(R.raw.alarm));
        assertTrue(sounds().wasResourcePlayed(R.raw.voice));

        // An ACTION broadcast carrying no colour extra makes the activity fall back to colour 0,
        // shown as white.
        activity.sendBroadcast(new Intent(MainService.ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, (int) ReflectionHelpers.getField(activity, "color"));
        assertEquals(Color.rgb(255, 255, 255), background());
    }

    @Test
    public void stopEndsTheAlertAndDestroyReleasesTheServiceAndReceiver() throws InterruptedException {
        start();
        MainService service = service();
        Thread thread = ReflectionHelpers.getField(service, "trd");
        SoundPool pool = ReflectionHelpers.getField(service, "mSePlayer");
        shadowOf(activity).clickMenuItem(1);
        // 停止 clears the service's loop flag, makes it stop itself and finishes the activity, all
        // before any destroy.
        assertFalse((boolean) ReflectionHelpers.getField(service, "threadLoopFlg"));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(activity.isFinishing());

        // Destroying the activity must release both bound connections and unregister its ACTION
        // receiver.
        controller.destroy();
        assertTrue(shadowOf(activity.getApplication()).getBoundServiceConnections().isEmpty());
        assertFalse(shadowOf(activity.getApplication()).hasReceiverForIntent(new Intent(MainService.ACTION)));

        // The system destroys the stopped service once nothing is bound to it; its thread must
        // end at once, not after its 4 s sleep, and its sounds must be released.
        service.onDestroy();
        thread.join(1000);
        assertFalse(thread.isAlive());
        assertEquals(0, (int) ReflectionHelpers.getField(pool, "mState"));
    }

    @Test
    public void connectionWithoutBindStopsTheServiceAndStartsNoSecondThread() throws InterruptedException {
        start();
        MainService service = service();
        Thread thread = ReflectionHelpers.getField(service, "trd");
        // Calling startCounting again outside any bind must stop the service, and assertSame shows
        // that trd still holds the first thread.
        service.startCounting();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertSame(thread, ReflectionHelpers.getField(service, "trd"));
    }
}
