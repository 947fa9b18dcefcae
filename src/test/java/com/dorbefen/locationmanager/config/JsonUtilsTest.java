package com.dorbefen.locationmanager.config;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

public class JsonUtilsTest {
    @Test
    public void laterKeysWin() throws Exception {
        // b is in both objects, and the value 3 from the second replaces 2.
        JSONObject merged = JsonUtils.merge(new JSONObject("{\"a\":1,\"b\":2}"), new JSONObject("{\"b\":3,\"c\":4}"));

        assertEquals("{\"a\":1,\"b\":3,\"c\":4}", merged.toString());
    }
}
