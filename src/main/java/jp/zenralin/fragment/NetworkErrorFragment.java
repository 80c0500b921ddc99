/*
 * Shows a title-less error dialog that cannot be cancelled. It displays an access code and message
 * taken from its arguments, plus a re-access button that calls back into the hosting activity.
 */
package jp.zenralin.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import jp.zenralin.R;

/**
 * 通信エラーダイアログ。アクセスコードとメッセージを表示し、再アクセスボタンで呼び出し元へ通知する
 */
public class NetworkErrorFragment extends DialogFragment {

    /**
     * The number is shown as the access code. WebViewActivityTest expects 1 when start-up finds no
     * network, 4 for a received page error and 6 for a failed version check.
     */
    public enum AccessCode {
        CheckInitNetwork(1),
        LoadUrlFailure(2),
        OnPageStarted(3),
        OnReceivedError(4),
        OnReceivedException(5),
        FetchVersionCheckFailure(6);

        private final int mCode;

        AccessCode(int code) {
            mCode = code;
        }

        public int getInt() {
            return mCode;
        }
    }

    public interface NetworkErrorFragmentInterface {
        interface onClickListener {
            void onReAccessButtonClick();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.NetworkErrorDialogTheme);
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_network_error, container, false);
        // requireArguments throws if the fragment has no arguments, so the caller must supply an
        // int "accessCode" and a String "message". The format resource places the message after
        // the code: code 6 with message "500" yields text ending in "6 500".
        Bundle args = requireArguments();
        TextView accessCode = view.findViewById(R.id.accessCode);
        accessCode.setText(getString(R.string.network_error_access_code, args.getInt("accessCode"), args.getString("message")));
        // The cast fails unless the hosting activity implements
        // NetworkErrorFragmentInterface.onClickListener, so only such activities may show this
        // dialog.
        view.findViewById(R.id.buttonReAccess).setOnClickListener(v ->
                ((NetworkErrorFragmentInterface.onClickListener) requireActivity()).onReAccessButtonClick());
        return view;
    }
}
