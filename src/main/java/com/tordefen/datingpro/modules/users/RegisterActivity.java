/*
 * Runs the sign-up form: it collects user type, wanted partner type, location, nickname, email,
 * password and birth date, checks them, and sends them for registration. onCreate wires the views,
 * a date picker bounded by the configured ages, and an embedded country/region/city fragment found
 * again by tag at submit time. attemptRegister reads the fragment's location into fields,
 * validates, then either hands the parameters to the social-connections module or calls the users
 * API itself. A successful API call leads to an automatic login and app init, or to the
 * confirmation screen. Two inner observers keep the radio groups in step with the shared UserTypes
 * list until onDestroy unregisters them.
 */
package com.tordefen.datingpro.modules.users;

import android.app.DatePickerDialog;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.auth.api.Auth;
import com.tordefen.application.Base;
import com.tordefen.application.BaseActivity;
import com.tordefen.application.dialog.DatePickerFragment;
import com.tordefen.application.handlers.MobileResponseHandler;
import com.tordefen.application.models.LanguagePages;
import com.tordefen.application.models.Messages;
import com.tordefen.application.models.Settings;
import com.tordefen.application.models.UserTypes;
import com.tordefen.application.util.Utils;
import com.tordefen.application.widgets.GroupButton;
import com.tordefen.datingpro.R;
import com.tordefen.datingpro.modules.countries.SelectCountryFragment;
import com.tordefen.datingpro.modules.users.api.UsersApiClient;
import com.tordefen.datingpro.modules.users.handlers.UsersResponseHandler;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * A registration screen that offers sign up via email/password.
 *
 */
public class RegisterActivity extends BaseActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Tag used both to add the location fragment and to look it up again in attemptRegister, so
     * the two must match.
     */
    private final static String SELECT_COUNTRY_BOX = "select_country_box";

    /**
     * birthday stays empty until a date is picked (or the fallback fills it), and an empty value
     * blocks submission.
     */
    private String countryCode = "", birthday = "";
    /**
     * Zero until attemptRegister copies the values chosen in the location fragment.
     */
    private int regionId = 0, cityId = 0;
    /**
     * Set from the "social" intent extra; true sends registration through the users_connections
     * module instead of the API client.
     */
    private boolean social = false;

    private RadioGroup mUserTypeView, mLookingForView;
    /**
     * One observer per radio group: index 0 is preselected for the user's own type, index 1 for
     * the wanted type.
     */
    private RegisterUserTypes mUserTypes, mLookingForTypes;
    private AutoCompleteTextView mEmailView;
    private EditText mUsernameView, mPasswordView, mBirthDayView;
    private Button mSignUpButton;
    private ImageView mCalendarButton;

    /**
     * Age limits passed to the date picker; filled in onCreate from settings or defaulted to 18
     * and 80.
     */
    private int minAge = 0, maxAge = 0;
    /**
     * A password shorter than this, e.g. four characters, fails validation.
     */
    private static final int PASSWORD_MIN_LENGTH = 5;

    private static final boolean isBackNavigation = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A user who is already logged in skips registration and goes straight to the main screen.
        if (checkUserLogin(false)) {
            Base.getInstance().startApplicationActivity("MainActivity");
            return;
        }

        mUserTypeView = (RadioGroup) findViewById(R.id.user_type);
        mUserTypes = new RegisterUserTypes(mUserTypeView, 0);

        mLookingForView = (RadioGroup) findViewById(R.id.looking_for);
        mLookingForTypes = new RegisterUserTypes(mLookingForView, 1);

        mUsernameView = (EditText) findViewById(R.id.username);
        mEmailView = (AutoCompleteTextView) findViewById(R.id.email);
        mPasswordView = (EditText) findViewById(R.id.password);


        // Both limits come from the "age" map when present; if the key is missing the range
        // becomes 18 to 80.
        Map<String, Object> properties = Settings.getInstance().getProperties();
        if (properties != null && properties.containsKey("age")) {
            Map<String, String> age = (Map) properties.get("age");
            minAge = Utils.toInt(age.get("min"));
            maxAge = Utils.toInt(age.get("max"));
        } else {
            minAge = 18;
            maxAge = 80;
        }

        mCalendarButton = (ImageView) findViewById(R.id.ibBirthDay);
        mCalendarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The picker is given the age limits and, on selection, stores one date in two
                    // formats.
                    DatePickerFragment.newInstance(minAge, maxAge, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int month, int day) {
                            Calendar cal = Calendar.getInstance();
                            cal.set(Calendar.YEAR, year);
                            cal.set(Calendar.MONTH, month);
                            cal.set(Calendar.DATE, day);

                            // The yyyy-MM-dd value is what is sent as birth_date; the MMM dd,yyyy
                            // text is only for display.
                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                            birthday = format.format(cal.getTime());

                            SimpleDateFormat displayFormat = new SimpleDateFormat("MMM dd,yyyy");
                            mBirthDayView.setText(displayFormat.format(cal.getTime()));
                        }
                    }).show(getFragmentManager(), "datePicker");
                } catch (Exception e) {
                    // If the picker cannot be shown, the error is reported and a default date
                    // min_age years before today is filled in instead.
                    Base.reportCrash(e);

                    Calendar c = Calendar.getInstance();
                    int year = c.get(Calendar.YEAR);
                    int month = c.get(Calendar.MONTH) + 1;
                    int date = c.get(Calendar.DATE);

                    // A minAge of 0 or less falls back to 18, so on a day in 2024 the default year
                    // is 2006.
                    int min_age = minAge > 0 ? minAge : 18;
                    year = year - min_age;
                    // The result is year-month-day as the picker path sends it, for example
                    // "2006-03-05", and is shown unchanged in the field.
                    birthday = String.format(Locale.US, "%04d-%02d-%02d", year, month, date);

                    mBirthDayView.setText(birthday);
                }
            }
        });

        mBirthDayView = (EditText) findViewById(R.id.birth_day);
        // With no key listener the field cannot be typed into; clicking it or focusing it opens
        // the picker through the calendar button.
        mBirthDayView.setKeyListener(null);
        mBirthDayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCalendarButton.performClick();
            }
        });
        mBirthDayView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mCalendarButton.performClick();
                }
            }
        });

        // The fragment starts from the initial empty country and zero region and city.
        Bundle bundle = new Bundle();
        bundle.putString("country_code", countryCode);
        bundle.putInt("region_id", regionId);
        bundle.putInt("city_id", cityId);

        SelectCountryFragment fSelectCountry = new SelectCountryFragment();
        fSelectCountry.setArguments(bundle);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // The fragment is only added when none with this tag exists, so a restored fragment is
        // reused rather than duplicated.
        if(getSupportFragmentManager().findFragmentByTag(SELECT_COUNTRY_BOX) == null)
            fragmentTransaction.add(R.id.select_country_box, fSelectCountry, SELECT_COUNTRY_BOX);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();

        mSignUpButton = (Button) findViewById(R.id.sign_up_button);
        mSignUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptRegister();
            }
        });

        // Extras may preset the social flag and prefill the email.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            social = extras.getBoolean("social", false);

            mEmailView.setText(extras.getString("email"));
        }
    }

    @Override
    public int getActivityLayout() {
        // API 21 and above use content_register; older devices get the separate kitkat layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return R.layout.content_register;
        } else {
            return R.layout.content_register_kitkat;
        }
    }

    @Override
    protected LanguagePages setLangs() {
        LanguagePages langs = super.setLangs();

        // Each label uses the server translation for its key and falls back to the bundled string
        // resource.
        getSupportActionBar().setTitle(langs.get("sign_up_now", getTitle().toString()));

        ((TextView) findViewById(R.id.tvUserType)).setText(langs.get("field_im", getString(R.string.field_user_type)));
        ((TextView) findViewById(R.id.tvLookingFor)).setText(langs.get("field_looking_for", getString(R.string.field_looking_for)));
        ((TextView) findViewById(R.id.tvLocation)).setText(langs.get("field_location_register", getString(R.string.field_location_register)));
        ((TextView) findViewById(R.id.tvUserName)).setText(langs.get("field_nickname", getString(R.string.prompt_username)));
        ((TextView) findViewById(R.id.tvEmail)).setText(langs.get("field_email", getString(R.string.prompt_email)));
        ((TextView) findViewById(R.id.tvPassword)).setText(langs.get("field_password", getString(R.string.prompt_password)));
        ((TextView) findViewById(R.id.tvBirthday)).setText(langs.get("field_bd", getString(R.string.prompt_birth_date)));

        mSignUpButton.setText(langs.get("btn_register", getString(R.string.action_sign_up)));

        return langs;
    }

    /**
     * Attempts to register the account specified by the registration form.
     * If there are form errors (invalid email, missing fields, etc.), the
     * errors are presented and no actual register attempt is made.
     */
    private void attemptRegister() {
        mUsernameView.setError(null);
        mEmailView.setError(null);
        mPasswordView.setError(null);
        mBirthDayView.setError(null);

        hideInput();

        // Location is read from the fragment at submit time; if the fragment is gone the previous
        // values are kept.
        SelectCountryFragment fSelectCountry = (SelectCountryFragment) getSupportFragmentManager().findFragmentByTag(SELECT_COUNTRY_BOX);
        if (fSelectCountry != null) {
            this.countryCode = fSelectCountry.getCountryCode();
            this.regionId = fSelectCountry.getRegionId();
            this.cityId = fSelectCountry.getCityId();
        }

        // Store values at the time of the register attempt.
        String username = mUsernameView.getText().toString();
        String email = mEmailView.getText().toString();
        String password = mPasswordView.getText().toString();

        String userType = "";
        String lookingFor = "";
        try {
            // With nothing checked the group returns -1, the lookup gives null and getTag throws,
            // so the catch supplies "male".
            userType = Utils.toString(mUserTypeView.findViewById(mUserTypeView.getCheckedRadioButtonId()).getTag());
        } catch (Exception ex) {
            userType = "male";
        }

        try {
            lookingFor = Utils.toString(mLookingForView.findViewById(mLookingForView.getCheckedRadioButtonId()).getTag());
        } catch (Exception ex) {
            lookingFor = "female";
        }

        // Later checks overwrite focusView, so the focused field is the last failing one in check
        // order: with an empty nickname and a bad email, the nickname field gets focus.
        boolean cancel = false;
        View focusView = null;

        // Check that a birth date was chosen.
        if (TextUtils.isEmpty(birthday)) {
            mBirthDayView.setError(LanguagePages.getInstance().get("error_field_required", getString(R.string.error_field_required)));
            focusView = mBirthDayView;
            cancel = true;
        }

        // Check for a valid password, if the user entered one.
        if (!TextUtils.isEmpty(password) && !isPasswordValid(password)) {
            mPasswordView.setError(getString(R.string.error_invalid_password));
            focusView = mPasswordView;
            cancel = true;
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            mEmailView.setError(LanguagePages.getInstance().get("error_field_required", getString(R.string.error_field_required)));
            focusView = mEmailView;
            cancel = true;
        } else if (!isEmailValid(email)) {
            mEmailView.setError(LanguagePages.getInstance().get("error_invalid_email", getString(R.string.error_invalid_email)));
            focusView = mEmailView;
            cancel = true;
        }

        // Check that a nickname was entered.
        if (TextUtils.isEmpty(username)) {
            mUsernameView.setError(LanguagePages.getInstance().get("error_field_required", getString(R.string.error_field_required)));
            focusView = mUsernameView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt register and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Focus is cleared from every input so none keeps it while the progress view is shown.
            mUserTypeView.clearFocus();
            mLookingForView.clearFocus();
            mUsernameView.clearFocus();
            mEmailView.clearFocus();
            mPasswordView.clearFocus();
            mBirthDayView.clearFocus();
            mSignUpButton.clearFocus();

            // Show a progress spinner, and kick off a background task to
            // perform the register attempt.
            showProgress(true);

            // Location ids are sent as strings, and age_min and age_max come from the Settings
            // getters, not from the picker limits.
            HashMap<String, String> params = new HashMap<>();
            params.put("user_type", userType);
            params.put("looking_user_type", lookingFor);
            params.put("nickname", username);
            params.put("email", email);
            params.put("password", password);
            params.put("birth_date", birthday);
            params.put("id_country", countryCode);
            params.put("id_region", Utils.toString(regionId));
            params.put("id_city", Utils.toString(cityId));
            params.put("confirmation", "true");

            params.put("age_min", Utils.toString(Settings.getInstance().getAgeMin()));
            params.put("age_max", Utils.toString(Settings.getInstance().getAgeMax()));

            // The social module receives this activity, the parameters and the original extras;
            // the three classes given after the arguments are their parameter types.
            if (social) {
                Utils.runModuleMethod(
                        "users_connections",
                        "UsersConnections",
                        "register",
                        new Object[]{this, params, getIntent().getExtras()},
                        BaseActivity.class,
                        HashMap.class,
                        Bundle.class
                );
            } else {
                UsersApiClient.getInstance().register(params, new UsersResponseHandler() {
                    @Override
                    public void onSuccess(String session_key, final String[] messages) {
                        Messages.getInstance().set(messages);

                        // An empty session key leads to a login with the same email and password,
                        // then an app init, then the profile screen; a non-empty key goes to the
                        // confirmation screen.
                        if (session_key.isEmpty()) {
                            UsersApiClient.getInstance().login(email, password, new UsersResponseHandler() {
                                @Override
                                public void onSuccess() {
                                    // Init must succeed before the profile screen is opened; a
                                    // failed login or init sends the user to the login screen
                                    // instead.
                                    Base.getInstance().init(new MobileResponseHandler() {
                                        @Override
                                        public void onSuccess() {
                                            Base.getInstance().trackEvent("Event", "Email registration");

                                            showProgress(false);
                                            Base.getInstance().startModuleActivity(
                                                    "users",
                                                    "MyProfileActivity"
                                            );
                                        }

                                        @Override
                                        public void onFailure(String[] errors) {
                                            Base.getInstance().trackEvent("Event", "Failure init during login after registration");

                                            showProgress(false);
                                            Base.getInstance().startModuleActivity(
                                                    "users",
                                                    "LoginActivity"
                                            );
                                        }
                                    });
                                }

                                @Override
                                public void onFailure(String[] errors) {
                                    Base.getInstance().trackEvent("Event", "Failure login after registration");

                                    showProgress(false);
                                    Base.getInstance().startModuleActivity(
                                            "users",
                                            "LoginActivity"
                                    );
                                }
                            });
                        } else {
                            showProgress(false);
                            Base.getInstance().startModuleActivity(
                                    "users",
                                    "ConfirmActivity"
                            );
                        }
                    }

                    @Override
                    public void onFailure(String[] errors) {
                        // On failure the spinner is hidden and the server's error messages are
                        // shown, leaving the form filled in for another try.
                        Base.getInstance().trackEvent("Event", "Failure registration");

                        showProgress(false);
                        showMessages(errors);
                    }
                });
            }
        }
    }

    private boolean isEmailValid(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    private boolean isPasswordValid(String password) {
        // "abcde" has length 5 and passes; "abcd" fails.
        return password.length() >= PASSWORD_MIN_LENGTH;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both observers are removed here because they are inner-class instances and keep a
        // reference to this activity while registered with the UserTypes singleton.
        getDelegate().onDestroy();
        UserTypes.getInstance().deleteObserver(mUserTypes);
        UserTypes.getInstance().deleteObserver(mLookingForTypes);
    }

    @Override
    public void onBackPressed() {
        try {
            // Leaving this screen signs out of Google sign-in when the client is connected; any
            // error is reported and back handling still goes ahead.
            if(client.isConnected()){
                Auth.GoogleSignInApi.signOut(client);
            }
        } catch (Exception ex) {
            Base.reportCrash(ex);
        }

        super.onBackPressed();
    }

    @Override
    public boolean isBackNavigation() {
        return isBackNavigation;
    }

    /**
     * Keeps a radio group's options in sync with UserTypes. Each instance stays registered as an
     * observer until the screen is destroyed and rebuilds the options on every change.
     */
    private class RegisterUserTypes implements Observer {
        /**
         * Wraps the RadioGroup so options can be replaced as a key-to-label map.
         */
        private GroupButton mGroupButton;

        public RegisterUserTypes(RadioGroup button, int selected_index) {
            this.mGroupButton = new GroupButton(button);
            this.mGroupButton.setOptions(getUserTypes());
            this.mGroupButton.setSelectedIndex(selected_index);

            // Registration happens after the first options are set, so later changes to UserTypes
            // reach update.
            UserTypes.getInstance().addObserver(this);
        }

        @Override
        public void update(Observable o, Object arg) {
            // Only the options are rebuilt here; the selected index set in the constructor is not
            // reapplied.
            this.mGroupButton.setOptions(getUserTypes());
        }

        private LinkedHashMap<String, String> getUserTypes() {
            // Copies the shared map into a new LinkedHashMap in its iteration order, turning each
            // value into a string label.
            Map<String, String> userTypes = UserTypes.getInstance().get();

            LinkedHashMap<String, String> result = new LinkedHashMap<String, String>();
            for (Map.Entry<String, String> entry : userTypes.entrySet()) {
                result.put(entry.getKey(), Utils.toString(entry.getValue()));
            }

            return result;
        }
    }
}
