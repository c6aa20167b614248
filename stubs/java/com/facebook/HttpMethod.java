// Stand-in for the Facebook Android SDK: the HTTP method of a Graph request.
package com.facebook;

public enum HttpMethod {
    /**
     * Only GET exists here; the SDK's enum also has POST and DELETE.
     */
    GET
}
