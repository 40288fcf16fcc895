// Stand-in for the native OpenConnect VPN engine (not served): a TCP session that logs in with
// a line "user password", gets OK or FAIL, then sends keepalive lines and reads their echo, counting bytes.
package vpnengine;

import java.io.*;
import java.net.Socket;

public class VpnEngine {

    public static class Stats {
        public long txBytes, rxBytes;
    }

    private Socket socket;
    private BufferedReader in;
    private volatile long txBytes, rxBytes;

    public boolean connect(String host, int port, String user, String password) throws IOException {
        socket = new Socket(host, port);
        in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        send(user + " " + password);
        return "OK".equals(receive());
    }

    public boolean keepalive() throws IOException {
        send("keepalive");
        return receive() != null;
    }

    public void cancel() {
        try {
            if (socket != null) socket.close();
        } catch (IOException e) {
            // not connected
        }
    }

    public Stats getStats() {
        Stats stats = new Stats();
        stats.txBytes = txBytes;
        stats.rxBytes = rxBytes;
        return stats;
    }

    private void send(String line) throws IOException {
        OutputStream out = socket.getOutputStream();
        out.write((line + "\n").getBytes());
        out.flush();
        txBytes += line.length() + 1;
    }

    private String receive() throws IOException {
        String line = in.readLine();
        if (line != null) rxBytes += line.length() + 1;
        return line;
    }
}
