/*
 * Shows a read-only list of profile fields, one row per BaseField with its name and its string
 * value in the profile_field layout.
 */
package com.tordefen.datingpro.modules.users.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.tordefen.application.fieldeditor.BaseField;
import com.tordefen.datingpro.modules.users.R;

import java.util.ArrayList;

public class FieldAdapter extends ArrayAdapter<BaseField> {
    public FieldAdapter(Context context, ArrayList<BaseField> fields) {
        // getView inflates its own layout, so the resource id given to the base class is 0.
        super(context, 0, fields);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BaseField field = getItem(position);

        // A recycled row is reused when one is given; a new one is inflated only when none is.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.profile_field, parent, false);
        }
        TextView tvName = (TextView) convertView.findViewById(R.id.tv_name);
        TextView tvValue = (TextView) convertView.findViewById(R.id.tv_value);

        tvName.setText(field.getName());
        tvValue.setText(field.getStringValue());

        return convertView;
    }
}
