/*
 * Shows a dialog that back and outside touches cannot close; OK opens the store address from the
 * string resources with an ACTION_VIEW intent. It extends the platform DialogFragment, so it lives
 * in getFragmentManager, not the support manager.
 */
package jp.zenralin.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import jp.zenralin.R;

/**
 * 強制アップデートダイアログ。ボタンでストアを開く
 */
public class ForceUpdateDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setCancelable(false);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.VersionUpDialog_Title)
                .setMessage(R.string.VersionUpDialog_Message)
                .setPositiveButton(android.R.string.ok, (dialog, which) ->
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.store_url)))))
                .create();
    }
}
