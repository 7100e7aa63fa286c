/*
 * Static HTTP helpers that build a GET or POST with Apache HttpClient, always adding a lang=zh_CN
 * parameter, and return the body as a UTF-8 string, as a map parsed by GsonKit, or as raw bytes.
 * Every call gets a new client from HttpClientFactory, configured with the constants below, and
 * closes it in a finally block. Failures are logged and turn into null, which the AsMap variants
 * convert to an empty map through GsonKit.parseMap.
 */
package com.sylemex.kit;

import com.sylemex.kit.reload.HttpClientFactory;
import com.google.common.io.ByteStreams;
import com.eldatra.ZenData;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpKit {

    private static final Logger log = LoggerFactory.getLogger(HttpKit.class);

    private static final int timeout = 8000;

    private static final int retryExecutionCount = 2;

    private static final int maxTotal = 100;

    private static final int maxPerRoute = 10;

    public static String get(String url) {
        return send(url, null, false);
    }

    public static String get(String url, ZenData params) {
        return send(url, params, false);
    }

    public static String post(String url, ZenData data) {
        return send(url, data, true);
    }

    public static Map<String, Object> getAsMap(String url) {
        String content = send(url, null, false);
        return GsonKit.parseMap(content);
    }

    public static Map<String, Object> getAsMap(String url, ZenData params) {
        String content = send(url, params, false);
        return GsonKit.parseMap(content);
    }

    public static Map<String, Object> postAsMap(String url, ZenData data) {
        String content = send(url, data, true);
        return GsonKit.parseMap(content);
    }


    public static byte[] download(String url) {
        // Always a GET carrying only the lang parameter; download accepts no caller parameters.
        RequestBuilder requestBuilder = RequestBuilder.get(url).addParameter("lang", "zh_CN");
        CloseableHttpClient httpClient = HttpClientFactory.createHttpClient(maxTotal, maxPerRoute, timeout, retryExecutionCount);
        try {
            HttpResponse response = httpClient.execute(requestBuilder.build());
            HttpEntity entity = response.getEntity();
            InputStream inputStream = entity.getContent();
            byte[] in2b = ByteStreams.toByteArray(inputStream);
            inputStream.close();
            return in2b;
        } catch (IOException e) {
            log.error("",e);
        } finally {
            try {
                httpClient.close();
            } catch (IOException e) {
                log.error("download",e);
            }
        }
        return null;
    }



    /**
     * Shared body of get, post and the AsMap variants. isPost chooses between a form-encoded POST
     * body and query-string parameters, and data may be null for no extra parameters. The result
     * is null on a missing entity or any IOException.
     */
    private static String send(String url,ZenData data, boolean isPost){
        RequestBuilder requestBuilder;
        if (isPost) {
            requestBuilder = RequestBuilder.post(url).addParameter("lang", "zh_CN");
            if(null != data){
                // parameters go into a form-encoded body
                List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                for (String name : data.getKeys()) {
                    nvps.add(new BasicNameValuePair(name, data.get(name)));
                }
                try {
                    // Form encoding in UTF-8, so a key name with value "a b" is sent in the body
                    // as name=a+b.
                    requestBuilder.setEntity(new UrlEncodedFormEntity(nvps, "utf-8"));
                } catch (UnsupportedEncodingException e) {
                    log.error("",e);
                    return null;
                }
            }
        } else {
            requestBuilder = RequestBuilder.get(url).addParameter("lang", "zh_CN");
            if(null != data){
                // Each key is appended as a query parameter after lang, so a key id with value 1
                // gives ?lang=zh_CN&id=1.
                for (String key : data.getKeys()) {
                    requestBuilder = requestBuilder.addParameter(key, data.get(key));
                }
            }
        }
        HttpUriRequest httpUriRequest = requestBuilder.build();
        CloseableHttpClient httpClient = HttpClientFactory.createHttpClient(maxTotal, maxPerRoute,timeout, retryExecutionCount);
        try {
            HttpResponse response = httpClient.execute(httpUriRequest);
            HttpEntity entity = response.getEntity();
            // A response with no entity yields null instead of throwing.
            return entity == null ? null : EntityUtils.toString(entity, "utf-8");
        } catch (IOException e) {
            log.error("",e);
        } finally {
            try {
                // Closing in finally releases the client even when execute fails. A close error is
                // only logged, so it cannot replace the body already being returned.
                httpClient.close();
            } catch (IOException e) {
                log.error("",e);
            }
        }
        return null;
    }

}
