/*
 * Static helpers: a null-or-placeholder text check, an age computed from a birth date string, and
 * a WebView user agent extended with the app's name and version.
 */
package jp.zenralin.utils;

import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.text.SimpleDateFormat;
import java.util.Date;

import jp.zenralin.BuildConfig;
import jp.zenralin.R;

public final class Utils {

    /*******************************************************
     * @param obj Object インスタンス
     * @return Boolean
     *******************************************************/
    public static Boolean isStringNull(Object obj) {
        // Starts true, so a null argument, whose toString throws, returns true through the catch;
        // only text other than empty, "<null>", "(null)" or "null" flips it.
        Boolean isNull = true;
        try { // null 安全
            String str = obj.toString();
            if (!str.isEmpty() &&
                    !str.equals("<null>") &&
                    !str.equals("(null)") &&
                    !str.equals("null")) {
                isNull = false;
            }
        } catch (Exception e) {
            // ignore
        }
        return isNull;
    }

    /*******************************************************
     * 与えられた文字列の誕生日から現在の時点での年齢を返す
     *
     * @param dateString String 日付文字列
     * @return int 年齢
     * @throws IllegalArgumentException
     *******************************************************/
    public static int calcAgeByBirthday(String dateString) throws IllegalArgumentException {
        return calcAgeByBirthday(dateString, new Date());
    }

    /*******************************************************
     * 与えられた文字列の誕生日から与えられた時点での年齢を返す
     *
     * @param dateString String 日付文字列
     * @param date Date 比較対象の時点
     * @return int 年齢
     * @throws IllegalArgumentException
     *******************************************************/
    public static int calcAgeByBirthday(String dateString, Date date) throws IllegalArgumentException {

        // Built per call, so no SimpleDateFormat, which is not thread-safe, is shared. Parsing is
        // lenient.
        SimpleDateFormat OUT_DATE = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat SIMPLE_DATE = new SimpleDateFormat("yyyy-MM-dd");

        try {
            int birth = Integer.parseInt(OUT_DATE.format(SIMPLE_DATE.parse(dateString)));
            int ref = Integer.parseInt(OUT_DATE.format(date));
            // Both dates become yyyyMMdd numbers, so dividing by 10000 counts whole years: a year
            // gap of 24, with the reference at month-day 0519 and the birth at 0520, gives 239999
            // and so 23.
            return (ref - birth) / 10000;

        } catch (Exception e) {
            // Null or unparsable input ends here, keeping only the cause's message.
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    public static String getUserAgentString(Context context) {
        try {
            // Any exception from creating the WebView or reading its settings is logged below and
            // yields an empty string.
            WebView web = new WebView(context);
            WebSettings settings = web.getSettings();
            String userAgent = settings.getUserAgentString();
            // Appends the English app name and the version name to the WebView default agent.
            userAgent = userAgent + " " + context.getString(R.string.app_name_en)+  "/" + BuildConfig.VERSION_NAME;
            return userAgent;
        } catch (Exception e) {
            LogUtil.e("getUserAgentString error", e);
            return "";
        }
    }


}
