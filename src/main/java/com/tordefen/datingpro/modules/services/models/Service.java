/*
 * Holds one buyable item, either a single service or a tariff, with defaults set so the text
 * fields are never null before a setter runs: empty strings for name, description and alert, type
 * SERVICE and a new Template. Values go in through chained setters, and gid, name, description,
 * price, alert, purchased and template have getters here.
 */
package com.tordefen.datingpro.modules.services.models;

import java.util.Date;

/**
 * A service that can be bought, as ServiceFabric fills it from a services/* item. Every setter
 * returns this for chaining.
 */
public class Service
{
    /**
     * Tells a single service from a tariff; a new object starts as SERVICE.
     */
    public enum Type
    {
        SERVICE,
        TARIFF
    }

    private int id;

    private String gid;

    /**
     * Starts empty rather than null, so reading the name before setName gives an empty string.
     */
    private String name = "";

    private String description = "";

    private double price;

    private boolean enabled;

    /**
     * The question asked before the service is activated on purchase.
     */
    private String alert = "";

    private boolean purchased;

    private Type type = Type.SERVICE;

    private Date dateCreated;

    /**
     * Created with the object so getTemplate returns an object even when setTemplate is never
     * called.
     */
    private Template template = new Template();

    public Service setId(int id)
    {
        this.id = id;

        return this;
    }

    public String getGid() { return gid; }

    public Service setGid(String gid)
    {
        this.gid = gid;

        return this;
    }

    public String getName() { return name; }

    public Service setName(String name)
    {
        this.name = name;

        return this;
    }

    public String getDescription() { return description; }

    public Service setDescription(String description)
    {
        this.description = description;

        return this;
    }

    public double getPrice() { return price; }

    public Service setPrice(double price)
    {
        this.price = price;

        return this;
    }

    public Service setEnabled(boolean enabled)
    {
        this.enabled = enabled;

        return this;
    }

    public String getAlert() { return alert; }

    public Service setAlert(String alert)
    {
        this.alert = alert;

        return this;
    }

    public boolean getPurchased() { return purchased; }

    public Service setPurchased(boolean purchased)
    {
        this.purchased = purchased;

        return this;
    }

    public Service setType(Type type)
    {
        this.type = type;

        return this;
    }

    public Service setDateCreated(Date date)
    {
        this.dateCreated = date;

        return this;
    }

    public Template getTemplate() { return template; }

    /**
     * Replaces the default Template with the given instance itself, so later changes to that
     * instance show here too.
     */
    public Service setTemplate(Template template)
    {
        this.template = template;

        return this;
    }
}
