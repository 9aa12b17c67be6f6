/*
 * Serializable server settings with non-null defaults; the interval is kept as text and defaults
 * to 0.
 */
package com.lanvator.EventCheckins;

import java.io.Serializable;

public class ServerConfig implements Serializable
{
    String url;
    String interval;
    String apiKey;

    public ServerConfig()
    {
        url = "";
        interval = "0";
        apiKey = "";
    }
}
