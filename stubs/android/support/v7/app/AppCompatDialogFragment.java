/*
 * Stand-in for the support library's v7 AppCompatDialogFragment, because the v7 library is not
 * served here: a plain support-v4 DialogFragment.
 */
package android.support.v7.app;

import android.support.v4.app.DialogFragment;

/**
 * Its dialog is a plain Dialog, not the library's AppCompatDialog.
 */
public class AppCompatDialogFragment extends DialogFragment {
}
