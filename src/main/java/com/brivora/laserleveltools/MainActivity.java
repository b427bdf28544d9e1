/*
 * Puts a Bubble3InOne fragment into the activity's content view when the activity is first
 * created. A back press opens an ExitApps dialog, and that dialog's OK button closes it and
 * finishes the activity.
 */
package com.brivora.laserleveltools;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.brivora.laserleveltools.bubble.Bubble3InOne;
import com.brivora.laserleveltools.dialog.ExitApps;

public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment it already holds, so the
        // fragment is added only on a fresh start to avoid a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, Bubble3InOne.newInstance()).commit();
        }
    }

    @Override
    public void onBackPressed() {
        final ExitApps exitApps = new ExitApps();
        exitApps.showDialog(this);
        exitApps.exit_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitApps.cancelDialog();
                finish();
            }
        });
    }
}
