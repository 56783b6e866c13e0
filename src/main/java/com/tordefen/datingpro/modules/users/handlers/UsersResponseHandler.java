package com.tordefen.datingpro.modules.users.handlers;

import com.tordefen.application.fieldeditor.BaseField;
import com.tordefen.application.fieldeditor.Section;
import com.tordefen.datingpro.modules.users.models.User;

/**
 * User response callback handlers
 */
@SuppressWarnings("EmptyMethod")
public class UsersResponseHandler {

    /**
     * On finish response
     */
    public void onFinish() {}

    /**
     * On success
     */
    public void onSuccess() {}

    /**
     * On success with string result
     */
    public void onSuccess(String result, String[] messages) {}

    /**
     * On success with boolean result
     */
    public void onSuccess(boolean value){}

    /**
     * On success with string array result
     */
    public void onSuccess(String[] result) {}

    /**
     * On success with user object
     */
    public void onSuccess(User user) {}

    /**
     * On success with array of data
     */
    public void onSuccess(User[] data) {}

    /**
     * On success with array of data and int value
     */
    public void onSuccess(User[] data, int total) {}

    /**
     * On success array of editor fields
     */
    public void onSuccess(BaseField[] fields) {}

    /**
     * On success array of editor sections
     */
    public void onSuccess(User user, Section[] sections) {}

    /**
     * On failure with errors array
     */
    public void onFailure(String[] errors) {}

}
