/*
 * Persists string values and flags in the default SharedPreferences through one shared editor,
 * prefixing string keys with the runtime class name. Writes pass through wrap, so null values
 * become empty strings, and getString returns an empty string for absent keys.
 */
package jp.zenralin.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Map;

public class BaseModel {
    /**
     * Taken from the runtime class, so on a User instance getKey("cookie_data") gives
     * "Usercookie_data".
     */
    private final String TAG = getClass().getSimpleName();
    final public int INT_TRUE = 1;
    final public int INT_FALSE = 0;
    protected SharedPreferences mPreference;
    protected SharedPreferences.Editor mPreferenceEditor;

    public BaseModel(Context context) {
        mPreference = PreferenceManager.getDefaultSharedPreferences(context);
        mPreferenceEditor = mPreference.edit();
    }

    public String getKey(String key) {
        return TAG + key;
    }

    public void set(String key, String value)
            throws NullPointerException {
        if (key == null) {
            throw new NullPointerException("key == null");
        }
        mPreferenceEditor.putString(getKey(key), wrap(value));
        mPreferenceEditor.apply();
    }

    public String getString(String key) {
        return mPreference.getString(getKey(key), "");
    }

    public void remove(String key)
            throws NullPointerException {
        if (key == null) {
            throw new NullPointerException("key == null");
        }
        mPreferenceEditor.remove(getKey(key));
        // Unlike set, this writes synchronously, and the boolean result of commit is not read.
        mPreferenceEditor.commit();
    }

    public void setting(Map<String, String> map)
            throws NullPointerException {

        // A null key stops the loop after earlier entries are already put into the shared editor;
        // those go out with its next apply or commit.
        for (Map.Entry<String, String> entry : map.entrySet()) {
            String key = entry.getKey();
            if (key == null) {
                throw new NullPointerException("key == null");
            }
            mPreferenceEditor.putString(getKey(key), wrap(entry.getValue()));
        }

        mPreferenceEditor.apply();
    }

    private String wrap(Object obj) {
        // A null argument fails in toString and lands in the catch, so it yields an empty string,
        // as do the two placeholder texts.
        try { // null 安全
            String str = obj.toString();
            if (str.equals("<null>") || str.equals("(null)")) {
                return "";

            } else {
                return str;
            }
        } catch (Exception e) {
            return "";
        }
    }

}
