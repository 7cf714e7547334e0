/*
 * Checks the byte messages that InformationExpo builds and reads. Each message starts with a
 * two-byte type and a two-byte total length, followed by attributes, each a two-byte type, a
 * two-byte length and the value: in {0,7,0,19,...} the type is 7 and the length 19, which is 4
 * header bytes plus 6 for a two-byte attribute plus 9 for a five-byte one. reply builds a
 * provisioning reply with the JSON in an encrypted inner message, and attribute walks a message to
 * one attribute. The tests share the static InformationExpo.clientId and the app's stored
 * preferences.
 */
package com.bellarix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bellarix.mytunnel.ConfigurationConstantsExpo.MessageType;
import com.bellarix.mytunnel.PacketStructureExpo;
import com.bellarix.provs.InformationExpo;
import com.bellarix.provs.PacktUtilExpo;
import com.bellarix.provs.ServerConfigExpo;
import com.bellarix.utils.PrefManagerExpo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class InformationExpoTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final PacketStructureExpo packet = new PacketStructureExpo();

    /**
     * ValidityInfo is a millisecond timestamp that the tests set relative to currentTimeMillis. Of
     * the three servers, only the second has tunnelType 1 and a ServerDomain; it comes back as
     * mode "1" and the other two as mode "0".
     */
    static String config(long validity) {
        return "{\"KeepAliveTimer\":\"30\",\"MaxRetryAttempts\":\"3\",\"ValidityInfo\":" + validity
                + ",\"backupdomainnames\":\"localhost;\",\"serverdetails\":["
                + "{\"servername\":\"Tls\",\"serverip\":\"127.0.0.1\",\"serverport\":8443,\"serverprotocol\":1,"
                + "\"snilist\":\"a.example;b.example\",\"servercertificate\":\"CERT\"},"
                + "{\"servername\":\"Oc\",\"serverip\":\"127.0.0.1\",\"serverport\":4443,\"serverprotocol\":0,\"tunnelType\":1,"
                + "\"snilist\":\"c.example\",\"servercertificate\":\"\",\"ServerDomain\":\"localhost\",\"UserName\":\"u\",\"Password\":\"p\"},"
                + "{\"servername\":\"Late\",\"serverip\":\"127.0.0.1\",\"serverport\":1194,\"serverprotocol\":5,\"snilist\":\"d.example\"}]}";
    }

    /** A type 6 reply: client id 7 and the JSON in an encrypted type 20002 message. */
    static byte[] reply(String json) {
        // The buffer is larger than any reply here; prepareMessage writes the header, and each
        // addAttr appends after the current length field, which it advances.
        byte[] plain = new byte[4096];
        PacktUtilExpo.prepareMessage(plain, 20002);
        PacktUtilExpo.addAttr(12, "tx1".getBytes(), plain);
        PacktUtilExpo.addAttr(14, json.getBytes(StandardCharsets.UTF_8), plain);
        byte[] msg = new byte[8192];
        PacktUtilExpo.prepareMessage(msg, 6);
        PacktUtilExpo.addAttr(1, 7, msg);
        // Encrypts only the filled part of the inner buffer, using the length read back from bytes
        // 2 and 3, rather than all 4096 bytes.
        PacktUtilExpo.addAttr(2, PacktUtilExpo.encrypt(plain, PacktUtilExpo.twoByteToInt(plain, 2)), msg);
        // Trims the 8192-byte buffer to the length recorded in its header.
        return Arrays.copyOf(msg, PacktUtilExpo.twoByteToInt(msg, 2));
    }

    /** The value of the attribute at that position, checking its type. */
    private byte[] attribute(byte[] msg, int index, int type) {
        // Starts past the 4-byte header and skips one attribute per step, moving 4 bytes plus that
        // attribute's value length. In {0,7,0,19,0,1,0,2,0,3,0,2,...}, index 1 moves from 4 to
        // 4+4+2=10, where type 2 sits.
        int i = 4;
        for (int n = 0; n < index; n++) {
            i += 4 + packet.twoByteToInt(msg, i + 2);
        }
        assertEquals(type, packet.twoByteToInt(msg, i));
        return Arrays.copyOfRange(msg, i + 4, i + 4 + packet.twoByteToInt(msg, i + 2));
    }

    @Test
    public void createProvInfoWrapsTheAccountJsonOrTheSettingsUpdate() {
        // A PROV request is type 1; its attribute at position 1 is the encrypted inner type 20001
        // message, whose attribute at position 2 carries the account JSON.
        byte[] prov = InformationExpo.createProvInfo(context, MessageType.PROV, "9715", "secret", "dev1");
        assertEquals(1, packet.twoByteToInt(prov, 0));
        assertEquals(prov.length, packet.twoByteToInt(prov, 2));
        byte[] encrypted = attribute(prov, 1, 2);
        byte[] inner = PacktUtilExpo.decrypt(encrypted, encrypted.length);
        assertEquals(20001, packet.twoByteToInt(inner, 0));
        String json = new String(attribute(inner, 2, 14), StandardCharsets.UTF_8);
        assertTrue(json, json.contains("\"MobileNumber\":\"9715\"") && json.contains("\"password\":\"secret\""));

        byte[] update = InformationExpo.createProvInfo(context, MessageType.SETTINGS_UPDATE, "", "", "");
        // A settings update is type 3 with length 22: attribute 1 holding 0, attribute 5 holding 1
        // and attribute 6 holding 0x4e20, which is 20000.
        assertArrayEquals(new byte[]{0, 3, 0, 22, 0, 1, 0, 2, 0, 0, 0, 5, 0, 2, 0, 1, 0, 6, 0, 2, 0x4e, 0x20}, update);
        // A type 4 message with attribute 1 set to 7 updates clientId without any encrypted
        // payload.
        InformationExpo.receiveProvInfo(context, new byte[]{0, 4, 0, 10, 0, 1, 0, 2, 0, 7});
        assertEquals(7, InformationExpo.clientId);
    }

    @Test
    public void provisioningReplyIsStoredAndItsValidityDecidesExpiry() {
        // A validity one second in the past gives a result of 0 and marks validity as expired.
        assertEquals(0, InformationExpo.receiveProvInfo(context, reply(config(System.currentTimeMillis() - 1000))));
        assertEquals(7, InformationExpo.clientId);
        PrefManagerExpo pref = new PrefManagerExpo(context);
        assertTrue(pref.isValidityExpired());
        // The stored list ends with a name that is not in the reply's backupdomainnames.
        assertEquals("localhost;app.tunnel-service.example;", pref.getDomainNames());
        ServerConfigExpo config = InformationExpo.fetchServerConfig(context);
        // The overall SNI list joins each server's semicolon-separated snilist in server order.
        assertEquals(Arrays.asList("a.example", "b.example", "c.example", "d.example"), config.sniList);
        assertEquals("Tls", config.servers.get(0).getName());
        assertEquals("0", config.servers.get(0).getServer_mode());
        assertEquals(Arrays.asList("a.example", "b.example"), config.servers.get(0).getSniList());
        assertEquals("1", config.servers.get(1).getServer_mode());
        assertEquals("localhost", config.servers.get(1).getServerDomain());
        assertEquals(4443, config.servers.get(1).getPort());
        // Protocol 5 with no tunnelType gives mode "0" and no server domain.
        assertEquals("0", config.servers.get(2).getServer_mode());
        assertNull(config.servers.get(2).getServerDomain());

        // A new reply with validity 60 s ahead replaces the stored state and clears the expiry.
        InformationExpo.receiveProvInfo(context, reply(config(System.currentTimeMillis() + 60000)));
        assertTrue(!pref.isValidityExpired());
    }

    @Test
    public void errorAndMalformedRepliesKeepTheStoredConfigAndDropTheClientId() {
        // Seeds a stored config directly so that the failing replies below can be shown to leave
        // it in place.
        InformationExpo.storeServerConfig(context, config(0));
        // The Error value comes back as the result, and clientId drops to 0 even though the reply
        // carries 7.
        assertEquals(5, InformationExpo.receiveProvInfo(context, reply("{\"Error\":\"5\"}")));
        assertEquals(0, InformationExpo.clientId);
        assertEquals(3, InformationExpo.fetchServerConfig(context).servers.size());

        byte[] truncated = reply(config(0));
        // Cutting 10 bytes leaves a length field larger than the array, which gives -1.
        truncated = Arrays.copyOf(truncated, truncated.length - 10);
        assertEquals(-1, InformationExpo.receiveProvInfo(context, truncated));
        byte[] wrongType = reply(config(0));
        // Byte 1 is the low byte of the type, so this turns type 6 into type 9.
        wrongType[1] = 9;
        assertEquals(-1, InformationExpo.receiveProvInfo(context, wrongType));
        // The inner message is a bare type 20003 header with no JSON attribute, and the outer
        // message carries no client id attribute.
        byte[] inner = new byte[4];
        PacktUtilExpo.prepareMessage(inner, 20003);
        byte[] noJson = new byte[64];
        PacktUtilExpo.prepareMessage(noJson, 6);
        PacktUtilExpo.addAttr(2, PacktUtilExpo.encrypt(inner, 4), noJson);
        assertEquals(-1, InformationExpo.receiveProvInfo(context, Arrays.copyOf(noJson, PacktUtilExpo.twoByteToInt(noJson, 2))));
        assertEquals(0, InformationExpo.clientId);
    }

    @Test
    public void registrarInfoGoesOutAsType7AndComesBackFromType8() {
        InformationExpo.clientId = 3;
        byte[] out = InformationExpo.createRegistrarInfo(MessageType.REGISTRAR, "sip:a");
        // Type 7 with length 19: attribute 1 holds client id 3 and attribute 2 holds the five URI
        // bytes.
        assertArrayEquals(new byte[]{0, 7, 0, 19, 0, 1, 0, 2, 0, 3, 0, 2, 0, 5, 's', 'i', 'p', ':', 'a'}, out);
        // Any type other than REGISTRAR gives an empty array.
        assertEquals(0, InformationExpo.createRegistrarInfo(MessageType.PROV, "sip:a").length);

        // Setting the type to 8 makes the same bytes an incoming reply, whose attribute 2 value is
        // returned; type 5 gives null.
        out[1] = 8;
        assertArrayEquals("sip:a".getBytes(), InformationExpo.receiveRegistrarInfo(context, out));
        out[1] = 5;
        assertNull(InformationExpo.receiveRegistrarInfo(context, out));
    }

    @Test
    public void appDataAndFirstPacketCarryTheClientId() {
        InformationExpo.clientId = 9;
        // With offset 1 and length 3, only bytes 2, 3 and 4 are copied into attribute 2, giving a
        // total of 10+7=17.
        assertArrayEquals(new byte[]{0, 2, 0, 17, 0, 1, 0, 2, 0, 9, 0, 2, 0, 3, 2, 3, 4},
                InformationExpo.createAppDataInfo(new byte[]{1, 2, 3, 4, 5}, 1, 3));
        // The first packet carries only the client id: type 2, length 10.
        assertArrayEquals(new byte[]{0, 2, 0, 10, 0, 1, 0, 2, 0, 9}, InformationExpo.createFirstPacket());
    }

    @Test
    public void addHeaderPrependsAddressPortsAndAction() {
        // The layout is four address bytes, the first port as two bytes (0x12, 0x34), only the low
        // byte of the second port (443 is 0x1BB, written as 0xBB), the action, then the data.
        assertArrayEquals(new byte[]{10, 0, 0, (byte) 200, 0x12, 0x34, (byte) 0xBB, 3, 7, 8},
                InformationExpo.addHeader(new byte[]{7, 8}, "10.0.0.200", 0x1234, 443, 3));
        // A host name that is not a dotted address gives null.
        assertNull(InformationExpo.addHeader(new byte[]{7, 8}, "host.example", 1, 2, 3));
    }

    @Test
    public void textHelpers() {
        byte[] bytes = new byte[45];
        bytes[0] = (byte) 0xAB;
        // The dump begins with a newline and puts 20 bytes per line, three characters each. For 45
        // bytes, the third line is 60 characters long and the last line holds the remaining 5
        // bytes in 15 characters.
        String[] lines = InformationExpo.printHexDump(bytes, 45).split("\n");
        assertEquals("", lines[0]);
        assertTrue(lines[1].startsWith("ab 00 "));
        assertEquals(60, lines[2].length());
        assertEquals(15, lines[3].length());

        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // 86400000 ms is one day after the epoch. The default zone is set first because the
        // formatting depends on it.
        assertEquals("Jan 2,1970", InformationExpo.gateDate(86400000L));

        // "ab#c", whose only non-letter is at index 2, gives 2; no such character gives -1, and
        // spaces do not count.
        assertEquals(2, InformationExpo.getSpecialCharacterCount("ab#c"));
        assertEquals(-1, InformationExpo.getSpecialCharacterCount("abc"));
        assertEquals(-1, InformationExpo.getSpecialCharacterCount("  "));
    }
}
