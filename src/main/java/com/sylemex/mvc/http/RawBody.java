package com.sylemex.mvc.http;

import io.netty.buffer.ByteBuf;
import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A response body given as bytes.
 */
@Getter
@AllArgsConstructor
public class RawBody {

    private final ByteBuf byteBuf;

}
