package com.daltavel.citytaxisoftware.Utils;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * A spinner shown while a request runs. Callers show it with the activity's (platform)
 * FragmentManager and close it with cancel(). show() only queues the fragment, so cancel() may
 * come before the dialog is on screen: it is then dismissed as soon as it starts. cancel() never
 * throws, also after the state is saved and from onDestroy.
 */
public class DelayedProgressDialog extends DialogFragment {

    private boolean cancelled = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        return new ProgressBar(getActivity());
    }

    @Override
    public void onStart() {
        super.onStart();
        if (cancelled) {
            dismissAllowingStateLoss();
        }
    }

    public void cancel() {
        cancelled = true;
        // Not added yet (still queued, or never shown) or already gone with its activity: the flag
        // is all that is needed.
        if (isAdded()) {
            dismissAllowingStateLoss();
        }
    }
}
