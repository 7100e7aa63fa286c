/*
 * Bridges Netty and the framework. Each full request is wrapped and passed with a fresh Response
 * to the RequestHandler, and the filled Response is copied into a Netty response with its body,
 * headers, content type and cookies. One instance can serve every channel because its only field
 * is the handler it delegates to. Keep-alive follows the request: when the client did not ask to
 * keep the connection, it is closed after the write.
 */
package com.sylemex.server.netty;

import com.sylemex.mvc.http.Cookie;
import com.sylemex.mvc.http.Request;
import com.sylemex.mvc.http.Response;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.cookie.DefaultCookie;
import io.netty.handler.codec.http.cookie.ServerCookieEncoder;

import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns each aggregated HTTP request into a Request and a Response, lets the RequestHandler fill
 * the Response and writes it back. A null Response is a 404, a failure a 500.
 */
@ChannelHandler.Sharable
public class HttpServerHandler extends SimpleChannelInboundHandler<FullHttpRequest> {

    private static final Logger log = LoggerFactory.getLogger(HttpServerHandler.class);

    private final RequestHandler<Response> requestHandler;

    public HttpServerHandler(RequestHandler<Response> requestHandler) {
        this.requestHandler = requestHandler;
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest httpRequest) {
        FullHttpResponse httpResponse;
        try {
            Response response = requestHandler.handle(ctx, new Request(httpRequest), new Response());
            httpResponse = response == null ? empty(HttpResponseStatus.NOT_FOUND) : toHttpResponse(response);
        } catch (Exception e) {
            // The request URI is the log message, so the failing path can be found. The client
            // gets only an empty 500, never the error.
            log.error(httpRequest.uri(), e);
            httpResponse = empty(HttpResponseStatus.INTERNAL_SERVER_ERROR);
        }
        // Runs after the try, so 404 and 500 answers get the same connection handling as normal
        // ones.
        boolean keepAlive = HttpUtil.isKeepAlive(httpRequest);
        HttpUtil.setKeepAlive(httpResponse, keepAlive);
        ChannelFuture future = ctx.writeAndFlush(httpResponse);
        if (!keepAlive) {
            // Closing only once the write completes lets the whole response reach the client
            // first.
            future.addListener(ChannelFutureListener.CLOSE);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        log.error("", cause);
        ctx.close();
    }

    private static FullHttpResponse empty(HttpResponseStatus status) {
        FullHttpResponse httpResponse = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status);
        // An explicit zero length tells a keep-alive client where this response ends.
        HttpUtil.setContentLength(httpResponse, 0);
        return httpResponse;
    }

    private static FullHttpResponse toHttpResponse(Response response) {
        byte[] body = response.body() == null ? new byte[0] : response.body().getBytes(StandardCharsets.UTF_8);
        FullHttpResponse httpResponse = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1,
                HttpResponseStatus.valueOf(response.status()), Unpooled.wrappedBuffer(body));
        // Headers are copied before the content type, so a type set through text or html overrides
        // a Content-Type header set by hand.
        response.headers().forEach(httpResponse.headers()::set);
        if (response.contentType() != null) {
            httpResponse.headers().set(HttpHeaderNames.CONTENT_TYPE, response.contentType());
        }
        for (Cookie cookie : response.cookies()) {
            DefaultCookie nettyCookie = new DefaultCookie(cookie.name(), cookie.value());
            nettyCookie.setDomain(cookie.domain());
            nettyCookie.setPath(cookie.path());
            nettyCookie.setMaxAge(cookie.maxAge());
            nettyCookie.setHttpOnly(cookie.httpOnly());
            // add, not set, so each cookie gets its own Set-Cookie header instead of replacing the
            // one before.
            httpResponse.headers().add(HttpHeaderNames.SET_COOKIE, ServerCookieEncoder.LAX.encode(nettyCookie));
        }
        // The length is the UTF-8 byte count, not the string length, so a body with multibyte
        // characters is still framed right; a null body gives 0.
        HttpUtil.setContentLength(httpResponse, body.length);
        return httpResponse;
    }

}
