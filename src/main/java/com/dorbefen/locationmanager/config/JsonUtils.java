package com.dorbefen.locationmanager.config;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
    public static final String KEY_FIRST       = TemplateRenderer.decryptString(TemplateRenderer.decryptStringAlt(""));
    public static final String KEY_SECOND      = TemplateRenderer.decryptString(TemplateRenderer.decryptStringAlt(""));
    public static final String KEY_THIRD       = TemplateRenderer.decryptString(TemplateRenderer.decryptStringAlt(""));
    public static final String KEY_FOURTH      = TemplateRenderer.decryptString(TemplateRenderer.decryptStringAlt(""));
    public static final String KEY_FIFTH       = TemplateRenderer.decryptString(TemplateRenderer.decryptStringAlt(""));
    public static final String KEY_SIXTH       = TemplateRenderer.decryptString(TemplateRenderer.decryptStringAlt(""));
    public static final String KEY_SEVENTH     = TemplateRenderer.decryptString(TemplateRenderer.decryptStringAlt(""));
    public static final String KEY_EIGHTH      = TemplateRenderer.decryptString(TemplateRenderer.decryptStringAlt(""));

    public static JSONObject merge(JSONObject json1, JSONObject json2) throws JSONException {
        JSONObject mergeJson = new JSONObject();
        JSONObject[] jobjects = {json1, json2};

        for (JSONObject json : jobjects) {
            Iterator it = json.keys();

            while (it.hasNext()) {
                String key = (String) it.next();
                mergeJson.put(key, json.get(key));
            }
        }

        return mergeJson;
    }

    public static String describeState(int state) {
        switch(state) {
            case 0:
                return TemplateRenderer.decryptString(TemplateRenderer.decryptStringAlt(""));
            case 1:
                return TemplateRenderer.decryptString(TemplateRenderer.decryptStringAlt(""));
            case 2:
                return TemplateRenderer.decryptString(TemplateRenderer.decryptStringAlt(""));
            case 3:
                return TemplateRenderer.decryptString(TemplateRenderer.decryptStringAlt(""));
            case 4:
                return TemplateRenderer.decryptString(TemplateRenderer.decryptStringAlt(""));
            case 5:
                return TemplateRenderer.decryptString(TemplateRenderer.decryptStringAlt(""));
            case 7:
                return TemplateRenderer.decryptString(TemplateRenderer.decryptStringAlt(""));
            case 8:
                return TemplateRenderer.decryptString(TemplateRenderer.decryptStringAlt(""));
            default:
                return TemplateRenderer.decryptString(TemplateRenderer.decryptStringAlt(""));
        }
    }
}
