/*
 * Shows a list dialog of two or three picture sources and reports the tapped row's index to the
 * listener. The indexes follow the order in which the rows are added, so the optional third row is
 * always index 2. The row texts come from LanguagePages, with the app's string resources as
 * defaults.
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
 * Where a picture comes from: 0 the gallery, 1 the camera and, when the user has a photo already,
 * 2 editing that photo.
 */
public class ImageFragment extends DialogFragment {

    public interface OnSelectListener {
        void onSelect(Integer which);
    }

    /**
     * Defaults to false, so the one-argument factory offers only the gallery and the camera.
     */
    private Boolean showLogo = false;
    private OnSelectListener listener;

    public static ImageFragment newInstance(OnSelectListener listener) {
        return newInstance(false, listener);
    }

    public static ImageFragment newInstance(Boolean showLogo, OnSelectListener listener) {
        // The flag and the listener are held in fields, not in the arguments bundle, and
        // newInstance is where they are set.
        ImageFragment fragment = new ImageFragment();
        fragment.showLogo = showLogo;
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LanguagePages lang = LanguagePages.getInstance();
        ArrayList<String> items = new ArrayList<>();
        items.add(lang.get("select_from_gallery", getString(R.string.select_from_gallery)));
        items.add(lang.get("take_photo", getString(R.string.take_photo)));
        // Adds the third row only when the flag is true; without it, the listener can only receive
        // 0 or 1.
        if (showLogo) {
            items.add(lang.get("edit_photo", getString(R.string.edit_photo)));
        }
        return new AlertDialog.Builder(getActivity())
                .setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped row's position. An item tap also closes the dialog,
                        // so no separate button is needed.
                        listener.onSelect(which);
                    }
                })
                .create();
    }
}
