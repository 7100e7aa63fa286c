package com.sylemex.mvc;

import com.eldatra.domain.ZenSite;
import com.sylemex.mvc.http.Request;
import com.sylemex.mvc.http.Response;

/**
 * The request being served on this thread, its response and, in multi-site mode, its site.
 */
public class WebContext {

    private static final ThreadLocal<WebContext> context = ThreadLocal.withInitial(() -> new WebContext(null, null));

    private final Request request;

    private final Response response;

    private ZenSite zenSite;

    public WebContext(Request request, Response response) {
        this.request = request;
        this.response = response;
    }

    /**
     * The context of this thread's request; outside a request one without request and site.
     */
    public static WebContext get() {
        return context.get();
    }

    public static void set(WebContext webContext) {
        context.set(webContext);
    }

    public Request getRequest() {
        return request;
    }

    public Response getResponse() {
        return response;
    }

    public ZenSite getZenSite() {
        return zenSite;
    }

    public void setZenSite(ZenSite zenSite) {
        this.zenSite = zenSite;
    }

}
