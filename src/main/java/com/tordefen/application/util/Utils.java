/*
 * Static helpers for app code: a connectivity check, hiding the soft keyboard by walking an
 * activity's view tree, lenient conversion of loosely typed values (such as those in Gson-parsed
 * maps) to numbers, booleans and strings with fallback defaults, nested map lookup, and reflective
 * calls into module model classes. Application-wide state comes from Base.getInstance(), and the
 * reflective call is gated by Base.getActiveModules().
 */
package com.tordefen.application.util;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.google.gson.internal.LinkedTreeMap;
import com.tordefen.application.Base;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Map;

public class Utils {

    /**
     * When no ConnectivityManager can be obtained this returns true, so callers treat the device
     * as online; otherwise it is true only if an active network exists and reports itself
     * connected.
     */
    public static boolean isConnectedToInternet() {
        ConnectivityManager cm = (ConnectivityManager) Base.getInstance().getApplicationContext()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);

        if (cm == null) {
            return true;
        }

        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        return !(netInfo == null || !netInfo.isConnected());
    }

    public static void hideKeybord(Activity activity) {
        InputMethodManager imm = (InputMethodManager)activity.getApplicationContext()
                .getSystemService(android.content.Context.INPUT_METHOD_SERVICE);

        // The search starts at the window's root view; if that root is not a ViewGroup, no
        // keyboard is hidden.
        View rootView = activity.getWindow().getDecorView().getRootView();
        if (rootView instanceof ViewGroup){
            hideKeybord((ViewGroup) rootView, imm);
        }
    }

    /**
     * Depth-first walk: each EditText found asks the input method manager to hide the keyboard for
     * that field's window, each nested ViewGroup is searched in turn, and any other view is
     * skipped.
     */
    private static void hideKeybord(ViewGroup rootView, InputMethodManager imm){
        for (int i=0;i<rootView.getChildCount();i++){
            View childView = rootView.getChildAt(i);
            if (childView instanceof EditText) {
                imm.hideSoftInputFromWindow(((EditText) childView).getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }else if (childView instanceof ViewGroup){
                hideKeybord((ViewGroup) childView, imm);
            }
        }
    }

    /**
     * Each branch turns the value into text with String.valueOf and parses it back. Floating
     * values are cast, so they truncate toward zero (2.9 gives 2, -2.9 gives -2), Boolean true
     * gives 1, a String must be a plain integer ("3.5" gives 0), and null or any other type gives
     * 0.
     */
    public static int toInt(Object val){
        if(val instanceof Integer) {
            return Integer.parseInt(String.valueOf(val));
        }else if(val instanceof Float) {
            return (int)Float.parseFloat(String.valueOf(val));
        }else if(val instanceof Double) {
            return (int)Double.parseDouble(String.valueOf(val));
        }else if(val instanceof Boolean) {
            return Boolean.parseBoolean(String.valueOf(val)) ? 1 : 0;
        }else if(val instanceof String) {
            try {
                return Integer.parseInt(String.valueOf(val));
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        return 0;
    }

    /**
     * Same pattern as toInt at float precision: a Double is narrowed to float, a String such as
     * "3.5" or "1e3" parses, and unparsable text, null or other types give 0.
     */
    public static float toFloat(Object val){
        if(val instanceof Integer) {
            return Integer.parseInt(String.valueOf(val));
        }else if(val instanceof Float) {
            return Float.parseFloat(String.valueOf(val));
        }else if(val instanceof Double) {
            return (float) Double.parseDouble(String.valueOf(val));
        }else if(val instanceof Boolean) {
            return Boolean.parseBoolean(String.valueOf(val)) ? 1 : 0;
        }else if(val instanceof String) {
            try {
                return Float.parseFloat(String.valueOf(val));
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        return 0;
    }

    /**
     * A Float is widened after its round trip, so 0.1f comes back as about 0.10000000149 rather
     * than 0.1; unparsable strings, null and other types give 0.
     */
    public static double toDouble(Object val){
        if(val instanceof Integer) {
            return Integer.parseInt(String.valueOf(val));
        }else if(val instanceof Float) {
            return Float.parseFloat(String.valueOf(val));
        }else if(val instanceof Double) {
            return Double.parseDouble(String.valueOf(val));
        }else if(val instanceof Boolean) {
            return Boolean.parseBoolean(String.valueOf(val)) ? 1 : 0;
        }else if(val instanceof String) {
            try {
                return Double.parseDouble(String.valueOf(val));
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        return 0;
    }

    /**
     * Numbers are true when nonzero. Strings are matched exactly against "1"/"true" and
     * "0"/"false" first; anything else goes to Boolean.parseBoolean, which is true only for "true"
     * in any letter case, so "TRUE" gives true and "yes" gives false.
     */
    public static boolean toBoolean(Object val){
        if(val instanceof Integer) {
            return Integer.parseInt(String.valueOf(val)) != 0;
        }else if(val instanceof Float) {
            return Float.parseFloat(String.valueOf(val)) != 0;
        }else if(val instanceof Double) {
            return Double.parseDouble(String.valueOf(val)) != 0;
        }else if(val instanceof Boolean) {
            return Boolean.parseBoolean(String.valueOf(val));
        }else if(val instanceof String) {
            String strVal = String.valueOf(val);
            if(strVal.equals("1") || strVal.equals("true")) {return true;}
            if(strVal.equals("0") || strVal.equals("false")) {return false;}

            try {
                return Boolean.parseBoolean(strVal);
            } catch (NumberFormatException e) {
                return false;
            }
        }

        return false;
    }

    /**
     * Only String and the four boxed types are converted; null and every other type yield an empty
     * string instead of "null".
     */
    public static String toString(Object val) {
        if(val instanceof String) {
            return String.valueOf(val);
        }else if(val instanceof Integer) {
            return String.valueOf(val);
        }else if(val instanceof Float) {
            return String.valueOf(val);
        }else if(val instanceof Double) {
            return String.valueOf(val);
        }else if(val instanceof Boolean) {
            return String.valueOf(val);
        }

        return "";
    }

    public static Map<String, Object> getMapItem(Map<String, Object> data, String key){
        // Returns the nested value only when it is a Gson LinkedTreeMap, the type Gson uses for
        // JSON objects read into untyped maps; for a missing key or any other value type the
        // caller gets null.
        if(data.containsKey(key) && data.get(key) instanceof LinkedTreeMap){
            try {
                return (Map<String, Object>) data.get(key);
            } catch (Exception e) {
                Base.reportCrash(e);
            }
        }

        return null;
    }

    // Invokes a static method of a module model class via reflection
    public static void runModuleMethod(String module, String model, String method, Object[] params, Class<?>... parameterTypes){
        // A module absent from the active list makes this a silent no-op, with nothing reported.
        if(!Arrays.asList(Base.getActiveModules()).contains(module))
            return;

        try {
            // The class name is built as <app package>.modules.<module>.models.<model>. Passing
            // null as the receiver means the method must be static, getDeclaredMethod finds only
            // methods declared in that class itself, and params must match parameterTypes in
            // order.
            Class.forName(Base.getInstance().getPackageName() + ".modules." + module + ".models." + model)
                    .getDeclaredMethod(method, parameterTypes).invoke(null, params);
        } catch (ClassNotFoundException e) {
            // Each reflection failure is reported with its module, model and method names and then
            // swallowed, so the caller cannot tell whether the call ran; InvocationTargetException
            // wraps an exception thrown inside the invoked method.
            Base.reportCrash("No " + module + " module", e);
        } catch (NoSuchMethodException e) {
            Base.reportCrash("No method " + module + " " + model + "::" + method, e);
        } catch (IllegalAccessException e) {
            Base.reportCrash("No access " + module + " " + model + "::" + method, e);
        } catch (InvocationTargetException e) {
            Base.reportCrash("No target " + module + " " + model + "::" + method, e);
        }
    }
}
