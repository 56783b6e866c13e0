/*
 * Plain holder with the same parts that pay sends: system, type, amount, currency and extra data.
 */
package com.tordefen.datingpro.modules.payments.models;

import java.util.Map;

public class Payment {
    public Map<String, Object> data;
    public String system;
    public String type;
    public float amount;
    public String currency;
}
