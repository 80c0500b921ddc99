/*
 * Shows a message dialog that back and outside touches cannot close. Its OK button ends the app by
 * finishing the hosting activity and the activities below it that share its task affinity.
 */
package jp.zenralin.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import jp.zenralin.R;

/**
 * アプリ終了ダイアログ。OKでアプリを終了する
 */
public class FinishApplicationDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setCancelable(false);
        return new AlertDialog.Builder(requireActivity())
                .setMessage(R.string.app_finish_dialog_message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> requireActivity().finishAffinity())
                .create();
    }
}
