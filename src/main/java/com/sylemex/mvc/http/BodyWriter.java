/*
 * Callback interface whose methods each turn a closeable stream, a RawBody or a byte buffer into a
 * Netty FullHttpResponse.
 */
package com.sylemex.mvc.http;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.http.FullHttpResponse;

import java.io.Closeable;

public interface BodyWriter {

    FullHttpResponse onStream(Closeable is);

    FullHttpResponse onRawBody(RawBody raw);

    FullHttpResponse onByteBuf(Object b);

    FullHttpResponse onByteBuf(ByteBuf byteBuf);

}
