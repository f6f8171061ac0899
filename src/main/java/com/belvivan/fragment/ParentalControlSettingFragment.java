/*
 * Changes the parental PIN for the current user. A tap on save checks the three fields in order on
 * the UI thread. A background task then loads the Parental row for the user id from SharedPref and
 * compares the old PIN with the stored password, or with "0000" when none is stored. If they
 * match, it inserts or updates the row. Every outcome is reported by a toast posted back to the UI
 * thread.
 */
package com.belvivan.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.belvivan.R;
import com.belvivan.Util.SharedPref;
import com.belvivan.database.AppDatabase;
import com.belvivan.item.Parental;

public class ParentalControlSettingFragment extends Fragment {

    private EditText tvOldPassword;
    private EditText tvNewPassword;
    private EditText tvConfirmPassword;
    private Button btSavePassword;
    private Context context;
    private AppDatabase db;
    private SharedPref sharedPref;

    public ParentalControlSettingFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_parental_control_setting, container, false);

        tvOldPassword = mView.findViewById(R.id.tv_old_password);
        tvNewPassword = mView.findViewById(R.id.tv_new_password);
        tvConfirmPassword = mView.findViewById(R.id.tv_confirm_password);
        btSavePassword = mView.findViewById(R.id.bt_save_password);

        context = getContext();
        // The database handle and SharedPref are built each time the view is created and used
        // later in handleSavePassword.
        db = AppDatabase.getDatabase(context);
        sharedPref = new SharedPref(context);

        if (btSavePassword != null) {
            btSavePassword.setOnClickListener(v -> handleSavePassword());
        }

        return mView;
    }

    private void handleSavePassword() {
        // Returns early when the fragment is detached, because the toasts and the UI callbacks
        // need both the context and the activity.
        if (context == null || getActivity() == null) return;

        // Values are trimmed, so input made only of spaces counts as empty; a missing field reads
        // as "".
        String oldPin = tvOldPassword != null ? tvOldPassword.getText().toString().trim() : "";
        String newPin = tvNewPassword != null ? tvNewPassword.getText().toString().trim() : "";
        String confirmPin = tvConfirmPassword != null ? tvConfirmPassword.getText().toString().trim() : "";

        // The checks run in order and stop at the first failure, focusing the field at fault;
        // nothing checks the length or digits of the PIN.
        if (oldPin.isEmpty()) {
            Toast.makeText(context, "Please enter your current PIN", Toast.LENGTH_SHORT).show();
            if (tvOldPassword != null) tvOldPassword.requestFocus();
            return;
        }

        if (newPin.isEmpty()) {
            Toast.makeText(context, "Please enter a new PIN", Toast.LENGTH_SHORT).show();
            if (tvNewPassword != null) tvNewPassword.requestFocus();
            return;
        }

        if (confirmPin.isEmpty()) {
            Toast.makeText(context, "Please confirm your new PIN", Toast.LENGTH_SHORT).show();
            if (tvConfirmPassword != null) tvConfirmPassword.requestFocus();
            return;
        }

        // Example: new "1234" and confirm "1243" fail here and put focus on the confirm field.
        if (!newPin.equals(confirmPin)) {
            Toast.makeText(context, "New PIN and Confirm PIN do not match", Toast.LENGTH_SHORT).show();
            if (tvConfirmPassword != null) tvConfirmPassword.requestFocus();
            return;
        }

        // The user id is read on the UI thread and captured by the task; with no SharedPref it is
        // "".
        String currentUserId = sharedPref != null ? sharedPref.getUserId() : "";

        // Database operations on background thread
        AsyncTask.execute(() -> {
            try {
                Parental parental = db.parentalDao().getParentalByUserId(currentUserId);
                String savedPin = "0000"; // Default PIN
                
                // "0000" is compared only when no row exists or its stored password is null or
                // empty.
                if (parental != null && parental.getPassword() != null && !parental.getPassword().isEmpty()) {
                    savedPin = parental.getPassword();
                }

                // Verify Current PIN
                if (!oldPin.equals(savedPin)) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> Toast.makeText(context, "Invalid current PIN. Please try again.", Toast.LENGTH_SHORT).show());
                    }
                    return;
                }

                // Save new PIN
                if (parental == null) {
                    Parental newParental = new Parental(currentUserId, newPin);
                    db.parentalDao().insert(newParental);
                } else {
                    db.parentalDao().updatePassword(currentUserId, newPin);
                }

                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        Toast.makeText(context, "Parental PIN Updated Successfully!", Toast.LENGTH_SHORT).show();
                        // The fields are cleared only after a successful write.
                        if (tvOldPassword != null) tvOldPassword.setText("");
                        if (tvNewPassword != null) tvNewPassword.setText("");
                        if (tvConfirmPassword != null) tvConfirmPassword.setText("");
                    });
                }

            } catch (Exception e) {
                if (getActivity() != null) {
                    // Any failure, from the read or the write, shows the exception message.
                    getActivity().runOnUiThread(() -> Toast.makeText(context, "Error updating PIN: " + e.getMessage(), Toast.LENGTH_SHORT).show());
                }
            }
        });
    }
}
