/*
 * Factory for the progress dialog with the loading message. The resource id goes into the
 * "message" argument, which ProgressDialogFragment reads when the dialog is built.
 */
package jp.zenralin.fragment;

import android.os.Bundle;

import jp.zenralin.R;

/**
 * 読み込み中ダイアログ
 */
public class LoadingProgressDialogFragment extends ProgressDialogFragment {

    public static LoadingProgressDialogFragment getInstance() {
        LoadingProgressDialogFragment fragment = new LoadingProgressDialogFragment();
        Bundle args = new Bundle();
        args.putInt("message", R.string.loading_dialog_message);
        fragment.setArguments(args);
        return fragment;
    }
}
