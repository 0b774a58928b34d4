/*
 * Resolves hostnames for OkHttp through an HTTP DNS client, falling back to system DNS when it
 * yields no IP. Each HTTP DNS answer is stored in a shared, 80-entry, insertion-ordered cache that
 * getIpByHost reads under the same lock.
 */
package qsbk.app.core.net.dns;

import android.text.TextUtils;

import com.qiushibaike.httpdns.client.HttpDnsClient;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Dns;

public class HttpDnsResolver implements Dns {

	private static int cache_size = 80;	
	
	// Host to resolved IP, dropping the oldest insertion once cache_size is exceeded
	private static LinkedHashMap<String, String> host_ip_map = new LinkedHashMap<String, String>() {
		private static final long serialVersionUID = 1L;

		@Override
	    protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
	        return size() > cache_size;
	    }
	};
	
	@Override
	public List<InetAddress> lookup(String hostname) throws UnknownHostException {
		String host_ip = HttpDnsClient.instance().getHttpDnsIp(hostname);
		List<InetAddress> ip_list = null;
		if (!TextUtils.isEmpty(host_ip)) {
			synchronized (host_ip_map) {
				host_ip_map.put(hostname, host_ip);
			}
			// When host_ip is an address literal, getAllByName parses it without another lookup.
			ip_list = Arrays.asList(InetAddress.getAllByName(host_ip));
		} else {
			// System results are not cached, so getIpByHost returns only an earlier HTTP DNS
			// answer or null.
			ip_list = Dns.SYSTEM.lookup(hostname);
		}

		return ip_list;
	}
	
	public static String getIpByHost(String host) {
		synchronized (host_ip_map) {
			return host_ip_map.get(host);
		}
	}

}
