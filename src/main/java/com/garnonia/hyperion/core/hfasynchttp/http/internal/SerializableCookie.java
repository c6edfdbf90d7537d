package com.garnonia.hyperion.core.hfasynchttp.http.internal;

import java.io.Serializable;

import okhttp3.Cookie;

public class SerializableCookie implements Serializable {

    private final transient Cookie cookie;
    private transient Cookie decodedCookie;

    public SerializableCookie(Cookie cookie) {
        this.cookie = cookie;
    }

    /**
     * decodedCookie is returned when set; otherwise the wrapped cookie.
     */
    public Cookie getCookie() {
        Cookie bestCookie = cookie;
        if (decodedCookie != null) {
            bestCookie = decodedCookie;
        }
        return bestCookie;
    }
}
