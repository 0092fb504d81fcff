/*
 * Builds a title-less dialog view from the layout named "dialog_sns_errort", looked up by name
 * through ResourceUtils, and wires its "error_img" view to one handler. A tap re-runs SDK
 * initialisation through the current SNSApiFactory when the shared SdkSessionConfig records the
 * error source "from_initsdk", and in either case closes the hosting activity.
 */
package com.miviza.snsplussdk.snssdk.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.miviza.snsplussdk.open.SNSApiFactory;
import com.miviza.snsplussdk.snssdk.TransparencyActivity;
import com.miviza.snsplussdk.snssdk.config.SdkSessionConfig;
import com.miviza.snsplussdk.snssdk.utils.ResourceUtils;

/**
 * Shows that the SNS platform could not be reached. A tap on the image retries what
 * SdkSessionConfig.errorSource names and closes the SDK's activity.
 */
public class ErrorImgDialog extends BaseDialogFragment {

    public static ErrorImgDialog newInstance(String fromFlag) {
        return new ErrorImgDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title feature has to be requested before the dialog's content view is set, which
        // DialogFragment does only after onCreateView returns.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The id is resolved by name at run time; if the app has no such layout, getIdentifier
        // returns 0 and the inflate throws.
        View view = inflater.inflate(ResourceUtils.getLayoutId(getActivity(), "dialog_sns_errort"), container, false);
        // The handler casts the host to TransparencyActivity, so this dialog must be shown from
        // that activity or a tap throws ClassCastException.
        view.findViewById(ResourceUtils.getResourceId(getActivity(), "id", "error_img")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                // errorSource is read at tap time, not when the dialog was built, so the retry
                // follows whichever failure set it last.
                if ("from_initsdk".equals(SdkSessionConfig.getInstance().errorSource)) {
                    SNSApiFactory.getCurrent().initSdk();
                }
                ((TransparencyActivity) getActivity()).closeActivity();
            }
        });
        return view;
    }
}
