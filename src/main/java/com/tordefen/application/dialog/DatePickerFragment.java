package com.tordefen.application.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import java.util.Calendar;

/**
 * A date picker for a birthday: only dates giving an age between the minimum and maximum age can
 * be chosen. It opens on the latest allowed date.
 */
public class DatePickerFragment extends DialogFragment {
    private static final String MIN_AGE = "min_age";
    private static final String MAX_AGE = "max_age";

    private DatePickerDialog.OnDateSetListener listener;

    public static DatePickerFragment newInstance(int minAge, int maxAge, DatePickerDialog.OnDateSetListener listener) {
        DatePickerFragment fragment = new DatePickerFragment();
        Bundle args = new Bundle();
        args.putInt(MIN_AGE, minAge);
        args.putInt(MAX_AGE, maxAge);
        fragment.setArguments(args);
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar latest = Calendar.getInstance();
        latest.add(Calendar.YEAR, -getArguments().getInt(MIN_AGE));
        // One day after the birthday that makes the maximum age plus one year.
        Calendar earliest = Calendar.getInstance();
        earliest.add(Calendar.YEAR, -getArguments().getInt(MAX_AGE) - 1);
        earliest.add(Calendar.DATE, 1);

        DatePickerDialog dialog = new DatePickerDialog(getActivity(), listener,
                latest.get(Calendar.YEAR), latest.get(Calendar.MONTH), latest.get(Calendar.DATE));
        dialog.getDatePicker().setMinDate(earliest.getTimeInMillis());
        dialog.getDatePicker().setMaxDate(latest.getTimeInMillis());
        return dialog;
    }
}
