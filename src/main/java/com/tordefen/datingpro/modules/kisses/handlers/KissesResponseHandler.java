/*
 * Base callback with empty bodies for every result shape the kiss requests produce; callers
 * override only the overloads their request delivers.
 */
package com.tordefen.datingpro.modules.kisses.handlers;

import java.util.ArrayList;
import java.util.Map;

public class KissesResponseHandler {
    public void onSuccess() {

    }

    public void onSuccess(ArrayList<Map<String, Object>> arrKissItems) {

    }

    public void onSuccess(String successMessage) {

    }

    public void onSuccess(ArrayList<Map<String, Object>> arrayList, int count) {

    }

    public void onFailure(String[] arrErrors) {

    }
}
