/*
 * Sends a Volley request whose optional body is a JSON string and turns the response body into an
 * instance of the given class with Gson. Callers such as AccountManager build one and hand it to a
 * request queue. Volley then calls getHeaders and getBody while sending, parseNetworkResponse once
 * the reply arrives, and deliverResponse with the parsed object. Parse failures go to the error
 * listener instead.
 */
package com.jalbebex.framework.networkinterface.volley;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.jalbebex.framework.common.util.HubbleLog;

import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GsonRequest<T> extends Request<T> {

    protected final Gson mGSON = new Gson();
    protected final Class<T> mResponseClazz;
    protected final Map<String, String> mHttpHeaders;
    protected final Response.Listener<T> mListner;
    private String mRequestBody;

    public GsonRequest(int method, String url, String requestBody, Class<T> responseClazz,
                       Map<String, String> httpHeaders, Response.Listener<T> listener,
                       Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mResponseClazz = responseClazz;
        // Copies the caller's headers into this request's own map, so later edits to a shared map,
        // like the Content-Length removal in AccountManager, don't change a request already
        // queued. The passed map must not be null and, because ConcurrentHashMap rejects nulls,
        // must hold no null key or value.
        mHttpHeaders = new ConcurrentHashMap<String, String>();
        mHttpHeaders.putAll(httpHeaders);
        mListner = listener;
        mRequestBody = requestBody;
    }

    public GsonRequest(String url, Class<T> responseClazz, Map<String, String> httpHeaders,
                       Response.Listener<T> listener, Response.ErrorListener errorListener) {
        // GET form: no body is stored, so getBody returns null for requests built this way.
        super(Method.GET, url, errorListener);
        mResponseClazz = responseClazz;
        mHttpHeaders = new ConcurrentHashMap<String, String>();
        mHttpHeaders.putAll(httpHeaders);
        mListner = listener;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return mHttpHeaders != null ? mHttpHeaders : super.getHeaders();
    }

    @Override
    protected void deliverResponse(T response) {
        mListner.onResponse(response);
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // Decodes the bytes with the charset named in the response's Content-Type header. An
            // empty body makes Gson return null, and that null is then delivered to the listener
            // as a success.
            String json = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            return Response.success(mGSON.fromJson(json, mResponseClazz),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    public byte[] getBody() {
        byte[] bytes = null;
        try {
            bytes = mRequestBody != null ? mRequestBody.getBytes("UTF-8") : null;
        } catch (UnsupportedEncodingException e) {
            HubbleLog.e("Unsupported Encoding while trying to get the bytes of %s using %s",
                    mRequestBody, "UTF-8");
        }
        return bytes;
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=UTF-8";
    }
}
