/*
 * Shows a two-button prompt asking the player to review the app, with the message text supplied by
 * the caller through the fragment arguments. Choosing the positive button records the review
 * choice in PreferenceDataManager, saves it, and opens the app's store page. The negative button
 * only closes the dialog. The dialog is also dismissed whenever the fragment pauses.
 */
package com.galratix.games.oshirore.gpcommon.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.galratix.games.oshirore.gpcommon.PreferenceDataManager;

public class ReviewDialogFragment extends DialogFragment {
    private static final String TAG = ReviewDialogFragment.class.getSimpleName();
    private static final String ARG_MESSAGE = "message";
    
    /**
     * The message goes into the arguments rather than a constructor, so a fragment recreated by
     * the framework can still read it in onCreateDialog.
     */
    public static ReviewDialogFragment newInstance(@NonNull String message) {
        ReviewDialogFragment fragment = new ReviewDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String message =  getArguments().getString(ARG_MESSAGE);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton("進行評價", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                        // The review value is set and stored before the store page is launched, so
                        // it is already saved when the other activity takes over.
                        PreferenceDataManager.getInstance().setReview(1);
                        PreferenceDataManager.getInstance().store(getActivity());
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.tw.miviza.games.oshirore"));
                        getActivity().startActivity(intent);
                    }
                })
                .setNegativeButton("現在不要", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                });
        return dialogBuilder.create();

    }

    /**
     * Dismissing on pause means the prompt is gone once the user leaves the screen, instead of
     * being shown again on return.
     */
    @Override
    public void onPause() {
        super.onPause();
        dismiss();
    }
}
