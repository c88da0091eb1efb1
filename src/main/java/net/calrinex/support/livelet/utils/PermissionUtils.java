package net.calrinex.support.livelet.utils;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;

import net.calrinex.support.livelet.managers.PermissionsManager;

/**
 * Generic class to handle requesting permissions
 */
public abstract class PermissionUtils {

    /**
     * Dialog explaining why a permission is needed before requesting it
     */
    public static class PermissionRationaleDialog extends DialogFragment {

        /**
         * Set to false once the permission request is made, so the activity is only finished when
         * the user cancels or dismisses the dialog.
         */
        private boolean finishOnDismiss = false;

        /**
         * Static constructor to take args into the PermissionRationaleDialog
         */
        public static PermissionRationaleDialog newInstance(int anRequestCode, boolean finishActivity) {
            Bundle args = new Bundle();
            args.putInt("requestCode", anRequestCode);
            args.putBoolean("finish", finishActivity);
            PermissionRationaleDialog fragment = new PermissionRationaleDialog();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = getArguments();
            final int requestCode = args.getInt("requestCode");
            finishOnDismiss = args.getBoolean("finish");

            final PermissionsManager permissionsManager = PermissionsManager.getInstance();
            return new AlertDialog.Builder(getActivity())
                    .setMessage(permissionsManager.getRationale(getContext(), requestCode))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(
                                    getActivity(),
                                    permissionsManager.getPermissions(requestCode),
                                    requestCode);
                            finishOnDismiss = false;
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel also notifies the manager for this request code.
                            PermissionsManager.getInstance().notifyFileAccess(requestCode);
                        }
                    }).create();
        }

        @Override
        public void onDismiss(DialogInterface dialog)
        {
            super.onDismiss(dialog);
            if (finishOnDismiss)
            {
                getActivity().finish();
            }
        }
    }

    /**
     * Helper method to check if the result from permission request contains the required permissions
     *
     * @param permissions - list of requested permissions
     * @param grantResults - list of permission request results
     * @param requiredPermissions - list of permissions that were actually required to be verified
     *
     * @return boolean - true if all required permissions were granted
     */
    public static boolean allPermissionsGranted(
            String[] permissions,
            int[] grantResults,
            String[] requiredPermissions){

        int numGranted = 0;

        // A required permission is counted once per grant found in the results. Duplicate entries
        // in the request could raise the count for one permission and hide another that is
        // missing.
        for (int i = 0; i < permissions.length; i++) {
            for (int j = 0; j < requiredPermissions.length; j++) {
                if (requiredPermissions[j].equals(permissions[i])) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        numGranted++;
                        break;
                    }
                }
            }
        }

        // With an empty required list this returns true.
        return (numGranted == requiredPermissions.length);
    }

    /**
     * Common code to deal with requesting permissions
     * If rationale should be shown, request is delegated to PermissionRationaleDialog
     * If no rationale should be shown, permissions are immediately requested
     *
     * @param activity - activity for the calling instance
     * @param requestCode - int unique to the type of permission request
     * @param finishActivity - whether the activity is finished when the rationale dialog is dismissed
     */
    public static void requestPermissionsOrShowRationale(
            AppCompatActivity activity,
            int requestCode,
            boolean finishActivity) {

        PermissionsManager permissionsManager = PermissionsManager.getInstance();

        String[] permissions = permissionsManager.getPermissions(requestCode);


        boolean showRationale = false;
        // The dialog is shown if any one permission needs a rationale; all of them are then
        // requested together.
        for (int index = 0; !showRationale && index < permissions.length; index++){
            showRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                    activity,
                    permissions[index]);
        }

        if (showRationale) {
            PermissionRationaleDialog.newInstance(
                    requestCode, finishActivity)
                    .show(activity.getSupportFragmentManager(), "dialog");
        }
        else {
            //Request the permissions directly
            ActivityCompat.requestPermissions(
                    activity,
                    permissions,
                    requestCode);
        }
    }
}
