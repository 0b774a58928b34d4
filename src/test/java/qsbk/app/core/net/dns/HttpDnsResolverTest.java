/*
 * Checks that HttpDnsResolver.lookup returns addresses and stores the first host address in a
 * static table that getIpByHost reads. A name that does not resolve ends in UnknownHostException
 * and is not stored. The table holds at most eighty hosts and drops the oldest one first.
 */
package qsbk.app.core.net.dns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Application;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HttpDnsResolverTest {

    @Test
    public void lookupHandsBackTheAddressAndRemembersIt() throws Exception {
        List<InetAddress> addresses = new HttpDnsResolver().lookup("localhost");

        assertEquals(1, addresses.size());
        assertEquals(addresses.get(0).getHostAddress(), HttpDnsResolver.getIpByHost("localhost"));
    }

    @Test
    public void unresolvedNameFallsBackToTheSystemAndIsNotRemembered() {
        try {
            new HttpDnsResolver().lookup("no-such-host.invalid");
            fail("the system resolver should not know the name");
        } catch (UnknownHostException expected) {
        }
        assertNull(HttpDnsResolver.getIpByHost("no-such-host.invalid"));
    }

    @Test
    public void oldestHostIsDroppedPastEightyEntries() throws Exception {
        HttpDnsResolver resolver = new HttpDnsResolver();
        for (int i = 1; i <= 81; i++) {
            resolver.lookup("127.0.1." + i);
        }

        assertNull(HttpDnsResolver.getIpByHost("127.0.1.1"));
        assertEquals("127.0.1.2", HttpDnsResolver.getIpByHost("127.0.1.2"));
        assertEquals("127.0.1.81", HttpDnsResolver.getIpByHost("127.0.1.81"));
    }
}
