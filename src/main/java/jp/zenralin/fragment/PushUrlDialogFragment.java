/*
 * Confirmation dialog for a push message. getInstance stores the title and message as fragment
 * arguments, and onCreateDialog reads them back from there. Pressing OK calls the listener set
 * through setListener.
 */
package jp.zenralin.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * プッシュ通知で開いたときの確認ダイアログ。OKでリスナーへ通知する
 */
public class PushUrlDialogFragment extends DialogFragment {

    public interface Listener {
        interface onClickListener {
            void onPositiveButton();
        }
    }

    /**
     * Set through setListener and used only when OK is pressed, so it must be set before the user
     * can press OK.
     */
    private Listener.onClickListener mListener;

    public static PushUrlDialogFragment getInstance(String title, String message) {
        PushUrlDialogFragment fragment = new PushUrlDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(Listener.onClickListener listener) {
        mListener = listener;
    }

    /**
     * There is no negative button and the dialog stays cancelable, so back or an outside touch
     * closes it without any callback.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("title"))
                .setMessage(getArguments().getString("message"))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> mListener.onPositiveButton())
                .create();
    }
}
