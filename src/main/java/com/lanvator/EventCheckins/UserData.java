/*
 * Serializable account record with empty text defaults and a list of server configurations that
 * starts empty.
 */
package com.lanvator.EventCheckins;

import java.io.Serializable;
import java.util.ArrayList;

class UserData implements Serializable
{
    String title;
    String email;
    String token;

    ArrayList<ServerConfig> items;

    UserData()
    {
        title = "";
        email = "";
        token = "";

        items = new ArrayList<>();
    }
}
