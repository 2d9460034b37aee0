/*
 * Shows a short message in a dialog fragment that closes itself after a delay or when tapped.
 * onCreateView reads the text and an optional delay from the arguments, wires taps on the root
 * view to dismiss and taps on the text to the overridable onToastClicked, then starts a background
 * thread that sleeps for the delay and posts the dismissal back through the view.
 */
package com.brilavex.moodid.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brilavex.habumusic.R;
import com.brilavex.utils.OurLogger;

public class ToastDialogFragment extends MoodIdDialogFragment {
    public static final String KEY_TOAST_TEXT = "toast_text";
    public static final String KEY_TOAST_DISMISS_INTERVAL = "toast_dismiss_interval";

    /**
     * Default delay in milliseconds, so 5000 gives a five second toast before the timer thread
     * closes it.
     */
    public static final long TOAST_DISMISS_INTERVAL = 5000;

    /**
     * Replaced in onCreateView before the timer thread starts, so the thread always sleeps for the
     * final value.
     */
    protected long dismissInterval = TOAST_DISMISS_INTERVAL;

    public static ToastDialogFragment newInstance() {
        return new ToastDialogFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.toast_dialog, container, false);
        getDialog().setOwnerActivity(getActivity());

        Bundle args = getArguments();
        String toastText = args.getString(KEY_TOAST_TEXT);
        // Only an explicit key overrides the default; the value is read as an int and widened to
        // long.
        if(args.containsKey(KEY_TOAST_DISMISS_INTERVAL)) {
            dismissInterval = args.getInt(KEY_TOAST_DISMISS_INTERVAL);
        }

        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        TextView toastTextView = (TextView) view.findViewById(R.id.toast_text);
        if(toastTextView != null) {
            toastTextView.setText(toastText); 
        }
        // Taps on the text go through onToastClicked so a subclass can react differently from a
        // tap elsewhere on the dialog.
        toastTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onToastClicked();
            }
        });

        // Sleeps off the main thread so the UI stays responsive; dismiss() is then posted back to
        // the main thread, and skipped if the dialog was already closed.
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(dismissInterval);
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isAdded()) {
                                // Plain dismiss() fails once the activity has saved its state,
                                // which can happen while the thread sleeps.
                                dismissAllowingStateLoss();
                            }
                        }
                    });
                } catch(Exception e) {
                    // An interrupted sleep lands here, and then no dismissal is posted, so the
                    // toast stays until tapped.
                    OurLogger.error("ToastDialogFragment", "Thread sleep error.", e);
                }
            }
        }.start();
        return view;
    }

    /**
     * Default reaction to a text tap is simply closing; subclasses override this hook.
     */
    protected void onToastClicked() {
        dismiss();
    }
}
