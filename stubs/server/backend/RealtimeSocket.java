package backend;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the maker's real-time socket server (part of backend.Backend): listens on one
 * port, keeps each stream open, drains it and counts the well-formed packets
 * `FF seq type len content FE checksum` (checksum = low byte of the sum of the bytes before it).
 */
class RealtimeSocket {

    private final ServerSocket server;
    private final AtomicInteger packets;
    private final List<Socket> clients = new CopyOnWriteArrayList<>();

    RealtimeSocket(String host, int port, int counted) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName(host));
        packets = new AtomicInteger(counted);
        Thread t = new Thread(this::accept, "backend-socket-" + port);
        t.setDaemon(true);
        t.start();
    }

    int port() {
        return server.getLocalPort();
    }

    boolean isOpen() {
        return !server.isClosed();
    }

    int packets() {
        return packets.get();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                clients.add(s);
                Thread t = new Thread(() -> drain(s), "backend-socket-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void drain(Socket s) {
        byte[] buf = new byte[65536];
        int len = 0;
        try (InputStream in = s.getInputStream()) {
            for (int n; (n = in.read(buf, len, buf.length - len)) > 0; ) {
                len += n;
                int used = scan(buf, len);
                System.arraycopy(buf, used, buf, 0, len - used);
                len -= used;
            }
        } catch (IOException ignored) {
            // peer gone or listener closed
        } finally {
            clients.remove(s);
        }
    }

    /** Counts complete packets in buf[0..len) and returns how many bytes are consumed. */
    private int scan(byte[] buf, int len) {
        int i = 0;
        while (i < len) {
            if ((buf[i] & 0xFF) != 0xFF) {
                i++;
                continue;
            }
            if (i + 4 > len) break;
            int total = 4 + (buf[i + 3] & 0xFF) + 2;
            if (i + total > len) break;
            int sum = 0;
            for (int k = i; k < i + total - 1; k++) sum += buf[k];
            if ((buf[i + total - 2] & 0xFF) == 0xFE && (byte) sum == buf[i + total - 1]) {
                packets.incrementAndGet();
                i += total;
            } else {
                i++;
            }
        }
        return i;
    }

    void close() {
        try {
            server.close();
        } catch (IOException ignored) {
            // already closed
        }
        for (Socket s : clients) {
            try {
                s.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }
}
