/*
 * Keeps an app-wide navigation stack of activity names, each mapped to the Bundle it was opened
 * with, in insertion order. add pushes a screen, or cuts the stack back to that screen if it is
 * already present. The back methods drop the top entry and start the one below through Base. With
 * one entry or none they do nothing, except back(Activity), which asks whether to exit.
 */
package com.tordefen.application.models;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.tordefen.application.Base;
import com.tordefen.application.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class History {
    /**
     * Public, but add replaces this map when it cuts the stack back, so read the field anew
     * instead of keeping a reference.
     */
    public LinkedHashMap<String, Bundle> history = new LinkedHashMap<>();
    private static History sInstance;

    public static synchronized History getInstance() {
        if(sInstance == null) {
            sInstance = new History();
        }
        return sInstance;
    }

    public void back() {
        int count = history.size();

        // The bottom entry is never popped, so at least two entries are needed. For Main, List,
        // Detail, this removes Detail and reopens List with List's stored bundle.
        if(count <= 1) return;

        String[] names = history.keySet().toArray(new String[0]);
        history.remove(names[count-1]);

        Base.getInstance().startActivity(names[count-2], history.get(names[count-2]));
    }

    public void back(Bundle bundle) {
        int count = history.size();

        if(count <= 1) return;

        String[] names = history.keySet().toArray(new String[0]);
        history.remove(names[count-1]);

        // Same as back(), but the reopened activity receives the given bundle instead of the
        // stored one.
        Base.getInstance().startActivity(names[count-2], bundle);
    }

    public void back(Activity mActivity) {
        int count = history.size();

        // At the root, back asks whether to leave the app instead of popping.
        if(count <= 1) {
            onExitDialog(mActivity);
            return;
        }

        String[] names = history.keySet().toArray(new String[0]);
        history.remove(names[count-1]);

        Base.getInstance().startActivity(names[count-2], history.get(names[count-2]));
    }

    public void removeLastActivityFromHistory() {
        int count = history.size();
        // Like back, it leaves a single remaining entry in place.
        if(count <= 1) return;

        String[] names = history.keySet().toArray(new String[0]);
        history.remove(names[count-1]);
    }

    public String getPreviousActivityName() {
        int count = history.size();

        // Returns an empty string when there is no previous entry; for Main, List it returns Main.
        if(count <= 1) return "";

        ArrayList<String> keys = new ArrayList<>(history.keySet());

        return keys.get(count-2);
    }

    public void add(String name, Bundle bundle) {
        // Удаляем активити если уже есть
        if(history.containsKey(name)) {
            // Copies entries up to, but not including, the existing one, so that entry and
            // everything after it are dropped. Adding List to Main, List, Detail leaves Main, then
            // List with the new bundle.
            LinkedHashMap<String, Bundle> history_new = new LinkedHashMap<>();
            for(Map.Entry<String, Bundle>item : history.entrySet()) {
                if(item.getKey().equals(name)) {
                    break;
                }

                history_new.put(item.getKey(), item.getValue());
            }

            history = history_new;
        }

        history.put(name, bundle);
    }

    public void clear() {
        history.clear();
    }

    private void onExitDialog(final Activity mActivity) {
        AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);

        // Texts come from the stored translations, with the string resources as fallback.
        alert.setMessage(LanguagePages.getInstance().get("text_confirm_exit", mActivity.getString(R.string.text_confirm_exit)));
        String btn_ok = LanguagePages.getInstance().get("btn_ok", mActivity.getString(R.string.ok));
        String btn_cancel = LanguagePages.getInstance().get("action_cancel", mActivity.getString(R.string.action_cancel));


        alert.setPositiveButton(btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // finishAndRemoveTask needs API 21; older versions close the task's activities
                // with finishAffinity.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    mActivity.finishAndRemoveTask();
                }else {
                    mActivity.finishAffinity();
                }
            }
        });
        alert.setNegativeButton(btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Back or an outside tap only dismisses the dialog and leaves the history unchanged.
        alert.setCancelable(true);
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        alert.show();
    }
}
