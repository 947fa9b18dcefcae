package com.dorbefen.locationmanager.config;

import com.google.android.gms.location.DetectedActivity;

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
            case DetectedActivity.IN_VEHICLE:
                return TemplateRenderer.decryptString(TemplateRenderer.decryptStringAlt(""));
            case DetectedActivity.ON_BICYCLE:
                return TemplateRenderer.decryptString(TemplateRenderer.decryptStringAlt(""));
            case DetectedActivity.ON_FOOT:
                return TemplateRenderer.decryptString(TemplateRenderer.decryptStringAlt(""));
            case DetectedActivity.STILL:
                return TemplateRenderer.decryptString(TemplateRenderer.decryptStringAlt(""));
            case DetectedActivity.UNKNOWN:
                return TemplateRenderer.decryptString(TemplateRenderer.decryptStringAlt(""));
            case DetectedActivity.TILTING:
                return TemplateRenderer.decryptString(TemplateRenderer.decryptStringAlt(""));
            case DetectedActivity.WALKING:
                return TemplateRenderer.decryptString(TemplateRenderer.decryptStringAlt(""));
            case DetectedActivity.RUNNING:
                return TemplateRenderer.decryptString(TemplateRenderer.decryptStringAlt(""));
            default:
                return TemplateRenderer.decryptString(TemplateRenderer.decryptStringAlt(""));
        }
    }
}
