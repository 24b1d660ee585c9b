/*
 * Stand-in for the device: it serves the RPC line protocol on TCP 10005 and on HTTP 8080 (POST
 * /rpc), keeps a firmware version and a run state, and maps the SD card "/dev/sdcard/" onto a
 * folder of this PC. Start it by hand with: java stubs/device/Device.java DIR [--fw VERSION] [--no-tcp]
 */
package device;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Comparator;
import java.util.stream.Stream;

public class Device {

    public static final int TCP_PORT = 10005;
    public static final int HTTP_PORT = 8080;
    private static final String CARD = "/dev/sdcard/";
    private final Path card;
    private final String fwVersion;
    private volatile int state = 1;
    private ServerSocket tcpServer;
    private Thread acceptor;
    private HttpServer httpServer;

    private Device(Path card, String fwVersion) {
        this.card = card;
        this.fwVersion = fwVersion;
    }

    public static void main(String[] args) throws IOException {
        if (args.length == 0) {
            System.err.println("usage: java stubs/device/Device.java DIR [--fw VERSION] [--no-tcp]");
            System.exit(2);
        }
        String fw = "1.82.2";
        boolean tcp = true;
        for (int i = 1; i < args.length; i++) {
            if (args[i].equals("--fw")) {
                fw = args[++i];
            } else if (args[i].equals("--no-tcp")) {
                tcp = false;
            }
        }
        start(Paths.get(args[0]), fw, tcp);
        System.out.println("Device running, firmware " + fw + (tcp ? ", TCP " + TCP_PORT : "") + ", HTTP " + HTTP_PORT + ", SD card " + args[0]);
    }

    public static Device start(Path dir, String fwVersion, boolean tcp) throws IOException {
        Device device = new Device(dir.toAbsolutePath(), fwVersion);
        Files.createDirectories(device.card);
        if (tcp) {
            device.tcpServer = new ServerSocket();
            device.tcpServer.setReuseAddress(true);
            device.tcpServer.bind(new InetSocketAddress(TCP_PORT));
            device.acceptor = new Thread(device::acceptTcp, "device-tcp");
            device.acceptor.setDaemon(true);
            device.acceptor.start();
        }
        device.httpServer = HttpServer.create(new InetSocketAddress(HTTP_PORT), 0);
        device.httpServer.createContext("/rpc", exchange -> {
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] reply = (device.handle(request.trim()) + "\n").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        device.httpServer.start();
        return device;
    }

    // returns when the ports are free again
    public void stop() throws IOException, InterruptedException {
        if (tcpServer != null) {
            tcpServer.close();
            acceptor.join();
        }
        httpServer.stop(0);
    }

    private void acceptTcp() {
        while (!tcpServer.isClosed()) {
            try {
                Socket socket = tcpServer.accept();
                Thread worker = new Thread(() -> serveTcp(socket), "device-tcp-client");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException ex) {
                // closed by stop()
            }
        }
    }

    private void serveTcp(Socket socket) {
        try (socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = socket.getOutputStream();
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                out.write((handle(line) + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException ex) {
            // the client went away
        }
    }

    /** Answers one request line with "0 result" or a negative error code. */
    synchronized String handle(String line) {
        String[] parts = line.split(" ", -1);
        String[] args = new String[parts.length - 1];
        for (int i = 0; i < args.length; i++) {
            args[i] = URLDecoder.decode(parts[i + 1], StandardCharsets.UTF_8);
        }
        try {
            switch (parts[0]) {
                case "FWVERSION":
                    return ok(fwVersion);
                case "STATE":
                    return ok(String.valueOf(state));
                case "STOP":
                    state = 2;
                    return ok("");
                case "START":
                    state = 1;
                    return ok("");
                case "LIST":
                    return ok(list(args[0]));
                case "READ":
                    Path file = toLocal(args[0]);
                    if (!Files.isRegularFile(file)) {
                        throw new DeviceError(-2014);
                    }
                    return ok(Base64.getEncoder().encodeToString(Files.readAllBytes(file)));
                case "WRITE":
                    Path target = toLocal(args[0]);
                    Files.createDirectories(target.getParent());
                    Files.write(target, Base64.getDecoder().decode(args[1]));
                    return ok("");
                case "DELETE":
                    Path gone = toLocal(args[0]);
                    if (Files.exists(gone)) {
                        try (Stream<Path> all = Files.walk(gone)) {
                            for (Path p : (Iterable<Path>) all.sorted(Comparator.reverseOrder())::iterator) {
                                Files.delete(p);
                            }
                        }
                    }
                    return ok("");
                default:
                    return "-1";
            }
        } catch (DeviceError ex) {
            return String.valueOf(ex.code);
        } catch (IOException ex) {
            return "-2508";
        } catch (RuntimeException ex) {
            return "-2009";
        }
    }

    private String list(String devicePath) throws IOException {
        Path folder = toLocal(devicePath);
        if (!Files.isDirectory(folder)) {
            throw new DeviceError(-2016);
        }
        String prefix = devicePath.endsWith("/") ? devicePath : devicePath + "/";
        StringBuilder xml = new StringBuilder("<dir path=\"" + escape(prefix) + "\">");
        try (Stream<Path> children = Files.list(folder)) {
            for (Path child : (Iterable<Path>) children.sorted()::iterator) {
                String path = escape(prefix + child.getFileName());
                if (Files.isDirectory(child)) {
                    xml.append("<dir path=\"").append(path).append("/\"/>");
                } else {
                    xml.append("<file path=\"").append(path).append("\" size=\"").append(Files.size(child))
                            .append("\" last_modified=\"").append(Files.getLastModifiedTime(child).toMillis()).append("\"/>");
                }
            }
        }
        return xml.append("</dir>").toString();
    }

    private Path toLocal(String devicePath) {
        if (!devicePath.startsWith(CARD)) {
            throw new DeviceError(-2013);
        }
        Path local = card.resolve(devicePath.substring(CARD.length())).normalize();
        if (!local.startsWith(card)) {
            throw new DeviceError(-2013);
        }
        return local;
    }

    private static String ok(String result) {
        return "0 " + URLEncoder.encode(result, StandardCharsets.UTF_8);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    private static class DeviceError extends RuntimeException {

        private final int code;

        DeviceError(int code) {
            this.code = code;
        }
    }
}
