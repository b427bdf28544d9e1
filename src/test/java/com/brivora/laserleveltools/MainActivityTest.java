/*
 * Robolectric tests that start MainActivity through the package's launcher intent and then inspect
 * the bubble screen. A shadow sensor manager feeds accelerometer readings to the screen, and the
 * tests check the angle text, the bubble translations, calibration saved in the activity's
 * preferences, screen lock, snapshot sharing and the exit dialog. The fields hold the context, the
 * sensor manager and the accelerometer, and all tests share them. The accelerometer must be added
 * before launch for the screen to register a listener.
 */
package com.brivora.laserleveltools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brivora.laserleveltools.bubble.Bubble3InOne;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.FileInputStream;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    /**
     * This sensor only reaches the sensor manager through launchWithAccelerometer, so a plain
     * launch runs without an accelerometer.
     */
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

    private MainActivity launch() {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup() drives the activity through create, start and resume, so the fragment's views
        // exist when the method returns.
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    private MainActivity launchWithAccelerometer() {
        // It is added before launch because the listener is registered while the activity starts.
        shadowOf(sensorManager).addSensor(accelerometer);
        return launch();
    }

    /** Repeats one reading until the low-pass filter has settled on it. */
    private void sample(float x, float y, float z) {
        for (int i = 0; i < 40; i++) {
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[]{x, y, z}).build());
        }
        // Idling the main looper runs queued work, such as view updates, before any assertion
        // reads the views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String readout(MainActivity activity) {
        // The two angles are joined by one space, which gives strings such as "5.89° 87.05°".
        return text(activity, R.id.angle_x) + " " + text(activity, R.id.angle_y);
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
    }

    @Test
    public void launcherIntentStartsMainActivityShowingTheBubbleScreen() {
        MainActivity activity = launch();
        assertEquals(MainActivity.class.getName(), activity.getIntent().getComponent().getClassName());
        Fragment screen = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(screen instanceof Bubble3InOne);
        assertNotNull(screen.getView().findViewById(R.id.container_3inone));
    }

    @Test
    public void readoutFollowsSamplesAndMovesTheBubbles() {
        MainActivity activity = launchWithAccelerometer();
        View horizontalBubble = activity.findViewById(R.id.s_1_bubble);
        View verticalBubble = activity.findViewById(R.id.s_2_bubble);
        View roundBubble = activity.findViewById(R.id.m_bubble);
        View roundVial = activity.findViewById(R.id.main_bubble);

        sample(1f, 9.7f, 0.5f);
        // The values agree with atan(1/9.7) ≈ 5.89° and atan(9.7/0.5) ≈ 87.05°, rounded to two
        // decimals.
        assertEquals("5.89° 87.05°", readout(activity));
        float firstX = horizontalBubble.getTranslationX();
        assertTrue(firstX > 0);
        // 87.05° is clamped to 25°, which moves the bubble a whole half-height up.
        assertEquals(-activity.findViewById(R.id.sec_2_bubble).getHeight() / 2, verticalBubble.getTranslationY(), 1f);
        // The round bubble's largest travel is the vial's half-height minus the bubble's
        // half-width. The halves use integer division, which is why the checks allow 1f of slack.
        float radius = roundVial.getHeight() / 2 - roundBubble.getWidth() / 2;
        assertEquals(radius, Math.hypot(roundBubble.getTranslationX(), roundBubble.getTranslationY()), 1f);

        sample(2f, 9.6f, 1f);
        assertEquals("11.77° 84.05°", readout(activity));
        // The x angle rises from 5.89° to 11.77° (atan(2/9.6)), and the horizontal bubble moves
        // further right because neither value reaches the 25° clamp.
        assertTrue(horizontalBubble.getTranslationX() > firstX);

        // Lying flat, both axes come from the screen's tilt out of the horizontal.
        sample(0.5f, 1f, 9.7f);
        // 2.95° ≈ atan(0.5/9.7) and 5.89° ≈ atan(1/9.7).
        assertEquals("2.95° 5.89°", readout(activity));
    }

    @Test
    public void snappedOrientationSwapsTheAxesAndUnknownOrientationIsIgnored() {
        MainActivity activity = launchWithAccelerometer();
        // Turned on its side: the OrientationEventListener snaps to 270, so ui_rotation is 90.
        sample(9.7f, 1f, 0.5f);
        // Compared with the upright reading, the pair is swapped: x now shows atan(9.7/0.5).
        assertEquals("87.05° 5.89°", readout(activity));

        // Flat gives ORIENTATION_UNKNOWN; a diagonal reading then stays within 60° of 270.
        sample(0.5f, 1f, 9.7f);
        sample(6.9f, 6.9f, 0.5f);
        // The axes stay swapped: 85.86° ≈ atan(6.9/0.5) and 45.00° = atan(6.9/6.9).
        assertEquals("85.86° 45.00°", readout(activity));
    }

    @Test
    public void withoutAccelerometerTheScreenOpensAndNothingListens() {
        MainActivity activity = launch();
        assertNotNull(activity.findViewById(R.id.angle_x));
        // With no accelerometer present, no listener is registered with the sensor manager.
        assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
    }

    @Test
    public void calibrationZeroesTheReadoutIsKeptAndCanBeReset() {
        MainActivity activity = launchWithAccelerometer();
        sample(1f, 9.7f, 0.5f);
        // Calibrating at the current angle makes the next identical reading show zero on both
        // axes.
        click(activity, R.id.set_calibration_view);
        sample(1f, 9.7f, 0.5f);
        assertEquals("0.00° 0.00°", readout(activity));

        // A second activity instance reads the same offsets back from preferences, so calibration
        // outlives the activity that set it.
        MainActivity reopened = launch();
        sample(1f, 9.7f, 0.5f);
        assertEquals("0.00° 0.00°", readout(reopened));

        click(reopened, R.id.reset_calibration_view);
        sample(1f, 9.7f, 0.5f);
        assertEquals("5.89° 87.05°", readout(reopened));
        // The default of 1f makes the check fail if the key were removed, so a reset must store 0
        // explicitly.
        assertEquals(0f, reopened.getPreferences(Context.MODE_PRIVATE).getFloat("PREF_DEF_X", 1f), 0f);
    }

    @Test
    public void storedCalibrationOfTheWrongTypeIsResetToZero() {
        // getPreferences stores data in a file named after the activity's local class name, so
        // this write seeds the file the activity reads.
        context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
                .putString("PREF_DEF_X", "level").commit();
        MainActivity activity = launchWithAccelerometer();
        SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
        assertEquals(0f, preferences.getFloat("PREF_DEF_X", 1f), 0f);
        // The Y offset is also expected to be 0, even though only X was seeded.
        assertEquals(0f, preferences.getFloat("PREF_DEF_Y", 1f), 0f);
    }

    @Test
    public void lockFreezesTheReadoutWhileCalibrationTakesTheLiveAngle() {
        MainActivity activity = launchWithAccelerometer();
        ImageView icon = (ImageView) activity.findViewById(R.id.lock_screen_button);
        View horizontalBubble = activity.findViewById(R.id.s_1_bubble);
        assertEquals("Unlocked", text(activity, R.id.lock_screen_txt));
        sample(1f, 9.7f, 0.5f);
        float bubbleX = horizontalBubble.getTranslationX();

        click(activity, R.id.lock_screen_view);
        assertEquals("Locked", text(activity, R.id.lock_screen_txt));
        // getCreatedFromResId shows which drawable resource the icon was loaded from.
        assertEquals(R.drawable.ic_action_lock_screen, shadowOf(icon.getDrawable()).getCreatedFromResId());
        sample(2f, 9.6f, 1f);
        // While locked, the readout keeps the first sample's angles even though the sensor reports
        // a new reading.
        assertEquals("5.89° 87.05°", readout(activity));
        assertEquals(bubbleX, horizontalBubble.getTranslationX(), 0f);
        // Calibrating while locked takes the live reading (2, 9.6, 1) rather than the frozen one,
        // which the zeros after unlocking confirm.
        click(activity, R.id.set_calibration_view);

        click(activity, R.id.lock_screen_view);
        assertEquals("Unlocked", text(activity, R.id.lock_screen_txt));
        assertEquals(R.drawable.ic_action_unlock_screen, shadowOf(icon.getDrawable()).getCreatedFromResId());
        sample(2f, 9.6f, 1f);
        assertEquals("0.00° 0.00°", readout(activity));
    }

    @Test
    public void snapshotIsSavedAsJpegAndSharedThroughTheFileProvider() throws Exception {
        MainActivity activity = launchWithAccelerometer();
        click(activity, R.id.screen_snapshot_view);

        // The snapshot is expected as temp_file.jpg in the external cache directory.
        File target = new File(activity.getExternalCacheDir(), "temp_file.jpg");
        byte[] head = new byte[2];
        FileInputStream in = new FileInputStream(target);
        assertEquals(2, in.read(head));
        in.close();
        assertEquals((byte) 0xFF, head[0]);
        // Every JPEG file starts with the start-of-image marker bytes 0xFF 0xD8.
        assertEquals((byte) 0xD8, head[1]);

        // The share goes through a chooser that wraps an ACTION_SEND intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // The image is shared as a content URI under the FileProvider authority, not as a plain
        // file path.
        assertEquals("com.brivora.laserleveltools.fileProvider", uri.getAuthority());

        // A directory now stands where the file goes, so the next snapshot cannot be written and
        // no chooser is expected.
        assertTrue(target.delete() && target.mkdir());
        click(activity, R.id.screen_snapshot_view);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backShowsExitDialogThatCancelsOrFinishes() {
        MainActivity activity = launch();
        activity.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Cancel only closes the dialog and leaves the activity running.
        dialog.findViewById(R.id.exit_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        Dialog again = ShadowDialog.getLatestDialog();
        // Each back press builds a new ExitApps dialog, so the second dialog is a different
        // object.
        assertNotEquals(dialog, again);
        again.findViewById(R.id.exit_ok).performClick();
        assertFalse(again.isShowing());
        // OK closes the dialog and then finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
