/*
 * Mutable model of a purchasable package, filled by PackageFabric from server data; each setter
 * returns this so calls can be chained.
 */
package com.tordefen.datingpro.modules.packages.models;

import com.tordefen.datingpro.modules.payments.models.PaymentType;
import com.tordefen.datingpro.modules.services.models.Service;

public class Package {

    private int id;

    private String gid;

    private String name;

    /**
     * Read from "price" through Utils.toFloat, so decimal prices are stored as float.
     */
    private float price;

    /**
     * Read from the server's "available_days" field.
     */
    private int availableDays;

    /**
     * Set from the server's "status" field, not from a field named enabled.
     */
    private boolean enabled;

    /**
     * Stays null when the server's pay_type is not 1, 2 or 3, so callers must allow for null.
     */
    private PaymentType [] paymentTypes;

    /**
     * Built by ServiceFabric from the "services_list" entry.
     */
    private Service [] services;

    public int getId() {
        return id;
    }

    public Package setId(int id) {
        this.id = id;

        return this;
    }

    public String getGid() {
        return gid;
    }

    public Package setGid(String gid) {
        this.gid = gid;

        return this;
    }

    public String getName() {
        return name;
    }

    public Package setName(String name) {
        this.name = name;

        return this;
    }

    public float getPrice() {
        return price;
    }

    public Package setPrice(float price) {
        this.price = price;

        return this;
    }

    public int getAvailableDays() {
        return availableDays;
    }

    public Package setAvailableDays(int availableDays) {
        this.availableDays = availableDays;

        return this;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Package setEnabled(boolean enabled) {
        this.enabled = enabled;

        return this;
    }

    public PaymentType [] getPaymentTypes() {
        return paymentTypes;
    }

    public Package setPaymentTypes(PaymentType [] paymentTypes) {
        this.paymentTypes = paymentTypes;

        return this;
    }

    public Service [] getServices() {
        return services;
    }

    public Package setServices(Service [] services) {
        this.services = services;

        return this;
    }

}
