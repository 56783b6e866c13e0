/*
 * Shows an editable form for one profile section of the signed-in user as a RecyclerView list: one
 * row per BaseField, then a final row with a save button. setData supplies the section key and the
 * field array. Each field row shows its name and at most one input widget, chosen by the field's
 * type, and that widget's listener writes user changes straight back into the BaseField object.
 * The save button sends the whole mFields array for mSection through UsersApiClient. The adapter
 * observes the AuthUser instance and redraws every row when it notifies, until clearData
 * unregisters it.
 */
package com.tordefen.datingpro.modules.users.adapters;

import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.tordefen.application.Base;
import com.tordefen.application.BaseActivity;
import com.tordefen.application.dialog.MultiselectFragment;
import com.tordefen.application.fieldeditor.BaseField;
import com.tordefen.application.fieldeditor.types.CheckboxField;
import com.tordefen.application.fieldeditor.types.MultiselectField;
import com.tordefen.application.fieldeditor.types.SelectField;
import com.tordefen.application.fieldeditor.types.TextField;
import com.tordefen.application.fieldeditor.types.TextareaField;
import com.tordefen.application.models.LanguagePages;
import com.tordefen.application.util.Utils;
import com.tordefen.datingpro.modules.users.R;
import com.tordefen.datingpro.modules.users.api.UsersApiClient;
import com.tordefen.datingpro.modules.users.handlers.UsersResponseHandler;
import com.tordefen.datingpro.modules.users.models.AuthUser;
import com.tordefen.datingpro.modules.users.models.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class EditAdapter extends RecyclerView.Adapter<EditAdapter.ViewHolder> implements Observer {

    /**
     * View type ids that link getItemViewType to the layout inflated in onCreateViewHolder.
     */
    private final int TYPE_SECTION = 1;
    private final int TYPE_FIELD = 2;
    private final int TYPE_SAVE = 3;

    /**
     * Used to show save results and messages, and to supply the fragment manager for the
     * multiselect dialog.
     */
    private BaseActivity activity;
    /**
     * The signed-in user taken from AuthUser; its id goes into the save request, and it is null
     * after clearData.
     */
    private User mUser;
    /**
     * Section key sent with the save request; it is set only by setData.
     */
    private String mSection;
    /**
     * Starts empty, so before setData the list has a single row, the save button.
     */
    private BaseField[] mFields = {};


    /**
     * Registers as an observer of the shared AuthUser so that any notification from it rebinds all
     * rows; clearData is the matching unregister.
     */
    public EditAdapter(BaseActivity activity) {
        this.activity = activity;
        mUser = AuthUser.getInstance();
        mUser.addObserver(this);
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View v) {
            super(v);

        }
    }

    public static class SectionViewHolder extends ViewHolder {
        TextView mName;
        LinearLayout mLayout;

        SectionViewHolder(View v) {
            super(v);
            mName = (TextView) v.findViewById(R.id.name);
            mLayout = (LinearLayout) v.findViewById(R.id.layout);
        }
    }

    /**
     * Holds all five input widgets of a field row; the constructor hides every one, and binding
     * shows only the widget that matches the field type.
     */
    public static class FieldViewHolder extends ViewHolder {
        TextView mName;
        EditText mText;
        EditText mTextarea;
        Spinner mSelect;
        TextView mMultiselect;
        Switch mCheckbox;
        LinearLayout mLayout;
        /**
         * The watchers bound last, removed before a rebind so that a recycled row writes only to
         * its current field.
         */
        TextWatcher mTextWatcher;
        TextWatcher mTextareaWatcher;

        FieldViewHolder(View v) {
            super(v);
            mName = (TextView) v.findViewById(R.id.name);
            mSelect = (Spinner) v.findViewById(R.id.select);
            mSelect.setVisibility(View.GONE);
            mMultiselect = (TextView) v.findViewById(R.id.multiselect);
            mMultiselect.setVisibility(View.GONE);
            mText = (EditText) v.findViewById(R.id.text);
            mText.setVisibility(View.GONE);
            mTextarea = (EditText) v.findViewById(R.id.textarea);
            mTextarea.setVisibility(View.GONE);
            mCheckbox = (Switch) v.findViewById(R.id.checkbox);
            mCheckbox.setVisibility(View.GONE);
            mLayout = (LinearLayout) v.findViewById(R.id.layout);
        }
    }

    public static class SaveViewHolder extends ViewHolder {
        Button mSave;
        LinearLayout mLayout;

        SaveViewHolder(View v) {
            super(v);
            mSave = (Button) v.findViewById(R.id.save);
            mLayout = (LinearLayout) v.findViewById(R.id.layout);
        }
    }

    // Create new views (invoked by the layout manager)
    @Override
    public EditAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                           int viewType) {
        // vh stays null for a view type outside the three cases.
        EditAdapter.ViewHolder vh = null;
        switch (viewType) {
            case TYPE_SECTION:
                View sectionView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.edit_section, parent, false);
                vh = new SectionViewHolder(sectionView);
                break;
            case TYPE_FIELD:
                View fieldView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.edit_field, parent, false);
                vh = new FieldViewHolder(fieldView);
                break;
            case TYPE_SAVE:
                View saveView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.edit_save, parent, false);
                vh = new SaveViewHolder(saveView);
                break;
        }
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // The row after the last field is the save row; e.g. with 3 fields, positions 0 to 2 are
        // fields and position 3 is save.
        if (position == mFields.length) {
            SaveViewHolder saveHolder = (SaveViewHolder) holder;
            // The label comes from LanguagePages under the key btn_save, with the bundled string
            // resource as the fallback.
            saveHolder.mSave.setText(LanguagePages.getInstance().get("btn_save", saveHolder.mSave.getContext().getString(R.string.btn_save)));
            saveHolder.mSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends every field of the section, holding whatever the row listeners have
                    // written into them, together with the current user's id.
                    UsersApiClient.getInstance().saveSection(mUser.getId(), mSection, mFields, new UsersResponseHandler() {
                        @Override
                        public void onSuccess() {
                            // On success a message is shown and MyProfileActivity of the users
                            // module is started.
                            activity.showMessage(activity.getString(R.string.section_saved));
                            Base.getInstance().startModuleActivity("users", "MyProfileActivity");
                        }

                        @Override
                        public void onFailure(String[] errors) {
                            // On failure the progress indicator is hidden and each error string
                            // returned is shown.
                            activity.showProgress(false);
                            activity.showMessages(errors);
                        }
                    });
                }
            });
            // The row is given full width and the height of its content.
            saveHolder.mLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            final FieldViewHolder fieldHolder = (FieldViewHolder) holder;
            // Names may carry HTML markup, which Html.fromHtml renders; a null or empty name hides
            // the label, so the row shows only its input.
            fieldHolder.mName.setText(mFields[position].getName() == null ? null : Html.fromHtml(mFields[position].getName()));
            if (mFields[position].getName() == null || mFields[position].getName().isEmpty())
                fieldHolder.mName.setVisibility(View.GONE);
            else fieldHolder.mName.setVisibility(View.VISIBLE);
            // A recycled holder may still show the widget of its previous field, so all five are
            // hidden before the matching one is shown; a field of none of these types shows only
            // its name.
            fieldHolder.mText.setVisibility(View.GONE);
            fieldHolder.mTextarea.setVisibility(View.GONE);
            fieldHolder.mSelect.setVisibility(View.GONE);
            fieldHolder.mMultiselect.setVisibility(View.GONE);
            fieldHolder.mCheckbox.setVisibility(View.GONE);
            if (mFields[position] instanceof SelectField) {
                final SelectField field = (SelectField) mFields[position];
                int valueCode = field.getCode();
                // Entry 0 of the spinner is the placeholder "...", so option indexes start at 1,
                // and selected stays 0 when no option key equals the stored code. E.g. options
                // {"5":"A","7":"B"} with code 7 give ["...","A","B"] and selected 2.
                int selected = 0;
                int i = 0;
                ArrayList<String> strings = new ArrayList<String>();
                strings.add("...");
                for (Map.Entry<String, String> option : field.getOptions().entrySet()) {
                    i++;
                    // Option keys must parse as integers, otherwise parseInt throws.
                    if (Integer.parseInt(option.getKey()) == valueCode) selected = i;
                    strings.add(option.getValue());
                }
                ArrayAdapter<String> selectAdapter = new ArrayAdapter<String>(fieldHolder.mSelect.getContext(), android.R.layout.simple_list_item_1, strings);
                selectAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                fieldHolder.mSelect.setAdapter(selectAdapter);
                fieldHolder.mSelect.setVisibility(View.VISIBLE);
                fieldHolder.mSelect.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Maps the spinner position back to an option by walking the map in the
                        // same order as the bind loop, so the options map must iterate in a stable
                        // order; position 0, the placeholder, matches no entry and leaves the
                        // field unchanged.
                        Map<String, String> options = field.getOptions();
                        if (options != null) {
                            int i = 0;
                            for (Map.Entry<String, String> option : options.entrySet()) {
                                i++;
                                if (position == i) {
                                    field.setCode(Integer.parseInt(option.getKey()));
                                    field.setValue(option.getValue());
                                    break;
                                }
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
                // Restores the stored choice, or the placeholder when no key matched.
                fieldHolder.mSelect.setSelection(selected);
            } else if (mFields[position] instanceof MultiselectField) {
                final MultiselectField field = (MultiselectField) mFields[position];
                // valuesCode holds the chosen option keys; indexes in this branch count from 0
                // over all options, unlike the select branch, because the dialog has no
                // placeholder entry.
                List<String> valuesCode = Arrays.asList(field.getValuesCode());
                ArrayList<String> values = new ArrayList<String>();
                final ArrayList<String> strings = new ArrayList<String>();
                final ArrayList<String> selectedStrings = new ArrayList<String>();
                Map<String, String> options = field.getOptions();
                if (options != null) {
                    int i = 0;
                    for (Map.Entry<String, String> option : options.entrySet()) {
                        if (valuesCode.contains(option.getKey())) {
                            // selectedStrings keeps the dialog's preselected indexes as strings
                            // made by Utils.toString; e.g. options {"a":"X","b":"Y","c":"Z"} with
                            // valuesCode ["c"] give strings [X,Y,Z], index 2 preselected and the
                            // label "Z".
                            selectedStrings.add(Utils.toString(i));
                            values.add(option.getValue());
                        }
                        i++;
                        strings.add(option.getValue());
                    }
                }
                // Shows the chosen option labels joined by commas, or "..." when none is chosen.
                fieldHolder.mMultiselect.setText(!values.isEmpty() ?
                        TextUtils.join(", ", values) :
                        "...");
                fieldHolder.mMultiselect.setVisibility(View.VISIBLE);
                fieldHolder.mMultiselect.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Opens the dialog with every option label and the current index
                            // selection; strings and selectedStrings are captured by the listener,
                            // so reopening the dialog on this row starts from the last confirmed
                            // choice.
                            MultiselectFragment.newInstance(
                                    strings.toArray(new String[strings.size()]),
                                    selectedStrings.toArray(new String[selectedStrings.size()]),
                                    new MultiselectFragment.OnSetListener() {
                                        @Override
                                        public void onSet(Integer[] selected) {
                                            // Rebuilds the selection from the dialog's chosen
                                            // indexes by walking the options in the same order as
                                            // the bind loop, then stores the matching keys in the
                                            // field and refreshes the label; an empty choice
                                            // stores an empty key array and shows "...".
                                            List<Integer> selectedList = Arrays.asList(selected);
                                            selectedStrings.clear();
                                            ArrayList<String> values = new ArrayList<String>();
                                            ArrayList<String> keys = new ArrayList<String>();
                                            int i = 0;
                                            for (Map.Entry<String, String> option : field.getOptions().entrySet()) {
                                                if (selectedList.contains(i)) {
                                                    selectedStrings.add(Utils.toString(i));
                                                    keys.add(option.getKey());
                                                    values.add(option.getValue());
                                                }
                                                i++;
                                            }
                                            field.setValuesCode(keys.toArray(new String[keys.size()]));
                                            fieldHolder.mMultiselect.setText(!values.isEmpty() ?
                                                    TextUtils.join(", ", values) :
                                                    "...");
                                        }
                                    })
                                    .show(activity.getFragmentManager(), "multiselect");
                        } catch (Exception e) {
                            // An exception from building or showing the dialog is reported through
                            // Base.reportCrash instead of leaving the click handler.
                            Base.reportCrash(e);
                        }
                    }
                });
            } else if (mFields[position] instanceof TextField) {
                TextField field = (TextField) mFields[position];
                // The old watcher is detached before setText; otherwise setText would write the
                // new text into the field this row showed before.
                fieldHolder.mText.removeTextChangedListener(fieldHolder.mTextWatcher);
                fieldHolder.mText.setText(field.getValue());
                fieldHolder.mText.setVisibility(View.VISIBLE);
                // init stores the field in the watcher and returns the watcher, so each watcher
                // writes only to the field it was created for.
                fieldHolder.mTextWatcher = new TextWatcher() {
                    TextField field = null;

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Every change copies the whole current text into the field, so the field
                        // holds what is on screen when save is pressed.
                        field.setValue(s.toString());
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }

                    public TextWatcher init(TextField field) {
                        this.field = field;
                        return this;
                    }
                }.init(field);
                fieldHolder.mText.addTextChangedListener(fieldHolder.mTextWatcher);
            } else if (mFields[position] instanceof TextareaField) {
                TextareaField field = (TextareaField) mFields[position];
                // Same order as the text branch: remove the old watcher, set the text, then attach
                // a watcher bound to this field.
                fieldHolder.mTextarea.removeTextChangedListener(fieldHolder.mTextareaWatcher);
                fieldHolder.mTextarea.setText(field.getValue());
                fieldHolder.mTextarea.setVisibility(View.VISIBLE);
                fieldHolder.mTextareaWatcher = new TextWatcher() {
                    TextareaField field = null;

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        field.setValue(s.toString());
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }

                    public TextWatcher init(TextareaField field) {
                        this.field = field;
                        return this;
                    }
                }.init(field);
                fieldHolder.mTextarea.addTextChangedListener(fieldHolder.mTextareaWatcher);
            } else if (mFields[position] instanceof CheckboxField) {
                final CheckboxField field = (CheckboxField) mFields[position];
                // The previous row's listener must not hear this row's state.
                fieldHolder.mCheckbox.setOnCheckedChangeListener(null);
                fieldHolder.mCheckbox.setChecked(field.getValue());
                fieldHolder.mCheckbox.setVisibility(View.VISIBLE);
                fieldHolder.mCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Each toggle writes the new state straight into the field.
                        field.setValue(isChecked);
                    }
                });
            }
            fieldHolder.mLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    public int getItemCount() {
        // One row per field plus the save row.
        return mFields.length + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the last position is the save row; every other position is a field row.
        if (position == mFields.length) return TYPE_SAVE;
        return TYPE_FIELD;
    }

    @Override
    public void update(Observable observable, Object data) {
        // Any notification from the observed user rebinds every row, which resets the widgets from
        // the current field values.
        notifyDataSetChanged();
    }

    /**
     * Replaces the section key and the field array; the array is kept as passed, and the row
     * widgets write into its elements.
     */
    public void setData(String section, BaseField[] fields) {
        mSection = section;
        mFields = fields;
        notifyDataSetChanged();
    }

    /**
     * After this, mFields is null. The adapter must not be laid out again, because getItemCount
     * reads its length. The adapter stops observing the user.
     */
    public void clearData() {
        mUser.deleteObserver(this);
        mUser = null;
        mFields = null;
    }

}
