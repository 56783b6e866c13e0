package com.tordefen.datingpro.modules.users_connections.models.services;

/**
 * The Facebook sign-in service, named by its gid to the site's users_connections paths.
 */
public class Facebook {

    public static String getGid() {
        return "facebook";
    }

}
