/*
 * Serves one connection at a time on loopback: reads a four-byte header whose second two-byte
 * field gives the whole message length, then answers a type 1 request by decrypting its attribute
 * 2 and reading account JSON from that message's attribute 14. It sends a type 6 reply whose
 * encrypted attribute 2 carries the data file's config plus the current time as ValidityInfo, or
 * Error 1 when the passwords differ.
 */
package provisioning;

import com.bellarix.provs.PacktUtilExpo;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * Stand-in for the provisioning server, which is not to be had here. It listens on loopback and
 * answers each type 1 request from a data file: the account's password and the config to send.
 * It stands in for the service that decides validity and grants none: the ValidityInfo it sends
 * is the time of the reply. Run alone: java provisioning.ProvisioningServer DATA_FILE PORT
 */
public class ProvisioningServer extends Thread {
    private final JSONObject data;
    private final ServerSocket listener;
    private int clientIds;

    public ProvisioningServer(String dataFile, int port) throws Exception {
        try (Reader reader = new InputStreamReader(Files.newInputStream(Paths.get(dataFile)), StandardCharsets.UTF_8)) {
            data = (JSONObject) new JSONParser().parse(reader);
        }
        listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        setDaemon(true);
    }

    public static void main(String[] args) throws Exception {
        ProvisioningServer server = new ProvisioningServer(args[0], Integer.parseInt(args[1]));
        server.start();
        server.join();
    }

    @Override
    public void run() {
        while (!listener.isClosed()) {
            try (Socket socket = listener.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                byte[] request = new byte[4];
                in.readFully(request);
                request = Arrays.copyOf(request, PacktUtilExpo.twoByteToInt(request, 2));
                in.readFully(request, 4, request.length - 4);
                socket.getOutputStream().write(answer(request));
            } catch (Exception e) {
                if (!listener.isClosed()) {
                    System.err.println("provisioning stand-in: " + e);
                }
            }
        }
    }

    /** The type 6 reply to a type 1 request. */
    @SuppressWarnings("unchecked")
    byte[] answer(byte[] request) throws Exception {
        if (PacktUtilExpo.twoByteToInt(request, 0) != 1) {
            throw new IOException("not a provisioning request");
        }
        byte[] encrypted = attribute(request, 2);
        byte[] inner = PacktUtilExpo.decrypt(encrypted, encrypted.length);
        JSONObject account = (JSONObject) new JSONParser().parse(new String(attribute(inner, 14), StandardCharsets.UTF_8));
        JSONObject config = new JSONObject();
        if (data.get("password").equals(account.get("password"))) {
            config.putAll((JSONObject) data.get("config"));
            config.put("ValidityInfo", System.currentTimeMillis());
        } else {
            config.put("Error", "1");
        }
        byte[] plain = new byte[65535];
        PacktUtilExpo.prepareMessage(plain, 20002);
        PacktUtilExpo.addAttr(12, String.valueOf(System.nanoTime()).getBytes(StandardCharsets.UTF_8), plain);
        PacktUtilExpo.addAttr(14, config.toJSONString().getBytes(StandardCharsets.UTF_8), plain);
        byte[] reply = new byte[65535];
        PacktUtilExpo.prepareMessage(reply, 6);
        PacktUtilExpo.addAttr(1, ++clientIds, reply);
        PacktUtilExpo.addAttr(2, PacktUtilExpo.encrypt(plain, PacktUtilExpo.twoByteToInt(plain, 2)), reply);
        return Arrays.copyOf(reply, PacktUtilExpo.twoByteToInt(reply, 2));
    }

    /** The value of the first attribute of that type. */
    private static byte[] attribute(byte[] msg, int type) throws IOException {
        int length = PacktUtilExpo.twoByteToInt(msg, 2);
        for (int i = 4; i + 4 <= length; ) {
            int len = PacktUtilExpo.twoByteToInt(msg, i + 2);
            if (PacktUtilExpo.twoByteToInt(msg, i) == type) {
                return Arrays.copyOfRange(msg, i + 4, i + 4 + len);
            }
            i += 4 + len;
        }
        throw new IOException("no attribute " + type);
    }

    public void close() throws IOException {
        listener.close();
    }
}
