/*
 * Per-connection WebSocket holder that pairs the Netty channel context with a session built from
 * its channel and a request-text field.
 */
package com.sylemex.mvc.websocket;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import lombok.Data;

@Data
public class WebSocketContext {

    private ChannelHandlerContext ctx;

    private WebSocketSession session;

    private String reqText;

    public WebSocketContext(ChannelHandlerContext ctx) {
        this.ctx = ctx;
        this.session = new WebSocketSession(ctx.channel());
    }

    public void message(String value){
        // writeAndFlush sends the frame at once and does not wait for delivery.
        ctx.writeAndFlush(new TextWebSocketFrame(value));
    }

}
