/*
 * Checks AndroidMdnsUtil's naming and TXT helpers in both directions. A service name compiled from
 * sid, uuid, snapshot hash and sequence parses back to the same fields. TXT pairs compiled from a
 * device and a description repopulate equal objects. The second test feeds names and TXT maps with
 * fields missing, to show which absences yield null.
 */
package com.amazon.whisperlink.core.android.explorers.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.amazon.whisperlink.core.android.explorers.AndroidMdnsRecord;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidMdnsUtilTest {
    private static final String UUID = "0123456789abcdef0123456789abcdef";

    @Test
    public void recordNameAndTxtPairsReadBack() {
        // The name must fit in one 63-character DNS label with no dot, even with a 32-character
        // uuid and a five-digit sequence.
        String name = AndroidMdnsUtil.compileAvahiServiceName("amzn.dmgr", UUID, "1a2b3c4d", 99999);
        assertTrue(name.length() <= 63 && !name.contains("."));
        AndroidMdnsRecord record = AndroidMdnsUtil.parseAvahiServiceName(name);
        assertEquals("amzn.dmgr", record.getSid());
        assertEquals(UUID, record.getUuid());
        assertEquals("1a2b3c4d", record.getSnapshotHash());
        assertEquals(99999, record.getSequence());
        // The sequence after 99999 wraps to 0.
        assertEquals(0, AndroidMdnsUtil.getNextSequence(99999));

        Device device = new Device();
        device.setUuid(UUID);
        device.setFriendlyName("Living room");
        device.deviceType = 7;
        Route inet = new Route();
        inet.setIpv4("127.0.0.1");
        inet.setUnsecurePort(4000);
        inet.setSecurePort(4001);
        device.putToRoutes("inet", inet);
        Description dm = WhisperLinkUtil.getDeviceManagerServiceDescription();
        // The resolved route below lacks the secure port 4001, yet the device rebuilt from it and
        // these TXT pairs equals the original.
        Map<String, String> txt = AndroidMdnsUtil.compileAvahiTxtRecordPairs("tcp", null, device, dm);

        Route resolved = new Route();
        resolved.setIpv4("127.0.0.1");
        resolved.setUnsecurePort(4000);
        Device found = AndroidMdnsUtil.populateDevice(txt, "inet", resolved, record);
        assertEquals(device, found);
        Description service = AndroidMdnsUtil.populateService(txt, record);
        assertEquals(dm.getSid(), service.getSid());
        assertEquals(dm.getAccessLevel(), service.getAccessLevel());
        assertEquals(dm.getVersion(), service.getVersion());
    }

    @Test
    public void recordWithMissingFields() {
        // A bare name, or a dashed name whose last field is not a number, parses to null.
        assertNull(AndroidMdnsUtil.parseAvahiServiceName("printer"));
        assertNull(AndroidMdnsUtil.parseAvahiServiceName("a-b-c-notanumber"));

        // A Wi-Fi Direct record: the uuid in its TXT pairs, the sid in its name.
        Map<String, String> txt = new HashMap<String, String>();
        txt.put("n", "Phone");
        txt.put("t", "1");
        AndroidMdnsRecord record = new AndroidMdnsRecord("amzn.act.sub");
        Route route = new Route();
        // The record supplies only the sid, so without u no device is built.
        assertNull(AndroidMdnsUtil.populateDevice(txt, "wfd", route, record));
        txt.put("u", UUID);
        assertEquals(UUID, AndroidMdnsUtil.populateDevice(txt, "wfd", route, record).getUuid());
        txt.remove("t");
        // Without t the device is not built either.
        assertNull(AndroidMdnsUtil.populateDevice(txt, "wfd", route, record));
        // Null here for lack of a and v, not t: once those are added the service is built without
        // t.
        assertNull(AndroidMdnsUtil.populateService(txt, record));
        txt.put("a", "3");
        txt.put("v", "2");
        assertEquals((short) 2, AndroidMdnsUtil.populateService(txt, record).getVersion());
        // A record without a sid yields no service, even with the same pairs.
        assertNull(AndroidMdnsUtil.populateService(txt, new AndroidMdnsRecord(null)));
    }
}
