package com.dorbefen.locationmanager.config;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
    public static final String KEY_FIRST       = StringCodec.decodeText(StringCodec.decryptStringAlt(""));
    public static final String KEY_SECOND      = StringCodec.decodeText(StringCodec.decryptStringAlt(""));
    public static final String KEY_THIRD       = StringCodec.decodeText(StringCodec.decryptStringAlt(""));
    public static final String KEY_FOURTH      = StringCodec.decodeText(StringCodec.decryptStringAlt(""));
    public static final String KEY_FIFTH       = StringCodec.decodeText(StringCodec.decryptStringAlt(""));
    public static final String KEY_SIXTH       = StringCodec.decodeText(StringCodec.decryptStringAlt(""));
    public static final String KEY_SEVENTH     = StringCodec.decodeText(StringCodec.decryptStringAlt(""));
    public static final String KEY_EIGHTH      = StringCodec.decodeText(StringCodec.decryptStringAlt(""));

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
                return StringCodec.decodeText(StringCodec.decryptStringAlt(""));
            case 1:
                return StringCodec.decodeText(StringCodec.decryptStringAlt(""));
            case 2:
                return StringCodec.decodeText(StringCodec.decryptStringAlt(""));
            case 3:
                return StringCodec.decodeText(StringCodec.decryptStringAlt(""));
            case 4:
                return StringCodec.decodeText(StringCodec.decryptStringAlt(""));
            case 5:
                return StringCodec.decodeText(StringCodec.decryptStringAlt(""));
            case 7:
                return StringCodec.decodeText(StringCodec.decryptStringAlt(""));
            case 8:
                return StringCodec.decodeText(StringCodec.decryptStringAlt(""));
            default:
                return StringCodec.decodeText(StringCodec.decryptStringAlt(""));
        }
    }
}
