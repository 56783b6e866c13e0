/*
 * The fragment only holds the card fields. On the save tap it hands itself to its host
 * StripePaymentActivity, which then reads the card through the IPaymentForm getters. Number and
 * CVC come back exactly as typed; month and year go through number, so they may be null.
 */
package com.tordefen.datingpro.modules.payments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.tordefen.datingpro.modules.payments.models.IPaymentForm;

/**
 * The card form in StripePaymentActivity's layout: number, expiry month and year, CVC, and the
 * button that hands the card to the activity.
 */
public class PaymentFormFragment extends Fragment implements IPaymentForm {

    private EditText mNumberView;
    private EditText mMonthView;
    private EditText mYearView;
    private EditText mCvcView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.payment_form, container, false);
        mNumberView = (EditText) view.findViewById(R.id.card_number);
        mMonthView = (EditText) view.findViewById(R.id.exp_month);
        mYearView = (EditText) view.findViewById(R.id.exp_year);
        mCvcView = (EditText) view.findViewById(R.id.cvc);
        // The host is cast to StripePaymentActivity, so a tap in any other host activity throws
        // ClassCastException.
        view.findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((StripePaymentActivity) getActivity()).saveCreditCard(PaymentFormFragment.this);
            }
        });
        return view;
    }

    public String getCardNumber() {
        return mNumberView.getText().toString();
    }

    public Integer getExpMonth() {
        return number(mMonthView);
    }

    public Integer getExpYear() {
        return number(mYearView);
    }

    public String getCvc() {
        return mCvcView.getText().toString();
    }

    /** The field's whole number, or null when it holds none. */
    private static Integer number(EditText field) {
        try {
            // Example: "07" gives 7; an empty field, "7a", or a value with surrounding spaces
            // gives null.
            return Integer.valueOf(field.getText().toString());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
