/*
 * Draws a three-vial spirit level from accelerometer readings: a horizontal tube, a vertical tube
 * and a round bubble. onCreate reads the display density, looks up the accelerometer and builds an
 * orientation listener that keeps ui_rotation current. onViewCreated loads the calibration
 * offsets, sizes the vials from the screen width and wires the lock, calibration and snapshot
 * buttons. onResume and onPause register and unregister both listeners, and each sensor event
 * turns filtered gravity into vial angles, adds the offsets and moves the bubbles. scale must be
 * set in onCreate before onViewCreated uses it.
 */
package com.brivora.laserleveltools.bubble;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brivora.laserleveltools.R;
import com.brivora.laserleveltools.uniti.SaveScreen;

import java.text.DecimalFormat;

public class Bubble3InOne extends Fragment {
    private RelativeLayout main_bubble;
    private ImageView s_1_bubble;
    private ImageView s_2_bubble;
    private ImageView m_bubble;
    private RelativeLayout sec_1_bubble_view;
    private RelativeLayout sec_2_bubble_view;
    private OrientationEventListener mOrientationListener;
    /**
     * Device orientation snapped to 0, 90, 180 or 270, starting at 0; it only changes once a
     * reading moves more than 60 degrees away from it.
     */
    private int current_orientation;
    static final String TAG = "Bubble3InOne";
    private TextView angle_x;
    private TextView angle_y;
    private SensorManager mSensorManager = null;
    private Sensor mSensorAccelerometer = null;
    /**
     * Smoothing weight: each filtered gravity value is half the previous value and half the new
     * reading.
     */
    private final float sensor_alpha = 0.5f;
    /**
     * Filtered gravity, starting at zero; the first event yields half the raw vector, which leaves
     * every atan2 angle unchanged because all three components are scaled alike.
     */
    private float[] gravity = new float[3];
    private float tilt_angle_z = 0;
    private float tilt_angle_y = 0;
    private float tilt_angle_x = 0;
    /**
     * When true, the listener still computes readings but neither moves the bubbles nor updates
     * the labels.
     */
    private boolean lock_screen = false;
    ImageView lock_screen_button;
    private DecimalFormat decF = new DecimalFormat("#0.00");
    /**
     * Calibrated vial angles in degrees: raw reading plus the stored offset.
     */
    private float sec_1_bubble = 0;
    private float sec_2_bubble = 0;
    /**
     * Always 0, 90, 180 or 270, because it is derived only from multiples of 90; it picks the
     * angle formula in the sensor listener.
     */
    private int ui_rotation;
    private final static String PREF_DEF_X = "PREF_DEF_X";
    private final static String PREF_DEF_Y = "PREF_DEF_Y";
    /**
     * Raw angles before calibration, kept so the set-calibration button can cancel the current
     * pose.
     */
    private float sec_1_bubble_ = 0;
    private float sec_2_bubble_ = 0;
    /**
     * Offsets added to each raw reading, persisted under PREF_DEF_X and PREF_DEF_Y.
     */
    private float def_x = 0;
    private float def_y = 0;
    private float scale;

    public Bubble3InOne() {
    }

    public static Bubble3InOne newInstance() {
        return new Bubble3InOne();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bubble3inone, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Preferences are scoped to the host activity, so the calibration survives restarts; if
        // reading fails, both stored offsets are reset to 0.
        final SharedPreferences sp = getActivity().getPreferences(Context.MODE_PRIVATE);
        try {
            def_x = sp.getFloat(PREF_DEF_X, 0);
            def_y = sp.getFloat(PREF_DEF_Y, 0);
        } catch (Exception e) {
            e.printStackTrace();
            sp.edit().putFloat(PREF_DEF_X, 0).putFloat(PREF_DEF_Y, 0).apply();
        }

        view.findViewById(R.id.reset_calibration_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears both the stored and the in-memory offsets, so the next sensor event shows
                // raw angles.
                sp.edit().putFloat(PREF_DEF_X, 0).putFloat(PREF_DEF_Y, 0).apply();
                def_x = 0;
                def_y = 0;
            }
        });

        view.findViewById(R.id.set_calibration_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Negating the raw readings makes the next calibrated sum zero: a raw 1.5 gives an
                // offset of -1.5 and a label of 0.00°.
                def_x = -sec_1_bubble_;
                def_y = -sec_2_bubble_;

                sp.edit().putFloat(PREF_DEF_X, def_x).putFloat(PREF_DEF_Y, def_y).apply();
            }
        });

        DisplayMetrics met = getResources().getDisplayMetrics();
        int widthPixels = met.widthPixels;
        int heightPixels = met.heightPixels;
        Log.i(TAG, "widthPixels=" + widthPixels + " heightPixels=" + heightPixels);
        // For example, 2340/1080 is 2.17 and keeps the large vials, while 1920/1080 is 1.78 and
        // selects the smaller sizes below.
        float ratio = (float) heightPixels / widthPixels;

        angle_x = view.findViewById(R.id.angle_x);
        angle_y = view.findViewById(R.id.angle_y);
        s_1_bubble = view.findViewById(R.id.s_1_bubble);
        s_2_bubble = view.findViewById(R.id.s_2_bubble);
        m_bubble = view.findViewById(R.id.m_bubble);

        ViewGroup.LayoutParams sec_1_bubble_params;
        ViewGroup.LayoutParams sec_2_bubble_params;
        ViewGroup.LayoutParams main_bubble_params;

        sec_1_bubble_view = view.findViewById(R.id.sec_1_bubble);
        sec_2_bubble_view = view.findViewById(R.id.sec_2_bubble);

        // 20 dp in pixels, plus 0.5; at density 3 and width 1080 this is 60.5, so vial_unit is
        // about 101.95 px.
        float margin = 20 * scale + 0.5f;
        // One unit of vial size is a tenth of the screen width less the margin. All vial dimensions
        // below are multiples of it.
        float vial_unit = (widthPixels - margin) / 10;
        float sec_1_bubble_width = 10;
        float sec_1_bubble_height = 1.4f;
        float sec_2_bubble_size = 10;
        float main_bubble_size = 8.2f;

        sec_1_bubble_params = sec_1_bubble_view.getLayoutParams();
        // Shorter screens get smaller bubble vials
        if (ratio <= 1.8f) {
            sec_1_bubble_width = 8.0f;
            sec_1_bubble_height = 1.2f;
            sec_2_bubble_size = 8.0f;
            main_bubble_size = 7.6f;
        }
        // With vial_unit 101.95 the horizontal tube is 1019 by 142 px; the int casts truncate.
        sec_1_bubble_params.height = (int) (sec_1_bubble_height * vial_unit);
        sec_1_bubble_params.width = (int) (sec_1_bubble_width * vial_unit);
        sec_1_bubble_view.setLayoutParams(sec_1_bubble_params);

        sec_2_bubble_params = sec_2_bubble_view.getLayoutParams();
        sec_2_bubble_params.height = (int) (sec_2_bubble_size * vial_unit);
        // The vertical tube's thickness reuses the horizontal tube's height, so both tubes are
        // equally thick.
        sec_2_bubble_params.width = (int) (sec_1_bubble_height * vial_unit);
        sec_2_bubble_view.setLayoutParams(sec_2_bubble_params);

        main_bubble = view.findViewById(R.id.main_bubble);
        main_bubble_params = main_bubble.getLayoutParams();
        main_bubble_params.height = (int) (main_bubble_size * vial_unit);
        main_bubble_params.width = (int) (main_bubble_size * vial_unit);
        main_bubble.setLayoutParams(main_bubble_params);

        // The bubble's diameter equals the tube thickness, so it fills the tube's cross-section.
        ViewGroup.LayoutParams m_bubble_params = m_bubble.getLayoutParams();
        m_bubble_params.height = (int) (sec_1_bubble_height * vial_unit);
        m_bubble_params.width = (int) (sec_1_bubble_height * vial_unit);
        m_bubble.setLayoutParams(m_bubble_params);

        final View lock_screen_view = view.findViewById(R.id.lock_screen_view);
        final TextView lock_screen_txt = view.findViewById(R.id.lock_screen_txt);
        lock_screen_txt.setText(getText(lock_screen ? R.string.str_locked : R.string.str_unlocked));
        lock_screen_button = view.findViewById(R.id.lock_screen_button);
        lock_screen_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lock_screen = !lock_screen;
                lock_screen_button.setImageResource(lock_screen ? R.drawable.ic_action_lock_screen : R.drawable.ic_action_unlock_screen);
                lock_screen_txt.setText(getText(lock_screen ? R.string.str_locked : R.string.str_unlocked));
            }
        });

        final View mContainer = view.findViewById(R.id.container_3inone);
        final SaveScreen mSaveScreen = new SaveScreen();
        view.findViewById(R.id.screen_snapshot_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The drawing cache renders the container into a bitmap; it is disabled and
                // destroyed after sharing so the next tap captures a fresh image.
                mContainer.setDrawingCacheEnabled(true);
                Bitmap bitmap = mContainer.getDrawingCache();
                Uri uri = mSaveScreen.save2file(getActivity(), bitmap);
                // save2file returning null shares nothing.
                if (uri != null) {
                    Log.i(TAG, "file temp location = " + uri.getPath());

                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("image/jpeg");
                    sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    getActivity().startActivity(Intent.createChooser(sendIntent, "Share Image"));
                }

                mContainer.setDrawingCacheEnabled(false);
                mContainer.destroyDrawingCache();
            }
        });

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read here because onViewCreated, which needs it, runs after onCreate.
        scale = getResources().getDisplayMetrics().density;
        mSensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        // Without an accelerometer, mSensorAccelerometer stays null, onResume registers nothing
        // and the bubbles never move.
        if (mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
            mSensorAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
        mOrientationListener = new OrientationEventListener(getContext()) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation == ORIENTATION_UNKNOWN) {
                    return;
                }
                // The difference wraps around 360: 350 against 0 gives 10, so the orientation is
                // kept.
                int diff = Math.abs(orientation - current_orientation);
                if (diff > 180)
                    diff = 360 - diff;
                if (diff > 60) { // 滤波
                    // Rounds to the nearest quarter turn: 70 becomes 90, and 320 becomes 360 and
                    // then 0.
                    int newOrientation = ((orientation + 45) / 90 * 90) % 360;
                    if (newOrientation != current_orientation) {
                        current_orientation = newOrientation;
                    }
                }
                // Adds the display's own rotation; for example, device 90 with display 0 gives
                // result 90 and ui_rotation 270.
                int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
                int degrees = 0;
                switch (rotation) {
                    case Surface.ROTATION_0:
                        degrees = 0;
                        break;
                    case Surface.ROTATION_90:
                        degrees = 90;
                        break;
                    case Surface.ROTATION_180:
                        degrees = 180;
                        break;
                    case Surface.ROTATION_270:
                        degrees = 270;
                        break;
                }
                int result = (current_orientation + degrees) % 360;
                ui_rotation = (360 - result) % 360;
            }
        };
    }

    private SensorEventListener accelerometerListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Low-pass filter that damps jitter before the angles are taken.
            gravity[0] = sensor_alpha * gravity[0] + (1 - sensor_alpha) * event.values[0];
            gravity[1] = sensor_alpha * gravity[1] + (1 - sensor_alpha) * event.values[1];
            gravity[2] = sensor_alpha * gravity[2] + (1 - sensor_alpha) * event.values[2];
            // Each angle is in degrees from -180 to 180; lying flat face-up, gravity is about (0,
            // 0, 9.81), so tilt_angle_x and tilt_angle_y are both -90.
            tilt_angle_z = (float) (Math.atan2(-gravity[0], gravity[1]) * 180 / Math.PI);
            tilt_angle_y = (float) (Math.atan2(-gravity[2], gravity[1]) * 180 / Math.PI);
            tilt_angle_x = (float) (Math.atan2(-gravity[2], gravity[0]) * 180 / Math.PI);
            Log.i(TAG, "x=" + tilt_angle_x + " y=" + tilt_angle_y + " z=" + tilt_angle_z);
            // |pitch| is under 35 only while |gravity[2]| is below about 6.87, i.e. the screen is
            // nearer upright than flat; flat face-up gives -45 and takes the else branch.
            float pitch = (float) (Math.atan2(-gravity[2], 9.81f) * 180 / Math.PI);
            if (Math.abs(pitch) < 35) {
                // Each rotation case maps the tilt angles onto the vials as the user sees them;
                // for example, at 0 a roll making tilt_angle_z 10 puts the horizontal reading at
                // -10.
                if (ui_rotation == 0) {
                    sec_1_bubble = -tilt_angle_z;
                    if (tilt_angle_y > 0)
                        sec_2_bubble = 90 - tilt_angle_y;
                    else
                        sec_2_bubble = 90 + tilt_angle_y;
                } else if (ui_rotation == 90) {
                    if (tilt_angle_x > 0)
                        sec_1_bubble = 90 - tilt_angle_x;
                    else
                        sec_1_bubble = 90 + tilt_angle_x;
                    sec_2_bubble = 90 + tilt_angle_z;
                } else if (ui_rotation == 180) {
                    if (tilt_angle_z > 0)
                        sec_1_bubble = tilt_angle_z - 180;
                    else
                        sec_1_bubble = tilt_angle_z + 180;
                    if (tilt_angle_y > 0)
                        sec_2_bubble = -90 - (tilt_angle_y - 180);
                    else
                        sec_2_bubble = -90 - (-tilt_angle_y - 180);
                } else if (ui_rotation == 270) {
                    if (tilt_angle_x > 0)
                        sec_1_bubble = 180 - tilt_angle_x + -90;
                    else
                        sec_1_bubble = tilt_angle_x + 180 + -90;
                    sec_2_bubble = 90 - tilt_angle_z;
                }
            } else {
                // Lying flat, -90 + 90 puts both readings at zero.
                sec_1_bubble = 90 + tilt_angle_x;
                sec_2_bubble = 90 + tilt_angle_y;
            }
            sec_1_bubble_ = sec_1_bubble;
            sec_2_bubble_ = sec_2_bubble;
            sec_1_bubble = sec_1_bubble_ + def_x;
            sec_2_bubble = sec_2_bubble_ + def_y;
            // Sizes are read each event and are zero before layout, which leaves the bubbles at
            // their centre.
            int sec_1_bubble_view_half_width = sec_1_bubble_view.getWidth() / 2;
            int sec_2_bubble_view_half_height = sec_2_bubble_view.getHeight() / 2;
            int main_r = main_bubble.getHeight() / 2;
            int bubble_r = m_bubble.getWidth() / 2;
            // Travel radius: how far the small bubble's centre may move while it stays inside the
            // ring.
            float r = main_r - bubble_r;
            float max_angle = 25;
            float x = sec_1_bubble;
            float y = sec_2_bubble;
            // Only the tube readings are clamped to ±25; the round bubble is limited by k below.
            x = x > max_angle ? max_angle : x < -max_angle ? -max_angle : x;
            y = y > max_angle ? max_angle : y < -max_angle ? -max_angle : y;
            // Dividing degrees by 25 (× 20 / 500) puts 25° at the tube's end: with half-width 509,
            // 10° moves 203.6 px.
            float x1 = x * 20 * sec_1_bubble_view_half_width / 500;
            float y1 = y * 20 * sec_2_bubble_view_half_height / 500;
            float X = sec_1_bubble * 20 * main_r / 500;
            float Y = sec_2_bubble * 20 * main_r / 500;
            // Keep the main bubble inside its circle
            float len = (float) Math.sqrt(Math.pow(X, 2) + Math.pow(Y, 2));
            float k = 1;
            if (len > r) {
                k = r / len;
            }
            ObjectAnimator xtr1 = ObjectAnimator.ofFloat(s_1_bubble, View.TRANSLATION_X, x1);
            // Negated because screen y grows downward while positive readings should move the
            // bubble up.
            ObjectAnimator ytr1 = ObjectAnimator.ofFloat(s_2_bubble, View.TRANSLATION_Y, -y1);
            ObjectAnimator xtr = ObjectAnimator.ofFloat(m_bubble, View.TRANSLATION_X, X * k);
            ObjectAnimator ytr = ObjectAnimator.ofFloat(m_bubble, View.TRANSLATION_Y, -Y * k);
            AnimatorSet animSet = new AnimatorSet();
            animSet.playTogether(xtr, ytr, xtr1, ytr1);
            // Zero duration applies the new positions at once, with no easing between events.
            animSet.setDuration(0);
            // While locked, sec_1_bubble_ and sec_2_bubble_ still update, so calibration uses the
            // live pose even though the display is frozen.
            if (!lock_screen) {
                animSet.start();
                angle_x.setText(decF.format(sec_1_bubble) + "°");
                angle_y.setText(decF.format(sec_2_bubble) + "°");
            }

        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // Stops sensor delivery and orientation updates while the fragment is not visible.
        if (mSensorManager != null)
            mSensorManager.unregisterListener(accelerometerListener);
        mOrientationListener.disable();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mSensorAccelerometer != null) {
            // Updates arrive at the UI rate, which sets how often the bubbles are redrawn.
            mSensorManager.registerListener(accelerometerListener, mSensorAccelerometer,
                    SensorManager.SENSOR_DELAY_UI);
        }
        mOrientationListener.enable();
    }
}
