package cn.mo29.bttemp2022.bt;

import android.content.Context;
import android.widget.Toast;

import java.util.regex.Pattern;

/**
 * Toasts and text checks shared by MyBle and the screens. MainActivity hands in the application
 * context with init before any toast is shown.
 */
public class Utils {
    private static final Pattern CHINESE = Pattern.compile("[\u4e00-\u9fa5]");
    private static Context sContext;

    public static void init(Context context) {
        sContext = context;
    }

    public static void showToast(String msg) {
        Toast.makeText(sContext, msg, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(int resId) {
        Toast.makeText(sContext, resId, Toast.LENGTH_SHORT).show();
    }

    public static boolean isContainChinese(String str) {
        return CHINESE.matcher(str).find();
    }
}
