package com.sylemex.server.netty;

import com.sylemex.mvc.http.Request;
import com.sylemex.mvc.http.Response;

import io.netty.channel.ChannelHandlerContext;

/**
 * Because this is functional, a lambda can act as the handler; any checked exception it throws
 * goes to the caller.
 */
@FunctionalInterface
public interface RequestHandler<R> {

    /**
     * Handle netty request and response
     *
     * @param ctx netty channel context
     * @param request netty request
     * @param response netty response
     * @return R response, like ok or bad request
     */
    R handle(ChannelHandlerContext ctx, Request request, Response response) throws Exception;

}
