package com.selberix.jdbc;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * What the server said of itself at login; decides how strings are encoded.
 */
public class ConnectionInfo {

    int protocolVersion;
    String serverLocale;
    boolean isUnicodeServer;
    Charset charset;

    public ConnectionInfo(int protocolVersion, String serverLocale, boolean isUnicodeServer) {
        this.protocolVersion = protocolVersion;
        this.serverLocale = serverLocale;
        this.isUnicodeServer = isUnicodeServer;
        charset = StandardCharsets.UTF_8;
        if (!isUnicodeServer) {
            try {
                charset = Charset.forName(serverLocale);
            } catch (RuntimeException e) {
                charset = StandardCharsets.ISO_8859_1;
            }
        }
    }
}
