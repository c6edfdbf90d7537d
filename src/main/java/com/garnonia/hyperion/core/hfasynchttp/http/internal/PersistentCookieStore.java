/*
 * Keeps OkHttp cookies in memory per host and mirrors them into a private SharedPreferences file
 * so they persist across process restarts. In preferences, each host entry holds a comma-joined
 * list of cookie keys (name plus domain). Each key has its own entry, prefixed cookie_, holding
 * the cookie serialized through SerializableCookie and hex-encoded. The constructor rebuilds the
 * host map from these entries, saveCookie updates both the map and the file, and loadCookies
 * returns what is held for a url's host.
 */
package com.garnonia.hyperion.core.hfasynchttp.http.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.garnonia.hyperion.core.hflog.HFLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

public class PersistentCookieStore {

    /**
     * Maps host to (cookie key to cookie); the outer map is a plain HashMap, while each inner map
     * is a ConcurrentHashMap.
     */
    private final HashMap<String, ConcurrentHashMap<String, Cookie>> cookies;
    private final SharedPreferences prefs;

    public PersistentCookieStore(Context pContext) {
        prefs = pContext.getSharedPreferences("CookiePrefsFile", Context.MODE_PRIVATE);
        cookies = new HashMap<String, ConcurrentHashMap<String, Cookie>>();
        Map<String, ?> prefsMap = prefs.getAll();

        for (Map.Entry<String, ?> entry : prefsMap.entrySet()) {
            // Each qualifying value is treated as a host's key list: it is split on commas, and
            // each name is looked up under cookie_ plus that name. Names whose entry is missing or
            // fails to decode are skipped.
            if (entry.getValue() != null && !((String)entry.getValue()).startsWith("cookie_")) {
                String[] cookieNames = TextUtils.split((String) entry.getValue(), ",");

                for (String name : cookieNames) {
                    String encodedCookie = prefs.getString("cookie_" + name, null);
                    if (encodedCookie != null) {
                        Cookie decodedCookie = decodeCookie(encodedCookie);
                        if (decodedCookie != null) {
                            if (!cookies.containsKey(entry.getKey())) {
                                cookies.put(entry.getKey(), new ConcurrentHashMap<String, Cookie>());
                            }
                            cookies.get(entry.getKey()).put(name, decodedCookie);
                        }
                    }
                }
            }
        }
    }

    public void saveCookie(HttpUrl url, Cookie cookie) {
        // The key joins name and domain, so a cookie named sid with domain d gives sidd, and
        // same-named cookies from different domains do not overwrite each other.
        String name = cookieKey(cookie);

        // A cookie that has not expired is stored under the url host. An expired one, which is how
        // a server deletes a cookie, removes any entry with the same key from that host.
        if (cookie.expiresAt() > System.currentTimeMillis()) {
            if (!cookies.containsKey(url.host())) {
                cookies.put(url.host(), new ConcurrentHashMap<String, Cookie>());
            }
            cookies.get(url.host()).put(name, cookie);
        } else {
            if (cookies.containsKey(url.host())) {
                cookies.get(url.host()).remove(name);
            }
        }

        // The host's key list is rewritten from the in-memory map, then the cookie's own entry is
        // written; apply() saves asynchronously.
        SharedPreferences.Editor prefsWriter = prefs.edit();
        ConcurrentHashMap<String, Cookie> hostCookies = cookies.get(url.host());
        if (hostCookies != null) {
            prefsWriter.putString(url.host(), TextUtils.join(",", hostCookies.keySet()));
        }
        prefsWriter.putString("cookie_" + name, encodeCookie(new SerializableCookie(cookie)));
        prefsWriter.apply();
    }

    protected String cookieKey(Cookie cookie) {
        return cookie.name() + cookie.domain();
    }

    /**
     * Returns a new list, empty for an unknown host; no filtering by path, expiry or secure flag
     * happens here.
     */
    public List<Cookie> loadCookies(HttpUrl url) {
        ArrayList<Cookie> ret = new ArrayList<Cookie>();
        if (cookies.containsKey(url.host()))
            ret.addAll(cookies.get(url.host()).values());
        return ret;
    }


    /**
     * Java-serializes the wrapper, whose writeObject writes the cookie fields one by one, then
     * hex-encodes the bytes so they fit in a String preference; returns null if writing fails.
     */
    protected String encodeCookie(SerializableCookie cookie) {
        if (cookie == null)
            return null;
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            ObjectOutputStream outputStream = new ObjectOutputStream(os);
            outputStream.writeObject(cookie);
        } catch (IOException e) {
            HFLogger.e("PersistentCookieStore", e);
            return null;
        }

        return toHex(os.toByteArray());
    }

    /**
     * Reverses encodeCookie; returns null when the bytes do not deserialize, and the constructor
     * skips such entries.
     */
    protected Cookie decodeCookie(String cookieString) {
        byte[] bytes = fromHex(cookieString);
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
        Cookie cookie = null;
        try {
            ObjectInputStream objectInputStream = new ObjectInputStream(
                    byteArrayInputStream);
            cookie = ((SerializableCookie) objectInputStream.readObject())
                    .getCookie();
        } catch (IOException | ClassNotFoundException e) {
            HFLogger.e("PersistentCookieStore", e);
        }

        return cookie;
    }

    /**
     * Writes two hex digits per byte, high nibble first, so the byte 0x1f becomes 1F.
     */
    protected String toHex(byte[] bytes) {
        final StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16));
            sb.append(Character.forDigit(b & 0xf, 16));
        }

        return sb.toString().toUpperCase(Locale.US); // Hex it, upper case
    }

    protected byte[] fromHex(String hex) {

        // Expects an even-length string of hex digits, as toHex produces, and turns each pair into
        // one byte.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < hex.length(); i += 2) {
            bytes[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character
                    .digit(hex.charAt(i + 1), 16));
        }
        return bytes;
    }
}
