/*
 * Shows a cancelable, untitled exit-confirmation dialog whose cancel button closes it, and exposes
 * the confirm view so the caller can attach its own action after showDialog returns.
 */
package com.brivora.laserleveltools.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;

import com.brivora.laserleveltools.R;

public class ExitApps {
    Dialog dialog;
    /**
     * Null until showDialog runs; each call replaces it with the new dialog's view.
     */
    public View exit_ok;

    public ExitApps() {
    }

    public void showDialog(Activity activity) {
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.exit_apps);
        dialog.findViewById(R.id.exit_cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        exit_ok = dialog.findViewById(R.id.exit_ok);

        dialog.show();
    }

    /**
     * Requires an earlier showDialog call, since dialog is only assigned there.
     */
    public void cancelDialog(){
        dialog.cancel();
    }
}
