package com.sylemex.mvc.hook;

import com.sylemex.mvc.http.Request;
import com.sylemex.mvc.http.Response;
import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The request and response a web hook sees.
 */
@Getter
@AllArgsConstructor
public class Signature {

    private final Request request;

    private final Response response;

}
