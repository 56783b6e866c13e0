/*
 * Gives the AuthUser account value as a Double, with 0.0 in place of null.
 */
package com.tordefen.datingpro.modules.users_payments.models;

import com.tordefen.datingpro.modules.users.models.AuthUser;

public class Account {

    public static Double getValue() {
        Double value = AuthUser.getInstance().getAccount();
        if (value != null) return value;
        return 0.0;
    }
}
