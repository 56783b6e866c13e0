/*
 * Converts decoded server maps into Package models. loadPackages applies loadPackage to each list
 * entry and lets any exception escape, so the caller gets either every package or none.
 */
package com.tordefen.datingpro.modules.packages.models;

import com.tordefen.application.util.Utils;
import com.tordefen.datingpro.modules.payments.models.PaymentType;
import com.tordefen.datingpro.modules.services.models.ServiceFabric;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Map;

public class PackageFabric {

    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static Package[] loadPackages(ArrayList<Map<String, Object>> packages_data) throws Exception {

        // Null and empty input are not errors: both yield a zero-length array.
        if(packages_data == null || packages_data.isEmpty())
            return new Package[0];

        ArrayList<Package> packages = new ArrayList<>();

        for(Map<String, Object> data : packages_data){

            packages.add(PackageFabric.loadPackage(data));

        }

        return packages.toArray(new Package[0]);
    }

    public static Package loadPackage(Map<String, Object> data) throws Exception{

        // Rejecting an empty map is how PackagesApiClient turns a missing or malformed single
        // package into onFailure.
        if(data == null || data.isEmpty())
            throw new Exception("Invalid package data");

        Package pack = new Package();

        pack.setId(Utils.toInt(data.get("id")));
        pack.setGid(Utils.toString(data.get("gid")));
        pack.setName(Utils.toString(data.get("name")));
        pack.setPrice(Utils.toFloat(data.get("price")));
        pack.setAvailableDays(Utils.toInt(data.get("available_days")));
        pack.setEnabled(Utils.toBoolean(data.get("status")));

        // pay_type 1 gives ACCOUNT only, 2 gives ACCOUNT and PAYMENT_SYSTEM, and 3 gives
        // PAYMENT_SYSTEM. Any other value, or a missing one converted to something else, leaves
        // paymentTypes null.
        switch (Utils.toInt(data.get("pay_type"))){
            case 1:{
                pack.setPaymentTypes(new PaymentType[]{
                        PaymentType.ACCOUNT
                });
                break;
            }
            case 2:{
                pack.setPaymentTypes(new PaymentType[]{
                        PaymentType.ACCOUNT,
                        PaymentType.PAYMENT_SYSTEM
                });
                break;
            }
            case 3:{
                pack.setPaymentTypes(new PaymentType[]{
                        PaymentType.PAYMENT_SYSTEM
                });
                break;
            }
        }

        // A services_list that is not an ArrayList throws ClassCastException out of loadPackage,
        // which fails that package.
        pack.setServices(ServiceFabric.loadServices((ArrayList<Object>)data.get("services_list")));

        return pack;
    }

}
