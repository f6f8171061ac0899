/*
 * Builds and shows the dialog inside the constructor. The list's pick callback dismisses first and
 * then reports the group. The outside area, the close icon and the back key only dismiss and never
 * call the listener. The adapter is told which groups are already selected before the dialog is
 * shown.
 */
package com.belvivan.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.media3.common.Tracks;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvivan.R;
import com.belvivan.adapter.player.AdapterAudioDescPlayer;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Full-screen side sheet listing the audio track groups. Picking one closes the sheet and reports
 * the group; the selected group is highlighted when the sheet opens.
 */
public class AudioDescDialog {

    /**
     * trackGroups must not be null; listener may be null.
     */
    public AudioDescDialog(Activity activity, ArrayList<Tracks.Group> trackGroups, AudioDescDialogListener listener) {
        Dialog dialog = new Dialog(activity, R.style.TransparentDialog);
        // requireNonNull throws if the dialog has no window. FLAG_FULLSCREEN hides the status bar
        // while the sheet is open.
        Objects.requireNonNull(dialog.getWindow())
                .setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_player_audiodesc);

        // The outside area and the close icon are optional in the layout, so each listener is
        // attached only when its view exists.
        View vOutside = dialog.findViewById(R.id.v_outside_dismiss);
        if (vOutside != null) vOutside.setOnClickListener(v -> dialog.dismiss());
        View ivClose = dialog.findViewById(R.id.iv_close);
        if (ivClose != null) ivClose.setOnClickListener(v -> dialog.dismiss());
        // Only the key-up of back dismisses, and that event is consumed. Returning false lets
        // every other key, such as D-pad moves through the list, go on to normal handling.
        dialog.setOnKeyListener((d, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                dialog.dismiss();
                return true;
            }
            return false;
        });

        RecyclerView recyclerView = dialog.findViewById(R.id.recycler_v);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        AdapterAudioDescPlayer adapter = new AdapterAudioDescPlayer(activity, trackGroups, (group, position) -> {
            dialog.dismiss();
            if (listener != null) listener.onSubmit(group);
        });
        recyclerView.setAdapter(adapter);
        // Each group whose isSelected is true is passed to select in list order. For example, with
        // only index 2 selected, only select(2) runs.
        for (int i = 0; i < trackGroups.size(); i++) {
            if (trackGroups.get(i).isSelected()) adapter.select(i);
        }

        // The transparent background and the MATCH_PARENT size set after show make the sheet cover
        // the whole screen.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }

    public interface AudioDescDialogListener {
        void onSubmit(Tracks.Group group);
    }
}
