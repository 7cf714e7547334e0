/*
 * Splits each directive on whitespace, without the quote handling of the library's parser, and
 * keeps only the last line of each directive. A second remote therefore replaces the first, where
 * the library keeps every remote.
 */
package de.blinkt.openvpn.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import de.blinkt.openvpn.VpnProfile;

/**
 * Stand-in for the OpenVPN library's config parser: reads the directives and inline blocks of an
 * OpenVPN client config and makes a profile of them.
 */
public class ConfigParser {
    private final Map<String, List<String>> options = new HashMap<>();
    private final StringBuilder text = new StringBuilder();

    public static class ConfigParseError extends Exception {
        public ConfigParseError(String message) {
            super(message);
        }
    }

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader in = new BufferedReader(reader);
        for (String line; (line = in.readLine()) != null; ) {
            text.append(line).append('\n');
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
                continue;
            }
            if (line.startsWith("<") && line.endsWith(">")) {
                String tag = line.substring(1, line.length() - 1);
                StringBuilder body = new StringBuilder();
                for (String inner; !("</" + tag + ">").equals(inner = in.readLine()); ) {
                    if (inner == null) {
                        throw new ConfigParseError("No closing tag for <" + tag + ">");
                    }
                    text.append(inner).append('\n');
                    body.append(inner).append('\n');
                }
                text.append("</").append(tag).append(">\n");
                options.put(tag, List.of(tag, body.toString()));
            } else {
                options.put(line.split("\\s+")[0], List.of(line.split("\\s+")));
            }
        }
    }

    /** Throws when the config has no client, remote or CA certificate. */
    public VpnProfile convertProfile() throws ConfigParseError {
        if (!options.containsKey("client")) {
            throw new ConfigParseError("Not a client config");
        }
        List<String> remote = options.get("remote");
        if (remote == null || remote.size() < 3) {
            throw new ConfigParseError("No remote host and port");
        }
        if (!options.containsKey("ca")) {
            throw new ConfigParseError("No CA certificate");
        }
        VpnProfile profile = new VpnProfile();
        profile.mServerName = remote.get(1);
        profile.mServerPort = remote.get(2);
        List<String> proto = options.get("proto");
        profile.mUseUdp = proto == null || proto.size() < 2 || proto.get(1).startsWith("udp");
        profile.mConfig = text.toString();
        return profile;
    }
}
