/*
 * Holds a user's profile and balance, filled mostly by load() from a string-keyed map such as the
 * one Settings keeps, with setters that return this so calls can be chained. As an Observable it
 * notifies its observers when the balance changes. It also observes its own icon Upload and relays
 * that icon's notifications. save() hands the object to UsersApiClient. load() writes the map back
 * to Settings when its id matches the authenticated user's, and clear() resets every field to its
 * starting default except needSaveUserLogo.
 */
package com.tordefen.datingpro.modules.users.models;

import android.annotation.SuppressLint;
import android.util.Log;

import com.tordefen.application.Base;
import com.tordefen.application.models.Settings;
import com.tordefen.application.models.Upload;
import com.tordefen.application.util.Utils;
import com.tordefen.datingpro.modules.users.api.UsersApiClient;
import com.tordefen.datingpro.modules.users.handlers.UsersResponseHandler;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * User model class
 * <p/>
 * Extends observable and implements observer methods
 */
public class User extends Observable implements Observer {

    public static final String SECTION_VIEW = "view";
    public static final String SECTION_WALL = "wall";
    public static final String SECTION_PERSONAL = "personal";
    public static final String SECTION_SUBSCRIPTIONS = "subscriptions";

    /**
     * Defaults are zero or empty strings; clear() restores these same values, so a new field needs
     * an entry in both places.
     */
    private int id = 0;
    private String nickname = "";
    private String email = "";
    private String firstName = "";
    private String surname = "";
    private String name = "";
    private String age = "";
    /**
     * Stored as int but returned boxed by getAgeMin and getAgeMax, so those getters never return
     * null.
     */
    private int ageMin = 0;
    private int ageMax = 0;
    private String location = "";
    private String countryCode = "";
    private int regionId = 0;
    private int cityId = 0;
    /**
     * Each starts as a UserType with empty guid and name; it becomes null only if a setter is
     * given null.
     */
    private UserType userType = new UserType();
    private UserType lookingUserType = new UserType();
    private Date birthDate = null;

    private String onlineStatusCode = "";
    private String onlineStatusName = "";

    private boolean activity = false;
    /**
     * Boxed, but getIconDelete returns a primitive, so after setIconDelete(null) the next
     * getIconDelete throws NullPointerException on unboxing.
     */
    private Boolean iconDelete = false;
    private Boolean isLogo = false;
    private String userLogoUrl;
    private boolean isLogoOnModeration;
    private boolean highlightInSearch = false;
    private double account;
    private Boolean you_blocked = false;
    private Boolean isBlocked = false;

    /**
     * Public and mutable; it is the one field clear() does not reset.
     */
    public Boolean needSaveUserLogo = true;

    /**
     * Null until set, and clear() puts both back to null, so callers must check before unboxing.
     */
    private Double latitude;
    private Double longitude;

    public Double getLatitude() {
        return latitude;
    }

    public User setLatitude(Double latitude) {
        this.latitude = latitude;
        return this;
    }

    public Double getLongitude() {
        return longitude;
    }

    public User setLongitude(Double longitude) {
        this.longitude = longitude;
        return this;
    }



    /**
     * Get user id
     */
    public int getId() {
        return id;
    }

    /**
     * Set user id
     */
    public User setId(int id) {
        this.id = id;

        return this;
    }


    /**
     * No observers are notified even though the balance returns to 0.0. The fresh icon Upload has
     * no observer until setIcon is called again.
     */
    public void clear(){
        id = 0;
        nickname = "";
        email = "";
        firstName = "";
        surname = "";
        name = "";
        age = "";
        ageMin = 0;
        ageMax = 0;
        location = "";
        countryCode = "";
        regionId = 0;
        cityId = 0;
        userType = new UserType();
        lookingUserType = new UserType();
        birthDate = null;
        latitude = null;
        longitude = null;

        onlineStatusCode = "";
        onlineStatusName = "";
        activity = false;
        highlightInSearch = false;
        account = 0.0;
        you_blocked = false;
        isBlocked = false;

        data = null;

        icon = new Upload();
        iconDelete = false;
        isLogo = false;
        isLogoOnModeration = false;
        userLogoUrl = null;
    }


    /**
     * User activity
     */
    public boolean getActivity() {
        return activity;
    }

    /**
     * AuthUser overrides this to write the Settings map instead of this field.
     */
    public User setActivity(boolean value) {
        activity = value;
        return this;
    }

    /**
     * Determine is logo present
     */
    public boolean getIsLogo() {
        return isLogo;
    }

    public User setIsLogo(boolean value) {
        isLogo = value;
        return this;
    }

    /**
     * Set or get url of user logo
     */
    public String getUserLogoUrl() {
        return userLogoUrl;
    }

    public User setUserLogoUrl(String value) {
        userLogoUrl = value;
        return this;
    }

    /**
     * Logo on moderation
     */
    public boolean getIsLogoOnModeration() {
        return isLogoOnModeration;
    }

    public User setIsLogoOnModeration(boolean value) {
        isLogoOnModeration = value;
        return this;
    }

    /**
     * Flag to delete icon
     */
    public boolean getIconDelete() {
        return iconDelete;
    }

    public User setIconDelete(Boolean value) {
        iconDelete = value;
        return this;
    }

    /**
     * Highlight in search
     */
    public User setHighlightInSearch(boolean value) {
        highlightInSearch = value;
        return this;
    }

    public boolean getHighlightInSearch() {
        return highlightInSearch;
    }

    /**
     * Get user nickname
     */
    public String getNickname() {
        return nickname;
    }

    /**
     * Set user nickname
     */
    public User setNickname(String nickname) {
        this.nickname = nickname;

        return this;
    }

    /**
     * Get first name of user
     */
    public String getFirstName() {
        return firstName;
    }

    /**
     * Set user's first name
     */
    public User setFirstName(String firstName) {
        this.firstName = firstName;

        return this;
    }

    /**
     * Get user's surname
     */
    public String getSurname() {
        return surname;
    }

    /**
     * Set user's surname
     */
    public User setSurname(String surname) {
        this.surname = surname;

        return this;
    }

    /**
     * Get user output name
     */
    public String getName() {
        return name;
    }

    /**
     * Set user output name
     */
    public User setName(String name) {
        this.name = name;

        return this;
    }

    /**
     * Get user's age
     */
    public String getAge() {
        return age;
    }

    /**
     * Set user's age
     */
    public User setAge(String age) {
        this.age = age;

        return this;
    }

    public Integer getAgeMin() {
        return ageMin;
    }

    public User setAgeMin(int ageMin) {
        this.ageMin = ageMin;

        return this;
    }

    public Integer getAgeMax() {
        return ageMax;
    }

    public User setAgeMax(int ageMax) {
        this.ageMax = ageMax;

        return this;
    }

    /**
     * Get country code
     */
    public String getCountryCode() {
        return countryCode;
    }

    /**
     * Set country code
     */
    public User setCountryCode(String value) {
        countryCode = value;

        return this;
    }

    /**
     * Get user region id
     */
    public Integer getRegionId() {
        return regionId;
    }

    /**
     * Set user regionId
     */
    public User setRegionId(int regionId) {
        this.regionId = regionId;

        return this;
    }

    /**
     * Get user cityId
     */
    public Integer getCityId() {
        return cityId;
    }

    /**
     * Set user cityId
     */
    public User setCityId(int cityId) {
        this.cityId = cityId;

        return this;
    }

    /**
     * Get user location string
     */
    public String getLocation() {
        return location;
    }

    public String getOnlineStatusCode() {
        return onlineStatusCode;
    }

    public User setOnlineStatusCode(String value) {
        onlineStatusCode = value;
        return this;
    }

    public String getOnlineStatusName() {
        return onlineStatusName;
    }

    public User setOnlineStatusName(String value) {
        onlineStatusName = value;
        return this;
    }

    /**
     * Set user location string
     */
    public User setLocation(String location) {
        this.location = location;

        return this;
    }

    /**
     * Get user's email
     */
    public String getEmail() {
        return email;
    }

    /**
     * Set user's email
     */
    public User setEmail(String email) {
        this.email = email;

        return this;
    }

    /**
     * Set birth date
     */
    public User setBirthDate(String date, String format) {
        // The pattern comes from the caller; with "yyyy-MM-dd", the string "1990-05-17" parses to
        // midnight of that day in the default time zone.
        @SuppressLint("SimpleDateFormat") DateFormat df = new SimpleDateFormat(format);
        Date birthdate = null;
        try {
            birthdate = df.parse(date);
        } catch (ParseException e) {
            Base.reportCrash(e);
        }

        return setBirthDate(birthdate);
    }

    /**
     * Get birth Date
     */
    public Date getBirthDate() {
        return birthDate;
    }

    /**
     * Set birth date
     */
    public User setBirthDate(Date date) {
        birthDate = date;

        return this;
    }

    /**
     * Get user type
     */
    public UserType getUserType() {
        return userType;
    }

    /**
     * Set user type
     */
    public User setUserType(String value) {
        // The single value serves as both guid and name, so "male" gives UserType("male", "male").
        setUserType(new UserType(value, value));

        return this;
    }

    /**
     * Set user type
     */
    public User setUserType(UserType value) {
        userType = value;

        return this;
    }

    /**
     * Get user want for
     */
    public UserType getLookingFor() {
        return lookingUserType;
    }

    /**
     * Set user want for
     */
    public User setLookingFor(String value) {
        // As with setUserType(String), the value is used as both guid and name.
        setLookingFor(new UserType(value, value));

        return this;
    }

    /**
     * Set user want for
     */
    public User setLookingFor(UserType value) {
        lookingUserType = value;

        return this;
    }

    /**
     * Set you blocked
     */

    public User setYouBlocked(Boolean value){
        // Fed from the "you_in_blacklist" key in load(); it only logs and stores the flag.
        Log.d("You blocked!", "You blocked! = " + value);

        you_blocked = value;
        return this;
    }

    public Boolean getYouBlocked(){
        return you_blocked;
    }

    public User setBlocked(Boolean value){
        // Fed from the "is_blocked" key in load().
        Log.d("Is blocked!", "You blocked! = " + value);

        isBlocked = value;
        return this;
    }

    public Boolean getBlocked(){
        return isBlocked;
    }

    /**
     * Save user
     */
    public void save() {
        // Uses a handler whose callbacks are all empty, so the outcome never reaches the caller.
        this.save(new UsersResponseHandler());
    }

    /**
     * Save user
     */
    public void save(final UsersResponseHandler handler) {

        // The wrapper passes on only onSuccess() and onFailure(String[]). Any other callback the
        // client invokes, such as onFinish, lands in the wrapper's empty defaults and never
        // reaches handler.
        UsersApiClient.getInstance().save(this, new UsersResponseHandler() {

            @Override
            public void onSuccess() {
                handler.onSuccess();
            }

            @Override
            public void onFailure(String[] errors) {
                handler.onFailure(errors);
            }

        });
    }

    /**
     * User icon
     */
    private Upload icon = new Upload();

    /**
     * The same Upload object is kept for the life of this user until clear() replaces it.
     */
    public Upload getIcon() {
        return icon;
    }

    /**
     * Sets one size slot and registers this user as an observer, so icon changes come back through
     * update(); load calls it once for each of five sizes.
     */
    public User setIcon(String type, String filename) {
        icon.set(type, filename);
        icon.addObserver(this);

        return this;
    }

    /**
     * User original data
     */
    private Map<String, Object> data = null;

    /**
     * The map last passed to load(), kept by reference, or null before any load and after clear().
     */
    public Map<String, Object> getData() {
        return data;
    }

    public User setData(Map<String, Object> value) {
        data = value;

        return this;
    }

    /**
     * User account balance
     */
    public double getAccount() {
        return account;
    }

    /**
     * Notifies observers on every call, even when the amount is unchanged.
     */
    public User setAccount(double account) {
        this.account = account;

        setChanged();
        notifyObservers();

        return this;
    }

    /**
     * For example, a balance of 10.0 after writeOff(2.5) is 7.5. The result may go negative, and a
     * negative value raises the balance.
     */
    public User writeOff(double value){

        account = account - value;
        Map<String, Object> userSetings = Settings.getInstance().getUserData();

        // The saved copy is updated only when the Settings map already holds an "account" key, so
        // this method never adds that key.
        if(userSetings != null && userSetings.containsKey("account")) {
            userSetings.put("account", account);
            Settings.getInstance().saveUserData(userSetings);
        }

        // Observers are told after the saved copy has been updated.
        setChanged();
        notifyObservers();

        return this;
    }

    /**
     * Load authenticated user
     */
    public User load() {
        // When Settings has no user data, this object is left as it is and a fresh empty User is
        // returned. Callers that ignore the return value, such as AuthUser.getInstance, therefore
        // keep the defaults.
        Map<String, Object> userSettings = Settings.getInstance().getUserData();

        return (userSettings != null) ? load(userSettings) : new User();
    }

    /**
     * Load user from data map
     */
    public User load(Map<String, Object> data) {
        // Every key is optional and a missing key leaves the current value in place, so a partial
        // map updates only the fields it carries; data itself must not be null.
        if (data.containsKey("id")) {
            setId(Utils.toInt(data.get("id")));
        }
        // Without "user_type_str" the code doubles as the display name.
        if (data.containsKey("user_type")) {
            String guid = Utils.toString(data.get("user_type"));
            if (data.containsKey("user_type_str")) {
                setUserType(new UserType(guid, Utils.toString(data.get("user_type_str"))));
            } else {
                setUserType(new UserType(guid, guid));
            }
        }

        // Same rule as user_type: without the _str key the code is also the name.
        if (data.containsKey("looking_user_type")) {
            String guid = Utils.toString(data.get("looking_user_type"));
            if (data.containsKey("looking_user_type_str")) {
                setLookingFor(new UserType(guid, Utils.toString(data.get("looking_user_type_str"))));
            } else {
                setLookingFor(new UserType(guid, guid));
            }
        }

        // Both logo keys must be present for either flag to change. For example, user_logo "a.jpg"
        // with user_logo_moderation "" gives isLogo true and isLogoOnModeration false, and two
        // empty strings give false for both.
        if (data.containsKey("user_logo_moderation") && data.containsKey("user_logo")) {
            String user_logo = Utils.toString(data.get("user_logo"));
            String user_logo_moderation = Utils.toString(data.get("user_logo_moderation"));

            if (user_logo.equals("") && user_logo_moderation.equals("")) {
                setIsLogo(false);
            } else {
                    setIsLogo(true);
            }

            if (user_logo_moderation.equals("") && user_logo_moderation.isEmpty()) {
                setIsLogoOnModeration(false);
            } else {
                setIsLogoOnModeration(true);
            }
        }

        // For an AuthUser this call goes through the override and writes "1" or "0" into the
        // Settings map.
        if (data.containsKey("activity")) {
            setActivity(Utils.toBoolean(data.get("activity")));
        }
        if (data.containsKey("is_highlight_in_search")) {
            setHighlightInSearch(Utils.toBoolean(data.get("is_highlight_in_search")));
        }
        if (data.containsKey("account")) {
            // setAccount notifies observers, so a map with "account" fires a change event during
            // loading.
            setAccount(Utils.toDouble(data.get("account")));
        }
        if (data.containsKey("nickname")) {
            setNickname(Utils.toString(data.get("nickname")));
        }
        if (data.containsKey("email")) {
            setEmail(Utils.toString(data.get("email")));
        }
        if (data.containsKey("fname")) {
            setFirstName(Utils.toString(data.get("fname")));
        }
        if (data.containsKey("sname")) {
            setSurname(Utils.toString(data.get("sname")));
        }
        if (data.containsKey("output_name")) {
            setName(Utils.toString(data.get("output_name")));
        }

        if (data.containsKey("age")) {
            setAge(Utils.toString(data.get("age")));
        }
        if (data.containsKey("age_min")) {
            setAgeMin(Utils.toInt(data.get("age_min")));
        }
        if (data.containsKey("age_max")) {
            setAgeMax(Utils.toInt(data.get("age_max")));
        }

        if (data.containsKey("location")) {
            setLocation(Utils.toString(data.get("location")));
        }
        if (data.containsKey("id_country")) {
            setCountryCode(Utils.toString(data.get("id_country")));
        }
        if (data.containsKey("id_region")) {
            setRegionId(Utils.toInt(data.get("id_region")));
        }
        if (data.containsKey("id_city")) {
            setCityId(Utils.toInt(data.get("id_city")));
        }

        if (data.containsKey("online-status-code")) {
            setOnlineStatusCode(Utils.toString(data.get("online-status-code")));
        }
        if (data.containsKey("online-status-name")) {
            setOnlineStatusName(Utils.toString(data.get("online-status-name")));
        }

        if (data.containsKey("you_in_blacklist")) {
            setYouBlocked(Utils.toBoolean(data.get("you_in_blacklist")));
        }

        if (data.containsKey("is_blocked")) {
            setBlocked(Utils.toBoolean(data.get("is_blocked")));
        }

        // media and its user_logo or user_logo_moderation entry must be maps. user_logo wins when
        // both exist, and only it supplies userLogoUrl.
        if (data.containsKey("media")) {
            Map<String, Object> media = (Map<String, Object>) data.get("media");

            Map<String, String> userLogo = null;

            if (media.containsKey("user_logo")) {
                userLogo = (Map<String, String>) ((Map<String, Object>) media.get("user_logo")).get("thumbs");

                setUserLogoUrl((String) ((Map<String, Object>)  media.get("user_logo")).get("file_url"));

            } else if (media.containsKey("user_logo_moderation")) {
                userLogo = (Map<String, String>) ((Map<String, Object>) media.get("user_logo_moderation")).get("thumbs");
            }
            // All five sizes are set whenever a thumbs map was found, even for entries that map
            // lacks.
            if (userLogo != null) {
                setIcon("small", Utils.toString(userLogo.get("small")));
                setIcon("middle", Utils.toString(userLogo.get("middle")));
                setIcon("big", Utils.toString(userLogo.get("big")));
                setIcon("great", Utils.toString(userLogo.get("great")));
                setIcon("grand", Utils.toString(userLogo.get("grand")));
            }
        }

        // Runs after the media block, so a top-level "thumbs" map overrides any sizes taken from
        // media.
        if (data.containsKey("thumbs")) {
            Map<String, String> thumbs = (Map<String, String>) data.get("thumbs");
            setIcon("small", Utils.toString(thumbs.get("small")));
            setIcon("middle", Utils.toString(thumbs.get("middle")));
            setIcon("big", Utils.toString(thumbs.get("big")));
            setIcon("great", Utils.toString(thumbs.get("great")));
            setIcon("grand", Utils.toString(thumbs.get("grand")));
        }

        // Calling AuthUser.getInstance() here may first create and load the singleton. During that
        // first load the singleton is already assigned, so it compares with itself and always
        // saves the map to Settings. For example, loading id 42 while the authenticated user is 42
        // saves the map.
        if (AuthUser.getInstance().getId() == getId()) {
            Settings.getInstance().saveUserData(data);
        }

        // Stored last, once every field has been read from the same map.
        setData(data);

        return this;
    }

    /**
     * Icon change listener
     */
    @Override
    public void update(Observable observable, Object data) {
        setChanged();
        notifyObservers();
    }


    @Override
    protected void finalize() throws Throwable{
        super.finalize();
    }

}
