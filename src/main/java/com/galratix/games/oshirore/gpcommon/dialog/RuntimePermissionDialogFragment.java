/*
 * Tells the user that a named runtime permission is missing and offers a single button that opens
 * this app's system settings page, where the permission can be granted. The permission name comes
 * from the fragment arguments and starts the message text.
 */
package com.galratix.games.oshirore.gpcommon.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;

public class RuntimePermissionDialogFragment extends DialogFragment {
    private static final String TAG = RuntimePermissionDialogFragment.class.getSimpleName();
    private static final String ARG_PERMISSION_NAME = "permission_name";
    
    /**
     * The permission string is kept in the arguments so it survives the framework recreating the
     * fragment.
     */
    public static RuntimePermissionDialogFragment newInstance(@NonNull String permission) {
        RuntimePermissionDialogFragment fragment = new RuntimePermissionDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PERMISSION_NAME, permission);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String permission = getArguments().getString(ARG_PERMISSION_NAME);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity())
                .setMessage(permission + " の権限がないので、アプリ情報の権限から設定してください。")
                .setPositiveButton("アプリ情報", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                        // The hosting activity is finished first. The settings screen is then
                        // launched with FLAG_ACTIVITY_NEW_TASK so it opens as its own task, and
                        // the package: URI selects this app's details page.
                        getActivity().finish();
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + getActivity().getPackageName()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getActivity().startActivity(intent);
                    }
                });
        return dialogBuilder.create();

    }
}
