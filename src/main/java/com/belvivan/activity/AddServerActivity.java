/*
 * Shows the add-server layout edge to edge and pads the root view by the system bar insets so
 * content stays clear of the status and navigation bars. Opening and closing are paired with
 * ActivityTransitionHelper.
 */
package com.belvivan.activity;

import android.os.Bundle;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.belvivan.R;
import com.belvivan.Util.ActivityTransitionHelper;

public class AddServerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window animations are set up before setContentView attaches the content.
        ActivityTransitionHelper.setupWindowAnimations(this);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_add_server);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // Padding is reapplied each time insets are dispatched, and returning the insets
            // unchanged passes them on to child views.
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish so the helper's close transition applies to this exit.
        ActivityTransitionHelper.applyCloseTransition(this);
    }
}
