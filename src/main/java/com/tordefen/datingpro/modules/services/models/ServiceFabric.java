/*
 * Converts maps parsed from API JSON into Service models, each with a Template and three
 * TemplateParameter arrays. loadServices passes each list item to loadService. loadService fills
 * the scalar fields through Utils conversions, parses the creation date and then calls
 * loadTemplate with both the "template" submap and the service map itself, because admin parameter
 * values live on the service. Failures in loadService propagate to the caller, while a bad date is
 * only reported.
 */
package com.tordefen.datingpro.modules.services.models;

import com.google.gson.internal.LinkedTreeMap;
import com.tordefen.application.Base;
import com.tordefen.application.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class ServiceFabric
{
    /**
     * Expected layout of date_add: year-month-day with 24-hour time to the second; a string in any
     * other layout fails to parse.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Разбор данных опций сервиса.
     *
     * Данные взяты из ответа API
     */
    public static Service[] loadServices(ArrayList<Object> items) throws Exception
    {
        // A null or empty list yields a zero-length array, never null.
        if (items == null)
        {
            return new Service[0];
        }

        if (items.isEmpty())
        {
            return new Service[0];
        }

        ArrayList<Service> services = new ArrayList<>();
        for (Object item : items)
        {
            // Each item must be a map; a non-map item throws ClassCastException, and any exception
            // here aborts the whole list.
            services.add(loadService((Map<String, Object>) item));
        }

        return services.toArray(new Service[0]);
    }

    /**
     * Разбор данных одной опции.
     *
     * Данные взяты из ответа API
     */
    public static Service loadService(Map<String, Object> data) throws Exception
    {
        // Null or empty service data is rejected with a message that ServicesApiClient forwards to
        // the listener.
        if ((data == null) || (data.isEmpty()))
        {
            throw new Exception("Invalid service data");
        }

        Service service = new Service();

        service.setId(Utils.toInt(data.get("id")));
        service.setGid(Utils.toString(data.get("gid")));
        service.setName(Utils.toString(data.get("name")));
        service.setDescription(Utils.toString(data.get("description")));
        service.setPrice(Utils.toDouble(data.get("price")));
        // The enabled flag comes from the "status" key.
        service.setEnabled(Utils.toBoolean(data.get("status")));
        service.setAlert(Utils.toString(data.get("alert")));
        service.setPurchased(Utils.toBoolean(data.get("is_purchased")));

        // Only "tariff" sets a type; any other value leaves the type untouched.
        String type = Utils.toString(data.get("type"));
        if ("tariff".equals(type))
        {
            service.setType(Service.Type.TARIFF);
        }

        // A missing or malformed date_add is reported and leaves dateCreated unset; the service is
        // still returned.
        try
        {
            Date dateAdded = dateFormat.parse(Utils.toString(data.get("date_add")));
            service.setDateCreated(dateAdded);
        }
        catch (Exception e)
        {
            Base.reportCrash(e);
        }

        // loadTemplate reads from its first argument without a null check, so a service without a
        // "template" map makes loadService throw.
        Template template = loadTemplate((Map<String, Object>) data.get("template"), data);
        service.setTemplate(template);

        return service;
    }

    /**
     * Разбор данных шаблона опция
     */
    public static Template loadTemplate(Map<String, Object> data, Map<String, Object> serviceData)
    {
        Template template = new Template();

        // Разбор параметров шаблона
        template.setId(Utils.toInt(data.get("id")));
        template.setGid(Utils.toString(data.get("gid")));
        template.setName(Utils.toString(data.get("name")));
        template.setActivateAlert(Utils.toBoolean(data.get("alert_activate")));

        // Административные данные
        ArrayList<TemplateParameter> adminTemplateParameters = new ArrayList<>();
        TemplateParameter adminTemplateParameter;
        // Only the admin group takes values, and it takes them from the service's "data_admin"
        // map, not from the template.
        if ((data.containsKey("data_admin_array") == true) && (data.get("data_admin_array") instanceof LinkedTreeMap))
        {
            Map<String, Object> admin = (Map<String, Object>) data.get("data_admin_array");
            Map<String, Object> adminValues = (Map<String, Object>) serviceData.get("data_admin");

            for (Map.Entry<String, Object> item : admin.entrySet())
            {
                Map<String, Object> value = (Map<String, Object>) item.getValue();

                adminTemplateParameter = new TemplateParameter();
                adminTemplateParameter.setGid(Utils.toString(value.get("gid")));
                adminTemplateParameter.setName(Utils.toString(value.get("name")));
                // The value is looked up by the parameter's gid: a parameter with gid "x" gets
                // serviceData's data_admin["x"], or null when data_admin is absent.
                adminTemplateParameter.setValue(adminValues == null ? null : adminValues.get( Utils.toString(value.get("gid")) ));

                String type = Utils.toString(value.get("type"));
                // Only "int" is recognised; any other type keeps the parameter's default String
                // type.
                if ("int".equals(type))
                {
                    adminTemplateParameter.setType(TemplateParameter.Type.Integer);
                }

                adminTemplateParameters.add(adminTemplateParameter);
            }
        }

        template.setAdminData(adminTemplateParameters.toArray(new TemplateParameter[0]));

        // Данные пользователя
        ArrayList<TemplateParameter> userTemplateParameters = new ArrayList<>();
        TemplateParameter userTemplateParameter;
        // User parameters carry only gid, name and type; no value is filled in.
        if ((data.containsKey("data_user_array") == true) && (data.get("data_user_array") instanceof LinkedTreeMap))
        {
            Map<String, Object> userArray = (Map<String, Object>) data.get("data_user_array");

            for (Map.Entry<String, Object> item : userArray.entrySet())
            {
                Map<String, Object> value = (Map<String, Object>) item.getValue();

                userTemplateParameter = new TemplateParameter();
                userTemplateParameter.setGid(Utils.toString(value.get("gid")));
                userTemplateParameter.setName(Utils.toString(value.get("name")));

                String type = Utils.toString(value.get("type"));
                if ("int".equals(type))
                {
                    userTemplateParameter.setType(TemplateParameter.Type.Integer);
                }

                userTemplateParameters.add(userTemplateParameter);
            }
        }
        template.setUserData(userTemplateParameters.toArray(new TemplateParameter[0]));

        // Данные членства
        ArrayList<TemplateParameter> membershipTemplateParameters = new ArrayList<>();
        TemplateParameter membershipTemplateParameter;
        // Membership parameters are built exactly like user parameters, also without values.
        if ((data.containsKey("data_membership_array") == true) && (data.get("data_membership_array") instanceof LinkedTreeMap))
        {
            Map<String, Object> membershipArray = (Map<String, Object>) data.get("data_membership_array");

            for (Map.Entry<String, Object> item : membershipArray.entrySet())
            {
                Map<String, Object> value = (Map<String, Object>) item.getValue();

                membershipTemplateParameter = new TemplateParameter();
                membershipTemplateParameter.setGid(Utils.toString(value.get("gid")));
                membershipTemplateParameter.setName(Utils.toString(value.get("name")));

                String type = Utils.toString(value.get("type"));
                if ("int".equals(type))
                {
                    membershipTemplateParameter.setType(TemplateParameter.Type.Integer);
                }

                membershipTemplateParameters.add(membershipTemplateParameter);
            }
        }
        template.setMembershipData(membershipTemplateParameters.toArray(new TemplateParameter[0]));

        return template;
    }
}
