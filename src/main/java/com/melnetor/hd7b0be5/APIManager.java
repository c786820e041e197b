package com.melnetor.hd7b0be5;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Reads the station API: an HTTP GET of the API base URL from the settings followed by the
 * endpoint name ("NowPlaying", "History"). Blocks, so it is called off the UI thread.
 */
public class APIManager {

    /**
     * The body parsed as a JSON object, or null when the request or the JSON fails.
     */
    public static JSONObject getDataFromServer(String name) {
        try {
            URL url = new URL(ConfigSingleton.getInstance().getApiUrl() + name);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder body = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                body.append(line);
            }
            reader.close();
            return new JSONObject(body.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
