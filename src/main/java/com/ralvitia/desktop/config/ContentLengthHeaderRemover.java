/*
 * Apache HttpClient 5 request interceptor that removes every Content-Length header from each
 * request it processes, whatever the entity details or context passed in.
 */
package com.ralvitia.desktop.config;

import org.apache.hc.core5.http.EntityDetails;
import org.apache.hc.core5.http.HttpHeaders;
import org.apache.hc.core5.http.HttpRequest;
import org.apache.hc.core5.http.HttpRequestInterceptor;
import org.apache.hc.core5.http.protocol.HttpContext;

public class ContentLengthHeaderRemover implements HttpRequestInterceptor {
    @Override
    public void process(HttpRequest httpRequest, EntityDetails entityDetails, HttpContext httpContext) {
        httpRequest.removeHeaders(HttpHeaders.CONTENT_LENGTH);
    }
}
