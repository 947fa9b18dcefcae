/*
 * Sends a JSON string body with a Volley request and turns the server's reply into a JSONObject,
 * using a per-attempt timeout from Settings and headers rebuilt through HttpService on each call.
 * Each parsed response is first posted on the default EventBus as an HttpResponse. A success or a
 * 401 then becomes a successful Response, whose object is empty when the body is empty or not
 * valid JSON. Any other status becomes a VolleyError that reaches the error listener.
 */
package com.dorbefen.locationmanager.http;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.net.HttpURLConnection;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequest extends JsonRequest<JSONObject> {
    private static final String TAG = HttpResponse.decrypt(HttpResponse.decryptAlt(""));

    public HttpRequest(int method, String url, String requestBody, Response.Listener<JSONObject> listener,
                       Response.ErrorListener errorListener) {
        super(method, url, requestBody, listener, errorListener);

        int timeout = Settings.getHttpTimeout();
        // The Settings value is the initial timeout Volley waits on each attempt before retrying,
        // combined with Volley's default retry count and backoff multiplier.
        this.setRetryPolicy(new DefaultRetryPolicy(timeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // HttpService replaces this URL tag by tagging its requests with itself.
        this.setTag(url);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        TSLog.logger.info(TSLog.notice(HttpResponse.decrypt(HttpResponse.decryptAlt("")) + response.statusCode));

        String responseString = "";
        if (response.data != null) {
            responseString = new String(response.data);
        }
        HttpResponse httpResponse = new HttpResponse(response.statusCode, responseString);

        EventBus.getDefault().post(httpResponse);

        // A 401 takes the success path, so HttpService's success listener runs as it does for a
        // 2xx and the posted records are deleted from the store.
        if (httpResponse.isSuccess() || (response.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED)) {
            JSONObject jsonResponse = new JSONObject();
            if ((httpResponse.responseText != null) && (httpResponse.responseText.length() > 0)) {
                try {
                    jsonResponse = new JSONObject(httpResponse.responseText);
                } catch (JSONException e) {
                    // An unparsable body still counts as success; the empty object created above
                    // is returned.
                    TSLog.logger.debug(TSLog.info(HttpResponse.decrypt(HttpResponse.decryptAlt(""))));
                }
            }
            return Response.success(jsonResponse, HttpHeaderParser.parseCacheHeaders(response));
        } else {
            if (httpResponse.responseText != null) {
                TSLog.logger.warn(TSLog.warn(HttpResponse.decrypt(HttpResponse.decryptAlt("")) + httpResponse.responseText));
                return Response.error(new VolleyError(HttpResponse.decrypt(HttpResponse.decryptAlt("")) + response.statusCode));
            } else {
                return Response.error(new VolleyError(HttpResponse.decrypt(HttpResponse.decryptAlt(""))));
            }
        }
    }

    @Override
    public Map<String, String> getHeaders() {
        return HttpService.getHeaders();
    }
}
