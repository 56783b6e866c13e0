/*
 * Shows the given option texts as a multi-choice dialog whose ticks start from the index strings
 * passed to newInstance. The checked array is shared by three steps: AlertDialog draws the initial
 * ticks from it, each tap writes into it, and the OK handler scans it to build the result. It must
 * therefore stay the same length as items. Cancel closes the dialog without calling the listener.
 */
package com.tordefen.application.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.tordefen.application.R;
import com.tordefen.application.models.LanguagePages;

import java.util.ArrayList;

/**
 * A list of options to tick; OK hands the indexes of the ticked ones to the listener.
 */
public class MultiselectFragment extends DialogFragment {

    public interface OnSetListener {
        void onSet(Integer[] selected);
    }

    private String[] items;
    private boolean[] checked;
    private OnSetListener listener;

    /**
     * @param selected indexes of the options ticked at first, as strings
     */
    public static MultiselectFragment newInstance(String[] items, String[] selected, OnSetListener listener) {
        MultiselectFragment fragment = new MultiselectFragment();
        fragment.items = items;
        // Starts with every entry false and gets one slot per option, so every dialog row has a
        // tick state.
        fragment.checked = new boolean[items.length];
        for (String index : selected) {
            // Each string must parse as an index below items.length, or NumberFormatException or
            // ArrayIndexOutOfBoundsException is thrown here; duplicates only tick the same row
            // again. With three items and selected {"0","2"}, checked becomes true, false, true.
            fragment.checked[Integer.parseInt(index)] = true;
        }
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LanguagePages lang = LanguagePages.getInstance();
        return new AlertDialog.Builder(getActivity())
                .setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // Keeps the array in step with the ticks, so OK reads the current state
                        // and not the initial one.
                        checked[which] = isChecked;
                    }
                })
                .setPositiveButton(lang.get("btn_ok", getString(R.string.ok)), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ArrayList<Integer> selected = new ArrayList<>();
                        // Indexes come out ascending whatever the tick order; with nothing ticked,
                        // the listener gets an empty array.
                        for (int i = 0; i < checked.length; i++) {
                            if (checked[i]) {
                                selected.add(i);
                            }
                        }
                        listener.onSet(selected.toArray(new Integer[selected.size()]));
                    }
                })
                .setNegativeButton(lang.get("action_cancel", getString(R.string.action_cancel)), null)
                .create();
    }
}
