package openconnect;

/**
 * Stand-in for the openconnect VPN engine and the VPN device it drives, which are not to be had
 * here. It touches no network: it refuses empty credentials and otherwise reports the connection up.
 */
public class OpenconnectEngine {
    /** Returns null once connected, or why the connection failed. */
    public String connect(String host, int port, String user, String password) {
        if (user == null || user.isEmpty() || password == null || password.isEmpty()) {
            return "Login to " + host + ":" + port + " failed: user name and password are required";
        }
        return null;
    }

    /** Nothing to tear down: the stand-in makes no tunnel. */
    public void disconnect() {
    }
}
