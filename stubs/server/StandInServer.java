/*
 * Stand-in for the app's server, which can't be had here: the device API (api_device_v1), the
 * parent API (api_parent_v2), the parent's pages (halo/..., each a plain HTML page; the approval
 * pages halo/uninstall, halo/unlock and halo/mandev, the unlock QR code's page, act on opening),
 * the files it keeps (head images under himg/: the kids' uploads and a one-colour PNG for boy and
 * girl; the latest release's bytes at its downUrl) and the push WebSocket. Built on okhttp's
 * MockWebServer with one dispatcher that keeps the state (devices, parents and their SMS codes,
 * kids and their binding, rules, promises and stars, usage records, app metadata, the latest
 * release), so what one request stores, the next one reads.
 * start() listens on loopback and points http.proxyHost/http.proxyPort at it, so the app's own
 * URLs reach it unchanged; https URLs reach it through https.proxyHost/https.proxyPort, a second
 * MockWebServer on the same dispatcher that takes the proxy's CONNECT and speaks TLS with a
 * certificate made at start for the app's https hosts, which javax.net.ssl.trustStore trusts.
 *
 * Every POST takes JSON and answers {"errno":1,"data":...}, or {"errno":0} when refused.
 * Push: a device's socket path ends with its ueid; messages are {"type":2,"data":{"code":n,"cmd":c}}
 * (102 "setup" when a parent binds the device, 101 "uninstall", 100 "unlock" with "min", 103 "gps" when
 * the parent locates it, 104 "snap" when the parent takes a screenshot), after a
 * {"type":1,"data":{"heartbeat":"240"}} on open; "PING" is answered "PONG".
 * Usage records arrive at api_device_v1/uplogs/ as {"ueid","logs"} (one JSON record a line).
 * What a run sets on it: per device, the parent's rules that chkupd sends (setRules: appBans,
 * appAllows, DevBanRange, strictMode, limitMenu, deepCfg; none banned and deepCfg off until set) and
 * the preloaded packages (setPreloaded); per os that the app sends, chksync's config (setAdaptation:
 * cfg, deepClientCfg, serviceCall), answered before the phone is registered too; per pf, the guide's
 * tutorial video (setTutorial), whose address chkvtip answers and portal.example/vtip/ serves.
 * halo/audit/<ueid>/<pkg> (the child's audit QR code) allows the app in the device's next chkupd;
 * it and halo/mandev act only for the parent bound to that kid (the page's uid cookie).
 * addPromise: the app sends the parent's items in "kid" and the kid's in "seq" (ikdo, ipdo).
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

public final class StandInServer extends Dispatcher {
    private static StandInServer instance;

    private static final String[] HTTPS_HOSTS = {"parent-service.example", "kid.example", "api.example"};
    private static final String TRUST_PASSWORD = "stand-in";

    private final MockWebServer web = new MockWebServer();
    private final MockWebServer secure = new MockWebServer();
    private final Random random = new Random();
    private final Map<String, Device> devices = new HashMap<>();
    private final Map<String, Parent> parents = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, Promise> promises = new LinkedHashMap<>();
    private final Map<String, JsonObject> appMeta = new HashMap<>();
    private final Map<String, JsonObject> adaptations = new HashMap<>();
    private final List<String> feedback = new ArrayList<>();
    /** The files it serves, by path: head images, tutorial videos, the latest release. */
    private final Map<String, byte[]> files = new HashMap<>();
    private JsonObject release;
    private byte[] releaseFile;
    private int nextId;

    private static final class Device {
        String ueid, androidId, sn, model, rom, uid, name = "", himg = "";
        int gender, maxHour;
        long upts;
        final Map<String, String> acts = new HashMap<>();
        final List<String> logs = new ArrayList<>();
        final List<String> pending = new ArrayList<>();
        final JsonObject rules = new JsonObject();
        JsonArray preloaded = new JsonArray();
        WebSocket socket;
    }

    private static final class Parent {
        String uid, phone, kidNow;
        int gender;
        final List<String> kids = new ArrayList<>();
    }

    private static final class Promise {
        String pid, ueid, ikdo, ipdo, bonus;
        int origin, status = 1, starIk, starIp;
    }

    /**
     * Starts the server once per class loader and (again) points the JVM's http and https proxies
     * and its trust store at it.
     */
    public static synchronized StandInServer start() throws IOException {
        if (instance == null) {
            StandInServer server = new StandInServer();
            server.web.setDispatcher(server);
            server.web.start(InetAddress.getLoopbackAddress(), 0);
            server.startSecure();
            server.files.put("/himg/boy.png", png(0x4a90d9));
            server.files.put("/himg/girl.png", png(0xe8679a));
            instance = server;
        }
        String loopback = InetAddress.getLoopbackAddress().getHostAddress();
        System.setProperty("http.proxyHost", loopback);
        System.setProperty("http.proxyPort", String.valueOf(instance.web.getPort()));
        System.setProperty("https.proxyHost", loopback);
        System.setProperty("https.proxyPort", String.valueOf(instance.secure.getPort()));
        return instance;
    }

    /**
     * The https side: a certificate for the app's https hosts, made now and put in a trust store
     * file that the JVM is told to trust; a second server that takes the proxy's CONNECT, then
     * speaks TLS and hands each request to this dispatcher.
     */
    private void startSecure() throws IOException {
        HeldCertificate certificate = new HeldCertificate.Builder().commonName("stand-in")
                .addSubjectAlternativeName(HTTPS_HOSTS[0]).addSubjectAlternativeName(HTTPS_HOSTS[1])
                .addSubjectAlternativeName(HTTPS_HOSTS[2]).build();
        File trust = File.createTempFile("stand-in", ".p12");
        trust.deleteOnExit();
        try (OutputStream out = new FileOutputStream(trust)) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(null, null);
            store.setCertificateEntry("stand-in", certificate.certificate());
            store.store(out, TRUST_PASSWORD.toCharArray());
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        System.setProperty("javax.net.ssl.trustStore", trust.getPath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", TRUST_PASSWORD);
        secure.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build()
                .sslSocketFactory(), true);
        secure.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return "CONNECT".equals(request.getMethod()) ? peek() : StandInServer.this.dispatch(request);
            }

            @Override
            public MockResponse peek() {
                return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
            }
        });
        secure.start(InetAddress.getLoopbackAddress(), 0);
    }

    /**
     * The code last sent by SMS to phone: what the parent reads on the phone.
     */
    public synchronized String smsCode(String phone) {
        return smsCodes.get(phone);
    }

    /**
     * The operators' data: the latest release and the metadata of known apps.
     */
    public synchronized void setRelease(String ver, String intro, String downUrl, boolean forced) {
        release = obj("ver", ver, "intro", intro, "downUrl", downUrl, "forced", forced ? 1 : 0);
        releaseFile = new byte[64 * 1024];
        random.nextBytes(releaseFile);
        if (HttpUrl.parse(downUrl) != null) {
            files.put(HttpUrl.get(downUrl).encodedPath(), releaseFile);
        }
    }

    /**
     * The bytes served at the latest release's downUrl.
     */
    public synchronized byte[] releaseFile() {
        return releaseFile;
    }

    /**
     * The parent's rules for one device as chkupd sends them (the keys of the app's
     * CheckUpdateData), each replacing the one kept.
     */
    public synchronized void setRules(String ueid, String json) {
        for (Map.Entry<String, JsonElement> rule : JsonParser.parseString(json).getAsJsonObject().entrySet()) {
            devices.get(ueid).rules.add(rule.getKey(), rule.getValue());
        }
    }

    public synchronized void setPreloaded(String ueid, String... pkgs) {
        devices.get(ueid).preloaded = new com.google.gson.Gson().toJsonTree(pkgs).getAsJsonArray();
    }

    /**
     * chksync's config for the os the app sends (the keys of the app's CheckAdaptData: cfg,
     * deepClientCfg, serviceCall).
     */
    public synchronized void setAdaptation(String os, String json) {
        adaptations.put(os, JsonParser.parseString(json).getAsJsonObject());
    }

    public synchronized void setTutorial(int pf, byte[] video) {
        files.put("/vtip/" + pf + ".mp4", video);
    }

    public synchronized void putAppMeta(String pkg, String name, String icon, int type) {
        appMeta.put(pkg, obj("app", pkg, "name", name, "icon", icon, "type", type));
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        String target = request.getRequestLine().split(" ")[1];
        HttpUrl url = HttpUrl.get(target.startsWith("/") ? "http://localhost" + target : target);
        List<String> path = url.pathSegments();
        if ("websocket".equalsIgnoreCase(request.getHeader("Upgrade"))) {
            return openSocket(path.get(path.size() - 1).isEmpty() && path.size() > 1
                    ? path.get(path.size() - 2) : path.get(path.size() - 1));
        }
        if (!path.isEmpty() && "halo".equals(path.get(0))) {
            return page(path, request.getHeader("Cookie"));
        }
        if ("GET".equals(request.getMethod())) {
            return file(url);
        }
        if (path.size() < 2) {
            return new MockResponse().setResponseCode(404);
        }
        JsonElement body = JsonParser.parseString(request.getBody().readUtf8());
        JsonObject in = body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
        JsonObject out = handle("api_parent_v2".equals(path.get(0)), path.get(1), in);
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody((out != null ? out : obj("errno", 0)).toString());
    }

    private JsonObject handle(boolean parent, String name, JsonObject in) {
        Device me = parent ? kidOf(parents.get(str(in, "uid"))) : devices.get(str(in, "ueid"));
        Parent p = parent ? parents.get(str(in, "uid")) : null;
        switch (name) {
            case "register":
                return register(in);
            case "sms":
                return sms(str(in, "phone"));
            case "regusr":
                return registerParent(in);
            case "regkid":
                return bindKid(p, devices.get(str(in, "ueid")), in.get("gender").getAsInt());
            case "lstkid":
                return p == null ? null : listKids(p);
            case "rmvkid":
            case "chgkid":
                return p == null || !p.kids.contains(str(in, "kid")) ? null
                        : changeKid(p, str(in, "kid"), "rmvkid".equals(name));
            case "preload":
                JsonObject result = obj("errno", me != null ? 1 : 0);
                result.add("preloadedApp", me != null ? me.preloaded : null);
                return result;
            case "chksync":
                // Asked by the permission guide before the phone is registered, too.
                JsonObject sync = adaptations.containsKey(str(in, "os"))
                        ? adaptations.get(str(in, "os")).deepCopy() : new JsonObject();
                if (!sync.has("cfg")) {
                    sync.add("cfg", new JsonArray());
                }
                Parent parentOf = me != null && me.uid != null ? parents.get(me.uid) : null;
                if (me != null) {
                    sync.addProperty("uploadTs", me.upts);
                    sync.addProperty("kid_himg", me.himg);
                }
                if (parentOf != null) {
                    sync.addProperty("parentTel", parentOf.phone);
                }
                return ok(sync);
            case "chkvtip":
                String video = in.get("pf").getAsInt() + ".mp4";
                return files.containsKey("/vtip/" + video) ? ok(obj("vtip", "http://portal.example/vtip/" + video)) : null;
            case "chkver":
                return ok(release != null ? release : obj("ver", str(in, "ver")));
            case "appmeta":
                JsonArray metas = new JsonArray();
                for (JsonElement pkg : in.getAsJsonArray("name")) {
                    if (appMeta.containsKey(pkg.getAsString())) {
                        metas.add(appMeta.get(pkg.getAsString()));
                    }
                }
                return ok(metas);
            default:
                return me == null ? null : handleKid(parent, name, me, in);
        }
    }

    /**
     * The calls about one kid: from the device itself, or from its parent for the kid now chosen.
     */
    private JsonObject handleKid(boolean parent, String name, Device me, JsonObject in) {
        Parent p = me.uid != null ? parents.get(me.uid) : null;
        switch (name) {
            case "report":
                me.acts.put(str(in, "act"), str(in, "val"));
                if ("devinfo".equals(str(in, "act"))) {
                    me.model = str(in, "val");
                }
                return ok(null);
            case "chkbind":
                return ok(obj("status", p != null ? 1 : 0));
            case "chkupd":
                JsonObject rules = obj("status", p != null ? 1 : 0, "bind", p != null ? 1 : 0,
                        "kidName", me.name, "parentTel", p != null ? p.phone : null, "maxHour", me.maxHour);
                rules.add("appBans", new JsonArray());
                rules.add("appAllows", new JsonArray());
                rules.add("DevBanRange", new JsonArray());
                rules.add("deepCfg", obj("admin", 0));
                for (Map.Entry<String, JsonElement> rule : me.rules.entrySet()) {
                    rules.add(rule.getKey(), rule.getValue());
                }
                return ok(rules);
            case "upfeed":
                feedback.add(me.ueid + ": " + str(in, "msg"));
                return ok(null);
            case "kidmeta":
                // As the app's callers fill it: the new head image (Base64, or none), the name, the
                // birth year (kept by no reply); the answer is the head image's address.
                String image = str(in, "n");
                if (image != null && !image.isEmpty()) {
                    String file = me.ueid + "-" + image.hashCode() + ".jpg";
                    files.put("/himg/" + file, Base64.getMimeDecoder().decode(image));
                    me.himg = "http://portal.example/himg/" + file;
                }
                if (str(in, "b") != null) {
                    me.name = str(in, "b");
                }
                return ok(obj("himg", me.himg));
            case "qrykid":
                return ok(obj("kid_name", me.name, "kid_himg", me.himg, "max_hour", me.maxHour,
                        "dev_model", me.model));
            case "kidrule":
                me.maxHour = in.get("max_hour").getAsInt();
                return ok(null);
            case "uplogs":
                for (String line : str(in, "logs").split("\n")) {
                    if (!line.trim().isEmpty()) {
                        me.logs.add(line);
                    }
                }
                me.upts = System.currentTimeMillis() / 1000;
                return ok(null);
            case "qryday":
                return ok(obj("logs", dayLogs(me, in.get("ts").getAsLong()), "upts", me.upts));
            case "addPromise":
                Promise added = new Promise();
                added.pid = "p" + (++nextId);
                added.ueid = me.ueid;
                added.origin = parent ? 1 : 2;
                // Both roles' forms send the parent's items in kid and the kid's own in seq.
                added.ikdo = String.valueOf(in.get("seq"));
                added.ipdo = String.valueOf(in.get("kid"));
                added.bonus = str(in, "cmt");
                promises.put(added.pid, added);
                return ok(null);
            case "lstPromise":
                JsonArray list = new JsonArray();
                for (Promise promise : promises.values()) {
                    if (promise.ueid.equals(me.ueid)) {
                        list.add(toJson(promise));
                    }
                }
                return ok(list);
            case "qryPromise":
                int stars = 0;
                for (Promise promise : promises.values()) {
                    if (promise.ueid.equals(me.ueid)) {
                        stars += parent ? promise.starIp : promise.starIk;
                    }
                }
                return ok(obj("star_me", stars));
            case "dspPromise":
            case "actPromise":
                Promise promise = promises.get(str(in, "pid"));
                if (promise == null || !promise.ueid.equals(me.ueid)) {
                    return null;
                }
                return "dspPromise".equals(name) ? ok(toJson(promise)) : act(promise, str(in, "act"), parent);
            default:
                return null;
        }
    }

    private JsonObject register(JsonObject in) {
        Device device = null;
        for (Device known : devices.values()) {
            if (known.androidId != null && known.androidId.equals(str(in, "androidId"))
                    && String.valueOf(known.sn).equals(String.valueOf(str(in, "sn")))) {
                device = known;
            }
        }
        if (device == null) {
            device = new Device();
            device.ueid = "ue" + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
            device.androidId = str(in, "androidId");
            device.sn = str(in, "sn");
            devices.put(device.ueid, device);
        }
        device.model = str(in, "model");
        device.rom = str(in, "rom");
        return ok(obj("ueid", device.ueid));
    }

    private JsonObject sms(String phone) {
        if (phone == null || phone.isEmpty()) {
            return null;
        }
        smsCodes.put(phone, String.format("%06d", random.nextInt(1000000)));
        return ok(null);
    }

    private JsonObject registerParent(JsonObject in) {
        String phone = str(in, "phone");
        if (phone == null || !String.valueOf(str(in, "vcode")).equals(smsCodes.get(phone))) {
            return null;
        }
        smsCodes.remove(phone);
        Parent parent = null;
        for (Parent known : parents.values()) {
            if (known.phone.equals(phone)) {
                parent = known;
            }
        }
        if (parent == null) {
            parent = new Parent();
            parent.uid = "u" + (++nextId);
            parent.phone = phone;
            parents.put(parent.uid, parent);
        }
        parent.gender = in.get("gender").getAsInt();
        return ok(obj("uid", parent.uid, "kids", parent.kids.size()));
    }

    private JsonObject bindKid(Parent parent, Device device, int gender) {
        if (parent == null || device == null) {
            return null;
        }
        if (device.uid != null && parents.containsKey(device.uid)) {
            parents.get(device.uid).kids.remove(device.ueid);
        }
        device.uid = parent.uid;
        device.gender = gender;
        device.himg = "http://portal.example/himg/" + (gender == 1 ? "boy" : "girl") + ".png";
        parent.kids.remove(device.ueid);
        parent.kids.add(device.ueid);
        parent.kidNow = device.ueid;
        push(device, obj("code", 102, "cmd", "setup"));
        return ok(null);
    }

    private JsonObject listKids(Parent parent) {
        JsonArray kids = new JsonArray();
        for (String ueid : parent.kids) {
            Device kid = devices.get(ueid);
            kids.add(obj("kid", ueid, "name", kid.name, "himg", kid.himg));
        }
        JsonObject data = obj("kid_now", parent.kidNow);
        data.add("kid_list", kids);
        return ok(data);
    }

    private JsonObject changeKid(Parent parent, String ueid, boolean remove) {
        if (remove) {
            parent.kids.remove(ueid);
            devices.get(ueid).uid = null;
            if (ueid.equals(parent.kidNow)) {
                parent.kidNow = parent.kids.isEmpty() ? null : parent.kids.get(0);
            }
        } else {
            parent.kidNow = ueid;
        }
        return ok(null);
    }

    /**
     * ack starts a waiting promise, close ends a running one, deny and delete drop it; star gives
     * a star to the other side and answers with the promise's reward as the motto.
     */
    private JsonObject act(Promise promise, String act, boolean parent) {
        switch (String.valueOf(act)) {
            case "ack":
                if (promise.status != 1) {
                    return null;
                }
                promise.status = 2;
                break;
            case "close":
                promise.status = 3;
                break;
            case "deny":
            case "delete":
                promises.remove(promise.pid);
                break;
            case "star":
                if (parent) {
                    promise.starIk++;
                } else {
                    promise.starIp++;
                }
                break;
            default:
                return null;
        }
        return ok(obj("motto", "star".equals(act) ? promise.bonus : ""));
    }

    private String dayLogs(Device device, long ts) {
        // The offset, not the zone's id: a test's own TimeZone may have an id that java.time lacks.
        ZoneId zone = ZoneOffset.ofTotalSeconds(TimeZone.getDefault().getOffset(ts * 1000) / 1000);
        LocalDate day = Instant.ofEpochSecond(ts).atZone(zone).toLocalDate();
        long from = day.atStartOfDay(zone).toEpochSecond();
        long to = day.plusDays(1).atStartOfDay(zone).toEpochSecond();
        StringBuilder out = new StringBuilder();
        for (String line : device.logs) {
            long start = JsonParser.parseString(line).getAsJsonObject().get("from").getAsLong();
            if (start >= from && start < to) {
                out.append(out.length() > 0 ? "\n" : "").append(line);
            }
        }
        return out.toString();
    }

    /**
     * A parent's page under halo/: an approval or request (below) is done on opening; every page is
     * plain HTML naming the page and the kid it is about (the one in the path, else the kid chosen
     * by the parent of the uid cookie). 404 when the path names an unknown device.
     */
    private MockResponse page(List<String> path, String cookie) {
        String ueid = path.size() >= 3 ? path.get(2) : "";
        String uid = cookie != null && cookie.contains("uid=") ? cookie.replaceAll(".*uid=([^;]*).*", "$1") : null;
        Device kid = ueid.isEmpty() ? kidOf(parents.get(uid)) : devices.get(ueid);
        if (!ueid.isEmpty() && kid == null) {
            return new MockResponse().setResponseCode(404).setHeader("Content-Type", "text/html; charset=utf-8")
                    .setBody("<html><body>Not found</body></html>");
        }
        String name = path.size() > 1 ? path.get(1) : "halo";
        boolean done = path.size() >= 3 && approve(path, uid);
        return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
                .setBody("<html><head><title>" + name + "</title></head><body><h1>" + name + "</h1>"
                        + (kid != null ? "<p>" + kid.name + " (" + kid.model + "), " + kid.maxHour + " h a day</p>" : "")
                        + (done ? "<p>OK</p>" : "") + "</body></html>");
    }

    /**
     * The files it keeps: head images under himg/, the tutorial videos under vtip/ and the latest
     * release at its downUrl.
     */
    private MockResponse file(HttpUrl url) {
        String path = url.encodedPath();
        byte[] bytes = files.get(path);
        String type = path.endsWith(".png") ? "image/png" : path.endsWith(".jpg") ? "image/jpeg"
                : path.endsWith(".mp4") ? "video/mp4" : "application/vnd.android.package-archive";
        return bytes == null ? new MockResponse().setResponseCode(404)
                : new MockResponse().setHeader("Content-Type", type).setBody(new Buffer().write(bytes));
    }

    /**
     * A tiny picture of one colour, as PNG.
     */
    private static byte[] png(int rgb) throws IOException {
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 64; i++) {
            image.setRGB(i % 8, i / 8, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * halo/uninstall/<ueid> and halo/unlock/<ueid>/<minutes>: the parent's approval, pushed to the
     * bound device; halo/mandev/<ueid>/<code>, the page of the device's unlock QR code, approves
     * the unlock alike (the push names no minutes, so the device takes its default);
     * halo/locate/<ueid> and halo/snap/<ueid>: the parent's requests, pushed alike;
     * halo/audit/<ueid>/<pkg>: the app allowed, with no time limit, in the device's next chkupd.
     * mandev and audit act only when uid, the opener's cookie, is the kid's parent.
     */
    private boolean approve(List<String> path, String uid) {
        Device device = devices.get(path.get(2));
        if (device == null || device.uid == null) {
            return false;
        }
        if (("mandev".equals(path.get(1)) || "audit".equals(path.get(1))) && !device.uid.equals(uid)) {
            return false;
        }
        if ("uninstall".equals(path.get(1))) {
            push(device, obj("code", 101, "cmd", "uninstall"));
            return true;
        }
        if ("locate".equals(path.get(1)) || "snap".equals(path.get(1))) {
            boolean locate = "locate".equals(path.get(1));
            push(device, obj("code", locate ? 103 : 104, "cmd", locate ? "gps" : "snap"));
            return true;
        }
        if ("unlock".equals(path.get(1)) && path.size() > 3 && path.get(3).matches("\\d+")) {
            push(device, obj("code", 100, "cmd", "unlock", "min", Integer.parseInt(path.get(3))));
            return true;
        }
        if ("mandev".equals(path.get(1)) && path.size() > 3 && path.get(3).matches("\\d{6}")) {
            push(device, obj("code", 100, "cmd", "unlock"));
            return true;
        }
        if ("audit".equals(path.get(1)) && path.size() > 3) {
            JsonArray allows = device.rules.has("appAllows") ? device.rules.getAsJsonArray("appAllows") : new JsonArray();
            allows.add(obj("app", path.get(3), "maxHour", 0));
            device.rules.add("appAllows", allows);
            return true;
        }
        return false;
    }

    private MockResponse openSocket(final String ueid) {
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket socket, Response response) {
                synchronized (StandInServer.this) {
                    JsonObject settings = obj("type", 1);
                    settings.add("data", obj("heartbeat", "240"));
                    socket.send(settings.toString());
                    Device device = devices.get(ueid);
                    if (device == null) {
                        return;
                    }
                    device.socket = socket;
                    for (Iterator<String> it = device.pending.iterator(); it.hasNext(); ) {
                        socket.send(it.next());
                        it.remove();
                    }
                }
            }

            @Override
            public void onMessage(WebSocket socket, String text) {
                if ("PING".equals(text)) {
                    socket.send("PONG");
                }
            }

            @Override
            public void onClosing(WebSocket socket, int code, String reason) {
                dropSocket(socket);
                socket.close(code, null);
            }

            @Override
            public void onFailure(WebSocket socket, Throwable t, Response response) {
                dropSocket(socket);
            }
        });
    }

    private synchronized void dropSocket(WebSocket socket) {
        for (Device device : devices.values()) {
            if (device.socket == socket) {
                device.socket = null;
            }
        }
    }

    private void push(Device device, JsonObject data) {
        JsonObject message = obj("type", 2);
        message.add("data", data);
        if (device.socket == null || !device.socket.send(message.toString())) {
            device.pending.add(message.toString());
        }
    }

    private Device kidOf(Parent parent) {
        return parent == null || parent.kidNow == null ? null : devices.get(parent.kidNow);
    }

    private static JsonObject toJson(Promise promise) {
        return obj("pid", promise.pid, "status", promise.status, "ikdo", promise.ikdo,
                "ipdo", promise.ipdo, "bonus", promise.bonus, "star_ik", promise.starIk,
                "star_ip", promise.starIp, "origin", promise.origin);
    }

    private static JsonObject ok(JsonElement data) {
        JsonObject out = obj("errno", 1);
        out.add("data", data);
        return out;
    }

    private static String str(JsonObject in, String key) {
        JsonElement value = in.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static JsonObject obj(Object... pairs) {
        JsonObject out = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            if (value instanceof Number) {
                out.addProperty((String) pairs[i], (Number) value);
            } else if (value != null) {
                out.addProperty((String) pairs[i], value.toString());
            }
        }
        return out;
    }
}
