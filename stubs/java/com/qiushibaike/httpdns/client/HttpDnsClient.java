// Stand-in for the app maker's HTTP DNS client (com.qiushibaike.httpdns.client.HttpDnsClient), which
// is not served. It resolves a name through the platform resolver (InetAddress) and keeps the
// answer for a minute; a name that does not resolve gives null, so the caller falls back.
package com.qiushibaike.httpdns.client;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

public class HttpDnsClient {
    private static final long TTL_MS = 60 * 1000;

    private static HttpDnsClient sInstance;

    private final Map<String, String> mIps = new HashMap<>();
    private final Map<String, Long> mExpires = new HashMap<>();

    public static synchronized HttpDnsClient instance() {
        if (sInstance == null) {
            sInstance = new HttpDnsClient();
        }
        return sInstance;
    }

    /**
     * Returns the IP address text for the host, or null when it cannot be resolved.
     */
    public String getHttpDnsIp(String host) {
        if (host == null || host.length() == 0) {
            return null;
        }
        synchronized (this) {
            Long expires = mExpires.get(host);
            if (expires != null && expires > System.currentTimeMillis()) {
                return mIps.get(host);
            }
        }
        String ip;
        try {
            ip = InetAddress.getByName(host).getHostAddress();
        } catch (Exception e) {
            return null;
        }
        synchronized (this) {
            mIps.put(host, ip);
            mExpires.put(host, System.currentTimeMillis() + TTL_MS);
        }
        return ip;
    }
}
