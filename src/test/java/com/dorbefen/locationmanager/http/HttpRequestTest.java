package com.dorbefen.locationmanager.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.dorbefen.locationmanager.EventRecorder;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
    /**
     * Parses one response and, in the finally block, asserts that exactly one HttpResponse
     * carrying the same status and body was posted.
     */
    private Response<JSONObject> answer(int status, String body) {
        HttpRequest request = new HttpRequest(Request.Method.POST, "http://127.0.0.1/locations", "{}", null, null);
        EventRecorder recorder = EventRecorder.register();
        try {
            // getBytes uses the platform charset, which is fine for the ASCII bodies used here.
            return request.parseNetworkResponse(new NetworkResponse(status, body.getBytes(), Collections.<String, String>emptyMap(), false));
        } finally {
            recorder.unregister();
            List<HttpResponse> posted = recorder.of(HttpResponse.class);
            assertEquals(1, posted.size());
            assertEquals(status, posted.get(0).status);
            assertEquals(body, posted.get(0).responseText);
        }
    }

    @Test
    public void onlyOkCreatedAndNoContentCountAsSuccess() {
        assertTrue(new HttpResponse(200, null).isSuccess());
        assertTrue(new HttpResponse(201, null).isSuccess());
        assertTrue(new HttpResponse(204, null).isSuccess());
        assertFalse(new HttpResponse(202, null).isSuccess());
        assertFalse(new HttpResponse(401, null).isSuccess());
    }

    @Test
    public void aSuccessAnswersWithTheParsedBody() throws Exception {
        Response<JSONObject> response = answer(201, "{\"saved\":true}");

        assertTrue(response.isSuccess());
        assertTrue(response.result.getBoolean("saved"));
    }

    @Test
    public void anEmptyBodyAnswersWithAnEmptyObject() {
        // An empty body gives an empty JSONObject, not a parse error.
        Response<JSONObject> response = answer(204, "");

        assertTrue(response.isSuccess());
        assertEquals(0, response.result.length());
    }

    @Test
    public void unauthorizedAlsoSucceeds() {
        assertTrue(answer(401, "{}").isSuccess());
    }

    @Test
    public void otherCodesFail() {
        Response<JSONObject> response = answer(500, "down");

        assertFalse(response.isSuccess());
        // For any other code the response carries an error instead of a result.
        assertTrue(response.error != null);
    }
}
