// Stand-in for the outside world the MIDlet talks to, which can't be had here: the vendor's web
// host (server list), its directory server, its relay, and the camera itself. Not the real thing:
// a small program that does the protocol VideoCanvas speaks, from its own settings.
//
//   java stubs/VendorStub.java [--id A361] [--user admin] [--pswd 123] [--channels 2]
//        [--http 80] [--directory 9102] [--relay 9103] [--camera 9101]
//        [--relay-to <the camera port>] [--end-after <frames, 0 = never>]
//        [--list-head <text before the first entry of the list>] [--relay-answers no]
//
// Serves on 127.0.0.1 (a port of 0 is not served): HTTP GET /down/YST/<Group>/yst.txt, the
// directory, the relay (which reaches the camera at --relay-to) and the camera, whose frames
// are JPEGs it draws itself. It prints each packet it gets by name. With --relay-answers no, the
// relay's port takes no call, so that opening it hangs.
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;

public class VendorStub {

    static final Map<String, String> settings = new HashMap<>(Map.of("--id", "A361", "--user", "admin",
            "--pswd", "123", "--channels", "2", "--http", "80", "--directory", "9102", "--relay", "9103",
            "--camera", "9101", "--end-after", "0"));
    static final Map<Integer, Integer> sessions = new ConcurrentHashMap<>(); // session -> channel
    static String group, user, pswd;
    static int ystno, channels, directoryPort, relayPort, relayTo, endAfter;
    static Object[] stalledRelay; // held, so that they stay open

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        for (int i = 0; i + 1 < args.length; i += 2) {
            settings.put(args[i], args[i + 1]);
        }
        String id = settings.get("--id");
        group = id.replaceAll("[0-9]+$", "");
        ystno = Integer.parseInt(id.substring(group.length()));
        user = settings.get("--user");
        pswd = settings.get("--pswd");
        channels = number("--channels");
        directoryPort = number("--directory");
        relayPort = number("--relay");
        relayTo = Integer.parseInt(settings.getOrDefault("--relay-to", settings.get("--camera")));
        endAfter = number("--end-after");
        serve(number("--http"), VendorStub::list);
        serve(directoryPort, VendorStub::directory);
        if ("no".equals(settings.get("--relay-answers"))) {
            InetAddress here = InetAddress.getByName("127.0.0.1"); // a port that never accepts: two calls fill its queue
            stalledRelay = new Object[] {new ServerSocket(relayPort, 1, here), new Socket(here, relayPort), new Socket(here, relayPort)};
        } else {
            serve(relayPort, VendorStub::relay);
        }
        serve(number("--camera"), VendorStub::camera);
        System.out.println("ready");
    }

    static int number(String setting) {
        return Integer.parseInt(settings.get(setting));
    }

    interface Handler { void handle(DataInputStream in, OutputStream out) throws IOException; }

    static void serve(int port, Handler handler) throws IOException {
        if (port == 0) return;
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            while (true) {
                try {
                    Socket s = server.accept();
                    new Thread(() -> {
                        try (s) {
                            handler.handle(new DataInputStream(s.getInputStream()), s.getOutputStream());
                        } catch (IOException e) {
                            System.out.println("closed: " + e.getMessage());
                        }
                    }).start();
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
    }

    static int readInt(DataInputStream in) throws IOException {
        return Integer.reverseBytes(in.readInt());
    }

    // a type of 1 or 4 bytes, then the parts
    static byte[] packet(int type, int typeBytes, byte[]... parts) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < typeBytes; i++) b.write(type >> (8 * i));
        for (byte[] part : parts) b.writeBytes(part);
        return b.toByteArray();
    }

    static byte[] intBytes(int v) {
        return new byte[] {(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }

    // the web host: the server list of a group
    static void list(DataInputStream in, OutputStream out) throws IOException {
        BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1));
        String path = r.readLine().split(" ")[1].replaceFirst("^http://[^/]*", "");
        for (String line = r.readLine(); line != null && !line.isEmpty(); line = r.readLine()) {
        }
        System.out.println("GET " + path);
        boolean known = path.equals("/down/YST/" + group + "/yst.txt");
        String body = known ? settings.getOrDefault("--list-head", "") + "IP:127.0.0.1:" + directoryPort + "\r\n" : "";
        out.write(("HTTP/1.0 " + (known ? "200 OK" : "404 Not Found") + "\r\nContent-Type: text/plain\r\n"
                + "Content-Length: " + body.length() + "\r\n\r\n" + body).getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    // the directory: 0x8e (ystno, channel, stream, session) -> 0x8d (relay port, address) or 0x88
    static void directory(DataInputStream in, OutputStream out) throws IOException {
        int type = readInt(in), id = readInt(in), chnl = readInt(in), stream = readInt(in), session = readInt(in);
        System.out.println("directory: 0x" + Integer.toHexString(type) + " ID " + id + " channel " + chnl);
        if (type == 0x8e && id == ystno) {
            sessions.put(session, chnl);
            byte[] address = new byte[20];
            System.arraycopy("127.0.0.1".getBytes(StandardCharsets.US_ASCII), 0, address, 0, 9);
            out.write(packet(0x8d, 4, intBytes(relayPort), address));
        } else {
            out.write(packet(0x88, 4));
        }
        out.flush();
        in.read(); // until the client closes
    }

    // the relay: a 0x8f login for a session the directory handed out, passed on to the camera
    static void relay(DataInputStream in, OutputStream out) throws IOException {
        int type = readInt(in), id = readInt(in), stream = readInt(in), session = readInt(in);
        int ulen = readInt(in), plen = readInt(in);
        byte[] login = packet(0x71, 1, intBytes(ulen), intBytes(plen), in.readNBytes(ulen + plen));
        Integer chnl = sessions.remove(session);
        System.out.println("relay: 0x" + Integer.toHexString(type) + " ID " + id + " channel " + chnl);
        Socket camera;
        try {
            if (type != 0x8f || id != ystno || chnl == null) throw new IOException("no such session");
            camera = new Socket("127.0.0.1", relayTo);
        } catch (IOException e) {
            System.out.println("relay: camera not reached, 0x7a");
            out.write(packet(0x7a, 1, intBytes(0)));
            return;
        }
        try (camera) {
            OutputStream to = camera.getOutputStream();
            to.write(packet(chnl, 4, intBytes(stream), login));
            new Thread(() -> {
                try {
                    camera.getInputStream().transferTo(out);
                } catch (IOException e) {
                }
            }).start();
            in.transferTo(to);
        }
    }

    // the camera reached directly: channel and stream, then the 0x71 login
    static void camera(DataInputStream in, OutputStream out) throws IOException {
        int chnl = readInt(in), stream = readInt(in);
        int type = in.read();
        System.out.println("camera: channel " + chnl + ", 0x" + Integer.toHexString(type));
        login(in, out, type == 0x71 ? chnl : -1);
    }

    static void login(DataInputStream in, OutputStream out, int chnl) throws IOException {
        int ulen = readInt(in), plen = readInt(in);
        String u = new String(in.readNBytes(ulen)), p = new String(in.readNBytes(plen));
        int answer = chnl < 0 ? 0x7a : !u.equals(user) || !p.equals(pswd) ? 0x73 : chnl < 1 || chnl > channels ? 0x74 : 0x72;
        System.out.println("login " + u + ": 0x" + Integer.toHexString(answer));
        out.write(packet(answer, 1, intBytes(0)));
        out.flush();
        if (answer != 0x72) return;
        Thread frames = new Thread(() -> sendFrames(out, chnl));
        for (int type = in.read(); type >= 0; type = in.read()) {
            int len = readInt(in);
            if (type == 0x60) {
                System.out.println("PTZ " + ptzName(readInt(in)));
            } else {
                System.out.println("got 0x" + Integer.toHexString(type));
            }
            if (type == 0x70) frames.start();
            if (type == 0x80) break;
        }
        frames.interrupt();
    }

    static String ptzName(int code) {
        String[] names = {"", "up", "down", "left", "right", "auto", "", "", "focus+", "focus-", "zoom+", "zoom-"};
        return names[code % 20] + (code > 20 ? " stop" : " start");
    }

    static void sendFrames(OutputStream out, int chnl) {
        try {
            for (int n = 1; !Thread.interrupted(); n++) {
                byte[] jpeg = frame(chnl, n);
                out.write(packet(0x01, 1, intBytes(jpeg.length), jpeg));
                out.flush();
                if (n == endAfter) {
                    out.write(packet(0x80, 1, intBytes(0)));
                    out.flush();
                    System.out.println("ended the session: 0x80");
                    return;
                }
                Thread.sleep(200);
            }
        } catch (IOException | InterruptedException e) {
        }
    }

    // a blue picture with the channel and a frame count, as JPEG
    static byte[] frame(int chnl, int n) throws IOException {
        BufferedImage img = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x0000FF));
        g.fillRect(0, 0, 160, 120);
        g.setColor(Color.WHITE);
        g.drawString("CH " + chnl + "  #" + n, 10, 20);
        g.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", jpeg);
        return jpeg.toByteArray();
    }
}
