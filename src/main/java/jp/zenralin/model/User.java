/*
 * Keeps per-install user state in preferences through BaseModel: a launched-once flag, a
 * push-notification flag, a start URL and cookie data. The two flags are ints written directly
 * under their raw key names. Start URL and cookie data go through BaseModel's set and getKey, so
 * they are stored under class-prefixed keys and read back as empty strings when absent. Callers
 * can toggle or set the push flag, and any value other than the two flag constants is saved as
 * off.
 */
package jp.zenralin.model;

import android.content.Context;

import java.util.Date;

public class User extends BaseModel {

    public enum Gender {
        Male, Female;

        public String lower() {
            return toString().toLowerCase();
        }

        /**
         * Male, and any other constant through default, maps to "1"; Female maps to "0".
         */
        public String getNum() {
            switch (this) {
                case Male:
                default:
                    return "1";
                case Female:
                    return "0";
            }
        }
    }
    /**
     * Separate from BaseModel's private TAG, which is the one getKey prefixes; both hold the
     * runtime class's simple name.
     */
    public final String TAG = getClass().getSimpleName();

    public final String HAS_LAUNCHED_ONCE = "HasLaunchedOnce";
    public final String APP_PREFECTURE = "app_prefecture";

    public final String PREFECTURE = "pref";
    public final String AREA = "area";
    public final String BORN = "born";
    public final String GENDER = "gender";

    public final String START_URL = "start_url";

    public final String PUSH_FLG = "push_flag";
    public final String COOKIE_DATA = "cookie_data";


    public User(Context context) {
        super(context);
    }

    /**
     * 起動済みの判定
     * @return Boolean
     */
    public Boolean hasLaunchedOnce() {
        // Read without getKey, so the stored key is "HasLaunchedOnce" itself; an unset key counts
        // as not launched.
        return mPreference.getInt(HAS_LAUNCHED_ONCE, INT_FALSE) == INT_TRUE;
    }

    /**
     * 起動済みとして記録
     */
    public void setLaunchedOnce() {
        mPreferenceEditor.putInt(HAS_LAUNCHED_ONCE, INT_TRUE);
        mPreferenceEditor.apply();
    }


    /*******************************************************
     * 最初の起動位置を記憶
     * @param page String ページ名
     *******************************************************/
    public void setStartUrl(String page) {
        super.set(START_URL, page);
    }

    /*******************************************************
     * 起動位置を返します。
     *******************************************************/
    public String getStartUrl() {
        return getStartUrl(new Date());
    }

    /*******************************************************
     * 起動位置を返します。
     * @param now Date
     *******************************************************/
    public String getStartUrl(Date now) {
        String ret;
        try {
            // Read under the same prefixed key that set wrote. A non-string value under that key
            // makes getString throw, and that case, like an empty value, yields an empty string.
            ret = mPreference.getString(getKey(START_URL), "");
            if (!ret.isEmpty()) {
                return ret;
            }
        } catch (Exception e) {
        }
        return "";
    }


    /*******************************************************
     * プッシュ通知の許可状態を取得
     * @return Boolean
     *******************************************************/
    public Boolean permitPushNotification() {
        return (mPreference.getInt(PUSH_FLG, INT_FALSE) == INT_TRUE);
    }


    /*******************************************************
     * プッシュ通知の許可状態を反転して設定します。
     *******************************************************/
    public void togglePushNotification() {
        // An absent flag counts as off, so the first toggle turns notifications on.
        setPushNotification(mPreference.getInt(PUSH_FLG, INT_FALSE) == INT_TRUE ? INT_FALSE : INT_TRUE);
    }

    public void setPushNotification(int flag) {
        // Example: 5 is saved as INT_FALSE, so push stays off.
        if(flag != INT_TRUE && flag != INT_FALSE)flag = INT_FALSE;
        mPreferenceEditor.putInt(PUSH_FLG, flag);
        mPreferenceEditor.apply();
    }

    public void setPushNotification(boolean flag) {
        setPushNotification((flag)? INT_TRUE : INT_FALSE);
    }




    /*******************************************************
     * 会員判定
     *******************************************************/
    public boolean isLogin() {
        return false;
    }

    /*******************************************************
     * Cookie データを保存
     *******************************************************/
    public void setCookieData(String data) {
        super.set(COOKIE_DATA, data);
    }

    /*******************************************************
     * Cookie データを取得
     *******************************************************/
    public String getCookieData() {
        return super.getString(COOKIE_DATA);
    }

}
