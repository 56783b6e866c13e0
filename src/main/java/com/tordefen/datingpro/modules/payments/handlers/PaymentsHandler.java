/*
 * Callback pair reporting whether a payment system started: a failure carries an int reason and a
 * success a parameter map.
 */
package com.tordefen.datingpro.modules.payments.handlers;

import com.tordefen.datingpro.modules.payments.models.system.iSystem;

import java.util.Map;

public abstract class PaymentsHandler {

    abstract public void onInitFailure(iSystem system, int reason);
    abstract public void onInitSuccess(iSystem system, Map<String, Object> params);
}
