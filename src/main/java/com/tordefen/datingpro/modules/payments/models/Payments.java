/*
 * Keeps payment state: a currency list with a lazily chosen default, the list of payment system
 * gids, and a cache of system objects created by reflection from a gid. It also defines int codes
 * for payment errors and success and maps each code to a string key name.
 */
package com.tordefen.datingpro.modules.payments.models;

import com.tordefen.application.Base;
import com.tordefen.datingpro.modules.payments.models.system.Stripe;
import com.tordefen.datingpro.modules.payments.models.system.iSystem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class Payments {

    private Currency currency;
    private Currency[] currencies = new Currency[0];

    /**
     * Scans only while no currency is cached. Every default is visited, so when several are marked
     * default the last one wins. If none is marked default, it returns null and scans again on the
     * next call.
     */
    public Currency getCurrency(){
        if (currency == null){
            for(Currency curr:currencies){
                if(curr.isDefault()){
                    currency = curr;
                }
            }
        }
        return currency;
    }

    public Currency[] getCurrencies(){

        return currencies;
    }

    private ArrayList<String> systemGUIDs;
    private Map<String, iSystem> systemObjects = new HashMap<String, iSystem>();

    /**
     * Rebuilt whenever null or empty; countSystems yields a one-element list holding Stripe.GUID.
     */
    public ArrayList<String> getSystems() {
        if (systemGUIDs == null || systemGUIDs.size() == 0) {
            systemGUIDs = countSystems();
        }
        return systemGUIDs;
    }

    private ArrayList<String> countSystems(){
        return new ArrayList<String>(Arrays.asList(Stripe.GUID));
    }

    public void addMoney() {

    }

    /**
     * Maps a gid to a class in the system package by uppercasing its first letter, e.g. "stripe"
     * becomes system.Stripe, and keeps one instance per gid. A missing class or a failed
     * construction is reported and returns null without caching anything. An empty gid makes
     * substring throw, which is not caught here.
     */
    public iSystem initSystem(String systemGid){
        iSystem system = null;
        Class classObj;
        try {
            if (!systemObjects.containsKey(systemGid)) {
                String className = systemGid.substring(0,1).toUpperCase() + systemGid.substring(1);
                classObj = Class.forName("com.tordefen.datingpro.modules.payments.models.system."+className);
                systemObjects.put(systemGid, (iSystem) classObj.newInstance());
            }

            system = systemObjects.get(systemGid);
        } catch (ClassNotFoundException ex) {
            Base.reportCrash(ex);
        }
        catch (InstantiationException ex) {
            Base.reportCrash(ex);
        }
        catch (IllegalAccessException ex) {
            Base.reportCrash(ex);
        }
        return system;
    }



    /**
     * Each code below is a distinct power of two; ERROR_CARD_NUMBER shifts by two so that 16 stays
     * free for ERROR_CARD_NUMBER_SHORT.
     */
    public static int ERROR = 0x00000002;
    public static int ERROR_AMOUNT_EMPTY = ERROR << 0x00000001; // 4
    public static int ERROR_AMOUNT_ZERO = ERROR_AMOUNT_EMPTY << 0x00000001; // 8
    public static int ERROR_CARD = 0x00000400;
    public static int ERROR_CARD_NUMBER = ERROR_AMOUNT_ZERO << 0x00000002; // 32
    public static int ERROR_CARD_NUMBER_SHORT = ERROR_AMOUNT_ZERO << 0x00000001; // 16
    public static int ERROR_CVC = ERROR_CARD_NUMBER << 0x00000001; // 64
    public static int ERROR_MONTH = ERROR_CVC << 0x00000001; // 128
    public static int ERROR_YEAR = ERROR_MONTH << 0x00000001; // 256
    public static int ERROR_EXPIRY_DATE = ERROR_YEAR << 0x00000001; // 512
    public static int ERROR_PUBLISH_WORD = ERROR_CARD << 0x00000001; // 2048

    /**
     * Same value as ERROR; the two are kept apart only by living in different maps.
     */
    public static int SUCCESS_PAYMENT = 0x00000002;

    public static HashMap<Integer, String> error = new HashMap<Integer, String>();
    static
    {
        error.put(ERROR, "payments_error");
        error.put(ERROR_AMOUNT_EMPTY, "payments_error_amount_empty");
        error.put(ERROR_AMOUNT_ZERO, "payments_error_amount_zero");
        error.put(ERROR_CARD_NUMBER_SHORT, "payments_error_card_number_short");
        error.put(ERROR_CARD_NUMBER, "payments_error_card_number");
        error.put(ERROR_CVC, "payments_error_cvc");
        error.put(ERROR_MONTH, "payments_error_month");
        error.put(ERROR_YEAR, "payments_error_year");
        error.put(ERROR_EXPIRY_DATE, "payments_error_expiry_date");
        error.put(ERROR_CARD, "payments_error_card");
        error.put(ERROR_PUBLISH_WORD, "payments_error_publish_word");
    }

    public static HashMap<Integer, String> success = new HashMap<Integer, String>();
    static
    {
        success.put(SUCCESS_PAYMENT, "payments_success_payment");
    }
}
