package com.tordefen.datingpro.modules.users_connections.models.services;

/**
 * The Google sign-in service, named by its gid to the site's users_connections paths.
 */
public class Google {

    public static String getGid() {
        return "google";
    }

}
