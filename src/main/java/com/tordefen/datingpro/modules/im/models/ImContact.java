/*
 * Parses one contact record from an API response map and picks the most recently updated contact
 * from a list. The contact's id comes from its update time in seconds rather than from the
 * response, so a larger id means a newer update. getLastContact uses this to compare contacts
 * before it fully parses only the winner. ImBackendRequest relies on both.
 */
package com.tordefen.datingpro.modules.im.models;

import com.tordefen.api.models.IApiResponseParser;
import com.tordefen.application.Base;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class ImContact implements IApiResponseParser {
    /**
     * Set from date_update in fromApiResponse, not from any id key; it stays 0 when that date
     * fails to parse.
     */
    public int id;
    public int idUser;
    public int idContact;
    public int countNew;
    public Date dateUpdate;
    public ImContactUser contactUser;
    public boolean siteStatus;

    public boolean isSiteStatus() {
        return siteStatus;
    }

    public void setSiteStatus(boolean siteStatus) {
        this.siteStatus = siteStatus;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getIdUser() {
        return idUser;
    }

    public void setIdUser(int idUser) {
        this.idUser = idUser;
    }

    public int getIdContact() {
        return idContact;
    }

    public void setIdContact(int idContact) {
        this.idContact = idContact;
    }

    public Date getDateUpdate() {
        return dateUpdate;
    }

    public void setDateUpdate(Date dateUpdate) {
        this.dateUpdate = dateUpdate;
    }

    public int getCountNew() {
        return countNew;
    }

    public void setCountNew(int countNew) {
        this.countNew = countNew;
    }

    public ImContactUser getContactUser() {
        return contactUser;
    }

    public void setContactUser(ImContactUser contactUser) {
        this.contactUser = contactUser;
    }

    /**
     * Returns the parsed contact with the largest update time in seconds. For ids 100, 250 and 250
     * it returns index 1, because only a strictly larger id moves the choice, so ties keep the
     * first. maxId starts at 0, so times at or before the epoch never win and can lead to null.
     */
    public static ImContact getLastContact(ArrayList<Map<String, Object>> contactsData) {
        int counter = 0;
        int needKey = -1;
        int maxId = 0;
        for (Map<String, Object> contactData : contactsData) {
            // A missing date_update throws a NullPointerException on toString.
            int id = dateToId(contactData.get("date_update").toString());
            if (id > maxId) {
                needKey = counter;
                maxId = id;
            }
            counter++;
        }
        if (needKey >= 0) {
            return new ImContact().fromApiResponse(contactsData.get(needKey));
        }
        return null;
    }

    /**
     * The seconds since 1970 of a "yyyy-MM-dd HH:mm:ss" date, so a later date always gives a
     * larger id. Any other shape makes valueOf throw.
     */
    private static int dateToId(String date) {
        return (int) (java.sql.Timestamp.valueOf(date).getTime() / 1000);
    }

    /**
     * site_status "0" means offline and any other value online. The count and id fields go through
     * Integer.valueOf, which throws on non-numeric text. Only ParseException is caught below, so
     * other failures reach the caller.
     */
    @Override
    public ImContact fromApiResponse(final Map response) {
        setSiteStatus(!response.get("site_status").toString().equals("0"));
        setIdUser(Integer.valueOf(response.get("id_user").toString()));
        setIdContact(Integer.valueOf(response.get("id_contact").toString()));
        setCountNew(Integer.valueOf(response.get("count_new").toString()));
        setContactUser(
                new ImContactUser().fromApiResponse((Map) response.get("contact_user"))
        );
        try {
            // The US locale keeps digit parsing the same on every device; kk reads the hour as 1
            // to 24.
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.US);
            String dateUpdate = (String) response.get("date_update");
            setDateUpdate(format.parse(dateUpdate));
            // Runs only after the date parses, so a parse failure leaves both dateUpdate and id
            // unset.
            setId(dateToId(dateUpdate));
        } catch (ParseException e) {
            Base.reportCrash(e);
        }

        return this;
    }
}
