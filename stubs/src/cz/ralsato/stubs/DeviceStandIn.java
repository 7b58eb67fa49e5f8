/*
 * Stand-in for the I/O devices the service talks to; it is not a device. It answers the JSON
 * protocol the service speaks: on UDP multicast (group 228.5.6.7, port 1002), on TCP port 1002 of
 * each device's own lab address, and on a serial bus whose two ends are a pty pair made by socat.
 * Every device keeps its settings and pins in memory, so what a set request changes shows in later
 * answers. Run it only inside the lab network namespace that stubs/lab.sh makes.
 */
package cz.ralsato.stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Three transports feed one synchronized answer method. A multicast loop unwraps an outer head,
 * skips a repeat of the last request number from the same source and wraps each reply back to that
 * sender. One TCP thread per connection cuts the stream into brace-balanced objects, and a serial
 * loop waits for the end marker and takes the text after the last start marker. answer picks the
 * device itself or, with head.addr, its slave, then dispatches on func: it either edits the
 * in-memory settings and pin objects or returns null, which each transport turns into silence;
 * network settings go only to a device addressed directly, other settings only to a slave, and the
 * bus device answers only for its slaves. A new address reaches TCP only when setNetCfg is
 * followed by storeNetCfg, which reopens the listener, and netCfg and pin hand out fresh objects
 * rather than the live state.
 */
public class DeviceStandIn {

    private static final int PORT = 1002;
    private static final byte[] FRAME_START = {(byte) 0xC8, 0x00, (byte) 0xC8};
    private static final byte[] FRAME_END = {(byte) 0xFE, 0x00, 0x01, (byte) 0xFE, 0x01, (byte) 0xFF};
    private static final Map<String, List<String>> SETTABLE = Map.of(
            "input", List.of("name", "neg", "value", "filter", "period"),
            "output", List.of("name", "neg", "value", "period"),
            "temperature", List.of("name"),
            "serial", List.of("name", "speed", "databits", "parity", "mode"));
    private static final Map<String, List<String>> MODES = Map.of(
            "input", List.of("common", "pulse", "pwm", "off", "counter"),
            "output", List.of("common", "pulse", "pwm", "off", "generator"),
            "serial", List.of("common", "off"));

    /** One device with its settings, its slaves by bus address and its pins by port and number. */
    static class Device {
        String sn, model, name, ver, addr, mask = "255.255.255.0", gw = "10.77.0.1", dns = "10.77.0.1", dhcp;
        boolean iden, last, chan;
        final Map<Integer, Device> slaves = new TreeMap<>();
        final Map<String, Map<Integer, JSONObject>> ports = new LinkedHashMap<>();
        ServerSocket server;

        Device(String sn, String model, String name, String ver, boolean last) {
            this.sn = sn;
            this.model = model;
            this.name = name;
            this.ver = ver;
            this.last = last;
            switch (model) {
                case "AHR8-E":
                    pins("input", 1, 8);
                    pins("output", 1, 8);
                    pins("temperature", 25, 32);
                    pins("serial", 33, 37);
                    break;
                case "DIM32ES":
                    pins("input", 1, 32);
                    break;
                default:
                    pins("input", 1, 16);
                    pins("output", 1, 16);
            }
        }

        private void pins(String port, int from, int to) {
            Map<Integer, JSONObject> m = new TreeMap<>();
            for (int i = from; i <= to; i++) {
                JSONObject p = new JSONObject().put("port", port).put("pin", i).put("name", port + " " + i);
                if (port.equals("input"))
                    p.put("neg", false).put("mode", "common").put("value", i % 2 == 0).put("filter", 10);
                else if (port.equals("output"))
                    p.put("neg", false).put("mode", "common").put("value", false);
                else if (port.equals("temperature"))
                    p.put("id", String.format("28FF%08X", i * 7919)).put("value", 200 + i).put("state", "ok");
                else
                    p.put("speed", 9600).put("databits", 8).put("parity", "none").put("mode", "common");
                m.put(i, p);
            }
            ports.put(port, m);
        }

        JSONObject cfg() {
            return new JSONObject().put("name", name).put("ver", ver).put("dev", model).put("iden", iden)
                    .put("ser", sn).put("last", last);
        }

        JSONObject netCfg() {
            return cfg().put("chan", chan).put("addr", addr).put("sn", mask).put("gw", gw).put("dns", dns)
                    .put("dhcp", dhcp);
        }

        void applyCfg(JSONObject b) {
            name = b.optString("name", name);
            iden = b.optBoolean("iden", iden);
            sn = b.optString("ser", sn);
        }

        void applyNetCfg(JSONObject b) {
            applyCfg(b);
            addr = b.optString("addr", addr);
            mask = b.optString("sn", mask);
            gw = b.optString("gw", gw);
            dns = b.optString("dns", dns);
            dhcp = b.optString("dhcp", dhcp);
            chan = true;
        }
    }

    private final List<Device> devices = new ArrayList<>();
    private final Device bus = new Device("", "DIM32ES", "", "0.0.0", true);
    private final Map<String, Integer> lastNum = new HashMap<>();
    private MulticastSocket multicast;
    private Process socat;

    /**
     * The lab's devices: an IO16-S with a slave at bus address 2 and an AHR8-E, each reachable over
     * TCP at its lab address, the same two models at addresses outside the lab's subnet, which only
     * multicast reaches, and a DIM32ES at address 1 of the serial bus.
     */
    public DeviceStandIn() {
        Device io = device("0050C2010011", "IO16-S", "io16", "1.2.3", "10.77.0.11", "static");
        io.slaves.put(2, new Device("0050C2020002", "DIOM16ES", "slave2", "1.0.4", true));
        device("0050C2010012", "AHR8-E", "ahr8", "1.0.22", "10.77.0.12", "dhcp");
        device("0050C2010021", "IO16-S", "io16-far", "1.2.3", "10.78.0.21", "static");
        device("0050C2010022", "AHR8-E", "ahr8-far", "1.0.22", "10.78.0.22", "dhcp");
        bus.slaves.put(1, new Device("0050C2030001", "DIM32ES", "bus1", "2.0.1", true));
    }

    private Device device(String sn, String model, String name, String ver, String addr, String dhcp) {
        Device d = new Device(sn, model, name, ver, false);
        d.addr = addr;
        d.dhcp = dhcp;
        devices.add(d);
        return d;
    }

    /**
     * Starts the multicast and TCP listeners and, given a folder, the serial bus, whose end for the
     * service is the pty linked at folder/ttyS0.
     */
    public void start(File serialDir) throws IOException, InterruptedException {
        // Answers leave through one interface and reach the service's sockets through loopback:
        // a copy that crossed the veth pair would carry a local source address and be dropped.
        multicast = new MulticastSocket(PORT);
        for (NetworkInterface ifc : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!ifc.isLoopback() && ifc.isUp() && ifc.supportsMulticast()
                    && ifc.inetAddresses().anyMatch(a -> a instanceof Inet4Address)) {
                multicast.joinGroup(new InetSocketAddress(group(), PORT), ifc);
                multicast.setNetworkInterface(ifc);
            }
        }
        thread("multicast", this::multicastLoop);
        for (Device d : devices) {
            bind(d);
        }
        if (serialDir != null) {
            startSerial(serialDir);
        }
    }

    private static InetAddress group() throws IOException {
        return InetAddress.getByName("228.5.6.7");
    }

    /** A device whose address this namespace does not hold is reached over multicast only. */
    private void bind(Device d) {
        try {
            d.server = new ServerSocket(PORT, 5, InetAddress.getByName(d.addr));
            ServerSocket server = d.server;
            thread("tcp " + d.sn, () -> {
                while (!server.isClosed()) {
                    Socket s = server.accept();
                    thread("tcp conn " + d.sn, () -> tcpLoop(d, s));
                }
            });
            log(d.sn + " listens on " + d.addr + ":" + PORT);
        } catch (IOException e) {
            log(d.sn + " at " + d.addr + " answers multicast only (" + e.getMessage() + ")");
        }
    }

    private void multicastLoop() throws IOException {
        byte[] buf = new byte[1500];
        while (true) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            multicast.receive(p);
            JSONObject packet = new JSONObject(new String(buf, 0, p.getLength(), StandardCharsets.US_ASCII));
            JSONObject head = packet.getJSONObject("head");
            JSONObject inner = packet.optJSONObject("body");
            if (inner == null || !"req".equals(inner.getJSONObject("head").optString("type"))) {
                continue;
            }
            String src = head.getString("src");
            synchronized (lastNum) {
                // Each request arrives once per interface it was sent or looped back on.
                if (Integer.valueOf(head.getInt("num")).equals(lastNum.put(src, head.getInt("num")))) {
                    continue;
                }
            }
            String dst = head.getString("dst");
            for (Device d : new ArrayList<>(devices)) {
                if (!dst.equals("FFFFFFFFFFFF") && !dst.equals(d.sn)) {
                    continue;
                }
                String answer = answer(d, inner, false, "multicast");
                if (answer != null) {
                    String out = "{\"head\":" + new JSONObject().put("src", d.sn).put("dst", src).put("type", "sin")
                            .put("num", head.getInt("num")) + ",\"body\":" + answer + "}";
                    byte[] data = out.getBytes(StandardCharsets.US_ASCII);
                    multicast.send(new DatagramPacket(data, data.length, group(), PORT));
                }
            }
        }
    }

    private void tcpLoop(Device d, Socket s) throws IOException {
        InputStream in = s.getInputStream();
        OutputStream out = s.getOutputStream();
        for (String text; (text = nextObject(in)) != null; ) {
            String answer = answer(d, new JSONObject(text), true, "tcp");
            if (answer != null) {
                out.write(answer.getBytes(StandardCharsets.US_ASCII));
                out.flush();
            }
        }
        s.close();
    }

    /** Reads one whole JSON object from a stream, counting braces outside strings. */
    private static String nextObject(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int depth = 0;
        boolean string = false, escape = false;
        for (int c; (c = in.read()) != -1; ) {
            if (depth == 0 && c != '{') {
                continue;
            }
            sb.append((char) c);
            if (string) {
                escape = !escape && c == '\\';
                string = escape || c != '"';
            } else if (c == '"') {
                string = true;
            } else if (c == '{') {
                depth++;
            } else if (c == '}' && --depth == 0) {
                return sb.toString();
            }
        }
        return null;
    }

    private void startSerial(File dir) throws IOException, InterruptedException {
        dir.mkdirs();
        File service = new File(dir, "ttyS0"), device = new File(dir, "ttyS1");
        service.delete();
        device.delete();
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + service, "pty,raw,echo=0,link=" + device)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(socat::destroy));
        for (int i = 0; i < 50 && !(service.exists() && device.exists()); i++) {
            Thread.sleep(100);
        }
        File pty = device.getCanonicalFile();
        InputStream in = new FileInputStream(pty);
        OutputStream out = new FileOutputStream(pty);
        log("serial bus on " + pty + ", the service's end is " + service.getCanonicalPath() + " (" + service + ")");
        thread("serial", () -> serialLoop(in, out));
    }

    /** Frames both ways: C8 00 C8 address C8 01, the JSON text, FE 00 01 FE 01 FF. */
    private void serialLoop(InputStream in, OutputStream out) throws IOException {
        List<Integer> bytes = new ArrayList<>();
        for (int c; (c = in.read()) != -1; ) {
            bytes.add(c);
            int n = bytes.size();
            if (n < 12 || !endsWith(bytes, FRAME_END)) {
                continue;
            }
            int start = Collections.lastIndexOfSubList(bytes, toList(FRAME_START));
            if (start >= 0 && start + 6 <= n - 6) {
                int addr = bytes.get(start + 3);
                StringBuilder json = new StringBuilder();
                bytes.subList(start + 6, n - 6).forEach(b -> json.append((char) (int) b));
                String answer = answer(bus, new JSONObject(json.toString()), false, "serial");
                if (answer != null) {
                    out.write(new byte[]{(byte) 0xC8, 0x00, (byte) 0xC8, (byte) addr, (byte) 0xC8, 0x01});
                    out.write(answer.getBytes(StandardCharsets.US_ASCII));
                    out.write(FRAME_END);
                    out.flush();
                }
            }
            bytes.clear();
        }
    }

    private static boolean endsWith(List<Integer> bytes, byte[] end) {
        return bytes.subList(bytes.size() - end.length, bytes.size()).equals(toList(end));
    }

    private static List<Integer> toList(byte[] b) {
        List<Integer> l = new ArrayList<>();
        for (byte x : b) {
            l.add(x & 0xFF);
        }
        return l;
    }

    /**
     * Answers one request as the device (or, with head.addr, its slave at that address) would: the
     * bare inner packet, head before body, or null when it gives no answer. Over TCP a getPort
     * without a pin is answered with an array of all pins of that port.
     */
    synchronized String answer(Device d, JSONObject req, boolean arrays, String via) {
        JSONObject head = req.getJSONObject("head");
        JSONObject body = req.optJSONObject("body") == null ? new JSONObject() : req.getJSONObject("body");
        if (!"req".equals(head.optString("type"))) {
            return null;
        }
        String func = head.getString("func");
        Device target = head.has("addr") ? d.slaves.get(head.getInt("addr")) : d;
        if (target == null || (d == bus && target == d)) {
            return null;
        }
        Object result;
        switch (func) {
            case "getNetCfg":
                result = target == d ? d.netCfg() : null;
                break;
            case "setNetCfg":
                if (target == d) {
                    d.applyNetCfg(body);
                }
                result = null;
                break;
            case "storeNetCfg":
                if (target == d && d.chan) {
                    d.chan = false;
                    rebind(d);
                }
                result = null;
                break;
            case "getCfg":
                result = target == d ? null : target.cfg();
                break;
            case "setCfg":
                if (target != d) {
                    target.applyCfg(body);
                }
                result = null;
                break;
            case "getPort":
            case "setPort":
                Map<Integer, JSONObject> port = target.ports.get(body.optString("port"));
                if (port == null) {
                    result = null;
                } else if (!body.has("pin")) {
                    result = arrays && func.equals("getPort") ? new JSONArray(port.values()) : null;
                } else {
                    result = port.get(body.getInt("pin"));
                    if (result != null && func.equals("setPort")) {
                        setPin((JSONObject) result, body);
                    }
                }
                break;
            default:
                result = null;
        }
        log(target.sn + " (" + target.model + ") " + func + " " + body + " via " + via + (result == null ? ": no answer" : ""));
        if (result == null) {
            return null;
        }
        JSONObject resHead = new JSONObject().put("type", "res").put("func", func);
        if (head.has("addr")) {
            resHead.put("addr", head.getInt("addr"));
        }
        return "{\"head\":" + resHead + ",\"body\":" + result + "}";
    }

    /** Applies the keys the pin's kind has; a new mode of a digital pin changes its kind. */
    private static void setPin(JSONObject pin, JSONObject body) {
        String port = pin.getString("port");
        String mode = body.optString("mode", pin.optString("mode")).toLowerCase();
        if (MODES.containsKey(port) && MODES.get(port).contains(mode)) {
            boolean wasCommon = pin.getString("mode").equals("common");
            pin.put("mode", mode);
            if (!port.equals("serial") && wasCommon != mode.equals("common")) {
                pin.put("value", mode.equals("common") ? (Object) false : (Object) 0);
                if (mode.equals("common")) {
                    pin.remove("period");
                } else {
                    pin.put("period", 1000);
                }
            }
        }
        for (String key : SETTABLE.get(port)) {
            if (!body.has(key) || key.equals("mode") || !pin.has(key)) {
                continue;
            }
            Object old = pin.get(key), val = body.get(key);
            if (old instanceof Boolean) {
                pin.put(key, Boolean.parseBoolean(val.toString()));
            } else if (old instanceof Number) {
                pin.put(key, val instanceof Number ? ((Number) val).intValue() : Integer.parseInt(val.toString()));
            } else {
                pin.put(key, val.toString());
            }
        }
    }

    private void rebind(Device d) {
        try {
            if (d.server != null && !d.server.getInetAddress().getHostAddress().equals(d.addr)) {
                d.server.close();
                d.server = null;
                bind(d);
            }
        } catch (IOException e) {
            log(e.toString());
        }
    }

    /** A copy of a network device's settings as getNetCfg reports them, or null. */
    public synchronized JSONObject netCfg(String sn) {
        return devices.stream().filter(d -> d.sn.equals(sn)).findFirst().map(d -> d.netCfg()).orElse(null);
    }

    /** A copy of a pin's state on a network device, or null. */
    public synchronized JSONObject pin(String sn, String port, int pin) {
        for (Device d : devices) {
            if (d.sn.equals(sn) && d.ports.containsKey(port)) {
                return new JSONObject(d.ports.get(port).get(pin).toString());
            }
        }
        return null;
    }

    public void stop() throws IOException {
        multicast.close();
        for (Device d : devices) {
            if (d.server != null) {
                d.server.close();
            }
        }
        if (socat != null) {
            socat.destroy();
        }
    }

    private static void log(String s) {
        System.out.println("[stand-in] " + s);
    }

    interface Body {
        void run() throws Exception;
    }

    private static void thread(String name, Body body) {
        Thread t = new Thread(() -> {
            try {
                body.run();
            } catch (Exception e) {
                log(name + " ended: " + e);
            }
        }, "stand-in " + name);
        t.setDaemon(true);
        t.start();
    }

    /** Usage: DeviceStandIn [folder for the serial ptys, default /tmp/sfindlab] */
    public static void main(String[] args) throws Exception {
        new DeviceStandIn().start(new File(args.length > 0 ? args[0] : "/tmp/sfindlab"));
        Thread.currentThread().join();
    }
}
