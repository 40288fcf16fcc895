// Stand-in for the SSL/SNI injector library (not served): a local port on 127.0.0.1 whose clients are
// piped over TLS to host:port with the given SNI. Certificates are not checked: the SNI isn't the host's name.
package com.rbuild.mushroom.injector.phcyber.ssl;

import android.content.Context;

import java.io.*;
import java.net.*;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.net.ssl.*;

public class SSLHelper {

    private static final List<Closeable> open = new CopyOnWriteArrayList<>();

    public static void runSSL(Context context, int localPort, String host, int port, String sni) throws Exception {
        ServerSocket server = new ServerSocket(localPort, 50, InetAddress.getByName("127.0.0.1"));
        open.add(server);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, new TrustManager[]{new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        new Thread(() -> {
            try {
                while (true) {
                    Socket client = server.accept();
                    open.add(client);
                    new Thread(() -> {
                        try {
                            // layered on a plain socket to host:port, TLS takes the given name as the SNI
                            Socket remote = ssl.getSocketFactory().createSocket(new Socket(host, port), sni, port, true);
                            open.add(remote);
                            new Thread(() -> pipe(remote, client)).start();
                            pipe(client, remote);
                        } catch (IOException e) {
                            close(client);
                        }
                    }).start();
                }
            } catch (IOException e) {
                // the listener was closed by stop()
            }
        }).start();
    }

    public static void stop() {
        for (Closeable closeable : open) close(closeable);
        open.clear();
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException e) {
            // one side closed
        }
        close(from);
        close(to);
    }

    private static void close(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
