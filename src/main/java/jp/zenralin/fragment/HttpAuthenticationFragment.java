/*
 * Builds and shows a plain AlertDialog, not a fragment, that asks for a user name and password for
 * one host and realm. The caller constructs it, sets both listeners, then calls show. The login
 * button hands the host, the realm and the two typed strings to the OK listener, and the cancel
 * button calls the cancel listener.
 */
package jp.zenralin.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import jp.zenralin.R;

/**
 * Basic認証のユーザー名とパスワードを尋ねるダイアログ
 */
public class HttpAuthenticationFragment {

    public interface OkListener {
        void onOk(String host, String realm, String username, String password);
    }

    public interface CancelListener {
        void onCancel();
    }

    private final Context mContext;
    private final String mHost;
    private final String mRealm;
    private OkListener mOkListener;
    private CancelListener mCancelListener;

    public HttpAuthenticationFragment(Context context, String host, String realm) {
        mContext = context;
        mHost = host;
        mRealm = realm;
    }

    public void setOkListener(OkListener listener) {
        mOkListener = listener;
    }

    public void setCancelListener(CancelListener listener) {
        mCancelListener = listener;
    }

    /**
     * Both listeners are read only when a button is pressed, so they must be set before the user
     * can answer. Because the dialog is not cancelable, one of the two buttons is the only way
     * out.
     */
    public void show() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.fragment_http_authentication, null);
        final EditText username = view.findViewById(R.id.basic_auth_username);
        final EditText password = view.findViewById(R.id.basic_auth_password);
        new AlertDialog.Builder(mContext)
                .setTitle(R.string.basic_auth_title)
                .setMessage(R.string.basic_auth_message)
                .setView(view)
                .setCancelable(false)
                .setPositiveButton(R.string.login, (dialog, which) -> mOkListener.onOk(mHost, mRealm,
                        username.getText().toString(), password.getText().toString()))
                .setNegativeButton(R.string.cancel, (dialog, which) -> mCancelListener.onCancel())
                .show();
    }
}
