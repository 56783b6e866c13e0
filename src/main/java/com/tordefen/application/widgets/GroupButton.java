/*
 * Wraps a RadioGroup and rebuilds it as a row of equally wide styled buttons from an ordered
 * key-to-title map, storing each key as the button's tag. setOptions notes the position of the
 * checked button, replaces every child, and passes that position to setSelectedIndex. Each
 * button's listener restyles it whenever its checked state changes.
 */
package com.tordefen.application.widgets;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.tordefen.application.Base;
import com.tordefen.application.R;
import com.tordefen.application.util.Utils;

import java.util.LinkedHashMap;
import java.util.Map;

public class GroupButton {
    private RadioGroup mRadioGroupView;

    public GroupButton(RadioGroup radioGroupView) {
        this.mRadioGroupView = radioGroupView;
    }

    public void setOptions(LinkedHashMap<String, String> options) {
        int selectedId = mRadioGroupView.getCheckedRadioButtonId();

        RadioButton selectButton = mRadioGroupView.findViewById(selectedId);
        // With nothing checked the id is -1, lookup finds no view and indexOfChild gives -1, which
        // setSelectedIndex turns into the first button. Selection is kept by position, not by key,
        // so new options can put a different entry at the old index.
        int selectedIndex = mRadioGroupView.indexOfChild(selectButton);

        mRadioGroupView.removeAllViews();

        LinearLayout.LayoutParams layoutParams = new RadioGroup.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.setMargins(5, 4, 5, 4);
        // Width 0 with the same weight on every button splits the row evenly; the weight's value
        // only matters relative to the others.
        layoutParams.weight = options.size();

        final Context context = Base.getInstance().getApplicationContext();
        int textActive = ContextCompat.getColor(context, R.color.background_main);

        for (Map.Entry<String, String> option : options.entrySet()) {
            mRadioGroupView.addView(
                    addOption(option.getKey(), Utils.toString(option.getValue()),
                            layoutParams, textActive));
        }

        Log.d("selectedIndex", "selectedIndex=" + selectedIndex);

        setSelectedIndex(selectedIndex);
    }

    /**
     * An empty group is left unchanged, and an index outside 0..count-1, including -1, selects the
     * first button. Checking a button fires its listener, and the RadioGroup unchecks the previous
     * one.
     */
    public void setSelectedIndex(int selectedIndex) {
        final int count = mRadioGroupView.getChildCount();

        if(count == 0) return;

        if (selectedIndex < 0 || selectedIndex >= count) selectedIndex = 0;

        RadioButton radioButton = (RadioButton) mRadioGroupView.getChildAt(selectedIndex);
        radioButton.setChecked(true);
    }

    private RadioButton addOption(String val, String title, LinearLayout.LayoutParams layoutParams, final int textActive) {
        final Context context = Base.getInstance().getApplicationContext();
        RadioButton optionButton = new RadioButton(context);
        optionButton.setBackground(ContextCompat.getDrawable(context, R.drawable.imate_button));
        optionButton.setLayoutParams(layoutParams);
        optionButton.setGravity(Gravity.CENTER);
        optionButton.setTextColor(textActive);
        optionButton.setTag(val);
        optionButton.setText(title);
        // An empty StateListDrawable removes the radio circle, leaving only the background and
        // text.
        optionButton.setButtonDrawable(new StateListDrawable());

        // The listener runs both on checking and unchecking, so a button the group switches off
        // returns to the unselected colors and background.
        optionButton.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                buttonView.setTextColor(ContextCompat.getColor(context, isChecked
                    ? R.color.background_contrast
                    : R.color.background_main));

                buttonView.setBackground(ContextCompat.getDrawable(context, isChecked
                    ? R.drawable.imate_button2
                    : R.drawable.imate_button));
            }
        });

        return optionButton;
    }
}
