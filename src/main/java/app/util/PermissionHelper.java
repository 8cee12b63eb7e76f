/*
 * Requests a runtime permission, first showing a rationale dialog when the platform says one is
 * due. The dialog keeps its request code and finish flag in its arguments, so a recreated fragment
 * gets them back. Pressing OK starts the request; any other dismissal shows a toast and finishes
 * the activity if the finish flag was set. isPermissionGranted then reads the outcome from the
 * permission result arrays.
 */
package app.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.resources.AppResources;

public abstract class PermissionHelper {
    public static class PermissionRationaleDialog extends androidx.fragment.app.DialogFragment {
        private boolean finishOnDismiss = false;
        public static PermissionRationaleDialog newInstance(int requestCode, boolean finishActivity) {
            Bundle args = new Bundle();
            args.putInt("requestCode", requestCode);
            args.putBoolean("finish", finishActivity);
            PermissionRationaleDialog dialog = new PermissionRationaleDialog();
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = getArguments();
            final int requestCode = args.getInt("requestCode");
            // Read from the arguments on every creation, so a dialog rebuilt after recreation
            // starts with the caller's flag again.
            finishOnDismiss = args.getBoolean("finish");
            return new AlertDialog.Builder(getActivity())
                .setMessage(AppResources.permission_rationale_location)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This requests the fine-location permission whatever permission was
                        // passed to requestPermission, and the rationale text is the location one.
                        androidx.core.app.ActivityCompat.requestPermissions(getActivity(),
                            new String[] {"android.permission.ACCESS_FINE_LOCATION"},
                            requestCode);
                        // Cleared so the dismiss that follows the OK press does not finish the
                        // activity.
                        finishOnDismiss = false;
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            if (finishOnDismiss) {
                Toast.makeText(
                    getActivity(),
                    AppResources.permission_required_toast,
                    Toast.LENGTH_SHORT).show();
                getActivity().finish();
            }
        }
    }

    public static void requestPermission(
        FragmentActivity context,
        int requestCode,
        String permission,
        boolean finishActivity)
    {
        // The platform returns true only after an earlier denial; otherwise, including the very
        // first request, the system prompt is shown directly.
        if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(context, permission)) {
            PermissionRationaleDialog dialog =
                PermissionRationaleDialog.newInstance(
                    requestCode,
                    finishActivity);
            dialog.show(context.getSupportFragmentManager(), "dialog");
        } else {
            androidx.core.app.ActivityCompat.requestPermissions(context, new String[] { permission }, requestCode);
        }
    }

    public static boolean isPermissionGranted(String[] requestedPermissions,
                                       int[] grantResults,
                                       String permission) {
        boolean result = false;
        // Only the first matching entry counts, and grantResults is read at the same index. A
        // permission absent from the arrays yields false, for example when both arrays are empty.
        for (int i = 0; i < requestedPermissions.length; i++) {
            if (permission.equals(requestedPermissions[i])) {
                result = (grantResults[i] == PackageManager.PERMISSION_GRANTED);
                break;
            }
        }

        return result;
    }
}
