package com.tordefen.datingpro.modules.services.models;

/**
 * One named template parameter: gid, display name, an optional value and a type that defaults to
 * String. Only admin parameters get a value, so getValue can return null. Setters return this for
 * chaining.
 */
public class TemplateParameter
{
    public enum Type
    {
        Integer,
        String
    }

    // ГИД параметра
    private String gid = "";

    // Название параметра
    private String name = "";

    private Object value = null;

    /**
     * Stays String unless ServiceFabric sees the type "int".
     */
    private Type type = Type.String;

    public String getGid() { return gid; }

    public TemplateParameter setGid(String gid)
    {
        this.gid = gid;

        return this;
    }

    public String getName() { return name; }

    public TemplateParameter setName(String name)
    {
        this.name = name;

        return this;
    }

    public Object getValue() { return value; }

    public TemplateParameter setValue(Object value)
    {
        this.value = value;

        return this;
    }

    public Type getType() { return type; }

    public TemplateParameter setType(Type type)
    {
        this.type = type;

        return this;
    }
}
