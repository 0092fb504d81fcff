package com.miviza.snsplussdk.snssdk.dialog;

import android.app.DialogFragment;

/**
 * Base of the SDK's dialogs.
 */
public class BaseDialogFragment extends DialogFragment {
}
