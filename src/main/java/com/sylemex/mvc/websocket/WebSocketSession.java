/*
 * Wraps one Netty channel, fixed at construction and exposed only through the generated getter.
 */
package com.sylemex.mvc.websocket;

import io.netty.channel.Channel;
import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A websocket connection.
 */
@Getter
@AllArgsConstructor
public class WebSocketSession {

    private final Channel channel;

}
