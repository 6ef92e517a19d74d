/*
 * Holds one request and response in public mutable fields, with both bodies starting as empty
 * arrays rather than null. fields() parses the URL's raw query and, for form-encoded requests,
 * also the body, both through the same split and decode steps. Query fields therefore come first,
 * and duplicate names are kept in order.
 */
package com.webperfcenter.trainer.model;

import java.io.Serializable;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * One recorded HTTP request and its response.
 */
public class Transaction implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final String FORM = "application/x-www-form-urlencoded";

    public String method;
    public String url;
    public String requestContentType;
    public byte[] requestBody = new byte[0];
    public int status;
    public String contentType;
    public byte[] responseBody = new byte[0];
    public long duration;

    public String responseText() {
        // Decodes as UTF-8 whatever contentType says; byte sequences that are not valid UTF-8
        // become replacement characters.
        return new String(responseBody, StandardCharsets.UTF_8);
    }

    public boolean hasFormBody() {
        // startsWith also accepts parameters after the type, such as "; charset=UTF-8".
        return requestContentType != null && requestContentType.startsWith(FORM);
    }

    /**
     * The request's fields, name and decoded value: those of the query, then of a form body.
     */
    public List<String[]> fields() {
        List<String[]> fields = new ArrayList<>();
        // URI.create throws IllegalArgumentException on a url it cannot parse. getRawQuery keeps
        // the percent escapes, so decode handles them exactly once.
        parse(URI.create(url).getRawQuery(), fields);
        if (hasFormBody())
            parse(new String(requestBody, StandardCharsets.ISO_8859_1), fields);
        return fields;
    }

    private static void parse(String encoded, List<String[]> fields) {
        if (encoded == null || encoded.isEmpty())
            return;
        for (String pair : encoded.split("&")) {
            // Example: "a=1&b&c=x%20y=z" gives [a,1], [b,""], [c,"x y=z"]; only the first = splits
            // a pair.
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.add(new String[] { decode(name), decode(value) });
        }
    }

    public static String decode(String s) {
        // URLDecoder turns + into a space and throws IllegalArgumentException on a malformed %
        // escape.
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    @Override
    public String toString() {
        return method + " " + url + " (" + status + ")";
    }
}
