/*
 * Spinner progress dialog whose text is the string resource id passed as the int argument
 * "message". Subclasses such as LoadingProgressDialogFragment supply that id, and back or outside
 * touches cannot close the dialog.
 */
package jp.zenralin.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * 引数"message"の文字列リソースを表示するプログレスダイアログ
 */
public class ProgressDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(requireActivity());
        dialog.setMessage(getString(requireArguments().getInt("message")));
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        setCancelable(false);
        return dialog;
    }
}
