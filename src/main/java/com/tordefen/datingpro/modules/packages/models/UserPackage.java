/*
 * Models a package the current user owns, read from one server map by load. load sets only the
 * fields whose keys are present, so absent keys leave 0, null or false. Gid, name and price come
 * from the nested "package_info" map, and services from the values of "user_services".
 */
package com.tordefen.datingpro.modules.packages.models;

import com.tordefen.application.Base;
import com.tordefen.application.util.Utils;
import com.tordefen.datingpro.modules.services.models.UserService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class UserPackage {

    private int id;

    private String gid;

    private Date dateExpired;

    private String name;

    private boolean active;

    private float price;

    private UserService [] userServices;

    /**
     * Parses "till_date" in the year-month-day hour:minute:second pattern, using the default time
     * zone.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public int getId() {
        return id;
    }

    public UserPackage setId(int id) {
        this.id = id;

        return this;
    }

    public String getGid() {
        return gid;
    }

    public UserPackage setGid(String gid) {
        this.gid = gid;

        return this;
    }

    public Date getDateExpired() {
        return dateExpired;
    }

    public UserPackage setDateExpired(Date dateExpired) {
        this.dateExpired = dateExpired;

        return this;
    }

    public String getName() {
        return name;
    }

    public UserPackage setName(String name) {
        this.name = name;

        return this;
    }

    public boolean isActive() {
        return active;
    }

    public UserPackage setActive(boolean active) {
        this.active = active;

        return this;
    }

    public float getPrice() {
        return price;
    }

    public UserPackage setPrice(float price) {
        this.price = price;

        return this;
    }

    public UserService [] getUserServices() {
        return userServices;
    }

    public UserPackage setUserServices(UserService [] userServices) {
        this.userServices = userServices;

        return this;
    }

    /**
     * data must not be null. A nested value of the wrong type throws ClassCastException out of
     * load, and getMyPackages catches it and skips that package.
     */
    public UserPackage load(Map<String,Object> data) throws Exception{

        if(data.containsKey("id"))
            this.setId(Utils.toInt(data.get("id")));

        if(data.containsKey("till_date")) {
            try {
                // An unparseable date is reported and leaves dateExpired null instead of failing
                // the whole package.
                this.setDateExpired(this.dateFormat.parse(Utils.toString(data.get("till_date"))));
            } catch (Exception e) {
                Base.reportCrash(e);
            }
        }

        // Boolean.parseBoolean accepts only "true", ignoring case, so a server value of 1 or "1"
        // gives false.
        if(data.containsKey("is_active"))
            this.setActive(Boolean.parseBoolean(Utils.toString(data.get("is_active"))));

        if(data.containsKey("package_info")) {
            // A present but null "package_info" makes the containsKey call below throw
            // NullPointerException, which fails the whole load.
            Map package_data = (Map<String, Object>)data.get("package_info");

            if(package_data.containsKey("gid"))
                this.setGid(Utils.toString(package_data.get("gid")));

            if(package_data.containsKey("name"))
                this.setName(Utils.toString(package_data.get("name")));

            if(package_data.containsKey("price"))
                this.setPrice(Utils.toFloat(package_data.get("price")));
        }

        if(data.containsKey("user_services")) {
            Map user_services_data = (Map<String, Object>)data.get("user_services");

            ArrayList<UserService> user_services = new ArrayList<>();

            for (Object entry : user_services_data.entrySet()) {


                try {
                    // Each service that fails to load is reported and skipped, so userServices may
                    // be shorter than the map; it is still set when empty.
                    UserService  user_service =  new UserService().load((Map<String, Object>)((Map.Entry)entry).getValue());

                    user_services.add(user_service);

                } catch (Exception e) {
                    Base.reportCrash(e);
                }

            }

            this.setUserServices(user_services.toArray(new UserService[0]));
        }

        return this;

    }



}
