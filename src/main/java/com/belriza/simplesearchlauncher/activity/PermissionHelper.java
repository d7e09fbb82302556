/*
 * Holds back implicit call intents until the CALL_PHONE permission is granted.
 * checkIntentPermission stores an ACTION_CALL intent that has no component, shows
 * CallPermissionDialogFragment and returns false when the permission is missing. The dialog's
 * grant button requests the permission with the helper's request code. The activity must forward
 * its permission result to handleRequestPermissionsResult, which starts the stored intent only if
 * the code matches and the first result is granted.
 */
package com.belriza.simplesearchlauncher.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;

import com.zenui.theme.launcher.asus.R;

public class PermissionHelper {

    /**
     * handleRequestPermissionsResult reports every result with this code as handled, so the host
     * activity should not reuse it for other requests.
     */
    private final int mCallRequestCode;

    /**
     * Holds at most one intent: a second blocked call replaces the first, and any permission
     * result clears it.
     */
    private Intent mPendingCallIntent;

    public PermissionHelper(int callRequestCode) {
        mCallRequestCode = callRequestCode;
    }

    /**
     * true means the intent can be started now; false means the dialog was shown and the intent is
     * pending. Intents with a component, other actions, or an already granted permission all give
     * true.
     */
    public boolean checkIntentPermission(Activity activity, Intent intent) {
        boolean good = true;
        if (intent.getComponent() == null && Intent.ACTION_CALL.equals(intent.getAction())) {
            // No component means a non-launcher intent
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE)
                    != PackageManager.PERMISSION_GRANTED) {
                // If it is a call intent, check to see if we have call intent permission. If not,
                // store the pending intent and ask for permission.
                CallPermissionDialogFragment dialog = CallPermissionDialogFragment.newInstance(
                        mCallRequestCode);
                dialog.show(activity.getFragmentManager(), "dialog");
                mPendingCallIntent = intent;
                good = false;
            }
        }
        return good;
    }

    public boolean handleRequestPermissionsResult(Activity activity, int requestCode,
            String[] permissions, int[] grantResults) {
        boolean handled = true;

        // Cleared before the request code check, so a result for an unrelated code also drops the
        // pending call.
        Intent pending = mPendingCallIntent;
        mPendingCallIntent = null;

        if (requestCode == mCallRequestCode) {
            // A denial, an empty grantResults array (a cancelled request) or no stored intent
            // starts nothing, but the result still counts as handled.
            if (pending != null && grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                activity.startActivity(pending);
            }
        } else {
            handled = false;
        }
        return handled;
    }

    public static class CallPermissionDialogFragment extends DialogFragment {

        /**
         * The class-name prefix keeps the argument key unique to this class within the Bundle.
         */
        private static final String PREFIX =
                CallPermissionDialogFragment.class.getCanonicalName();
        private static final String REQUEST_CODE_KEY = PREFIX + ".request_code_key";

        public static CallPermissionDialogFragment newInstance(int callRequestCode) {
            Bundle args = new Bundle();
            args.putInt(REQUEST_CODE_KEY, callRequestCode);

            CallPermissionDialogFragment dialog = new CallPermissionDialogFragment();
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Falls back to 0 when the argument is absent.
            final int requestCode = getArguments().getInt(REQUEST_CODE_KEY, 0);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            final View view = getActivity().getLayoutInflater()
                    .inflate(R.layout.dialog_permission_call, null);

            final Button positiveButton = (Button) view.findViewById(R.id.positive_button);
            final Button negativeButton = (Button) view.findViewById(R.id.negative_button);
            final View closeButton = view.findViewById(R.id.close_button);

            positiveButton.setText(R.string.onboarding_permission_grant_access);
            negativeButton.setText(R.string.onboarding_permission_deny_access);

            builder.setView(view);

            final Dialog dialog = builder.create();

            // Allow the dialog to take up all available space (minus whatever margins
            // are placed on it by the dialog style.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0 /*transparent totally*/));

            // Grant passes the request code from the arguments to the system prompt; the result
            // goes to the activity's onRequestPermissionsResult, not to this fragment.
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{ Manifest.permission.CALL_PHONE }, requestCode);
                    dialog.dismiss();
                }
            });

            // Deny and close both cancel without a request, so no permission result arrives and
            // the pending intent stays stored until the next result.
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });

            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });

            return dialog;
        }
    }
}
