/*
 * Stand-in for the app's server, which can't be had. It is a small working replacement for the
 * 33 calls under https://203.0.113.10/OSC/public/service/ (virtualOsCard/ and validatePhoneNum/;
 * LoginFaceActivity uses 203.0.113.1), as shared/api.md and the app's callers describe them.
 *
 * - State: kept in memory, loaded at start from stubs/standin-data.json (accounts with their
 *   training, re-training and in/out records and a qualified-lecturer record, messages, the
 *   construction site). Every reply is computed from that state and the request; changes last
 *   until the server stops. Images (photos, uploads) are kept in memory too; the data's photos and
 *   attachments are drawn at start.
 * - Face matching can't be had: faceLogin, checkHeadShot and startAppPhotoTest accept any photo
 *   that decodes as an image and refuse one that does not.
 * - SMS codes go through SmsGateway, which writes them to target/standin-sms/ and the log.
 * - Reaching it: the app's addresses are fixed and nothing connects to them. The server is an HTTPS
 *   proxy on a free loopback port (https.proxyHost=127.0.0.1, https.proxyPort=port(), see
 *   useAsHttpsProxy()): it answers CONNECT for 203.0.113.10:443 and 203.0.113.1:443 itself, refuses
 *   any other, and serves the request over TLS with the key in stubs/standin.p12 (password
 *   "standin", certificate for oshcard.example; src/main/assets/cert.cer is that certificate).
 * - Start: StandInServer.start() from a test or the start command, or alone:
 *   mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=standin.StandInServer
 *   (prints the port; an argument picks a fixed port). The working directory is the project root
 *   (-Dstandin.dir names another folder holding the key and the data).
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public final class StandInServer {

    static final Path DIR = Paths.get(System.getProperty("standin.dir", "stubs"));
    private static final char[] KEY_PASSWORD = "standin".toCharArray();
    private static final Set<String> HOSTS = Set.of("203.0.113.10", "203.0.113.1");
    private static final String CARD = "/OSC/public/service/virtualOsCard/";
    private static final String PHONE = "/OSC/public/service/validatePhoneNum/";
    private static final Set<String> BLOOD_TYPES = Set.of("A", "B", "O", "AB", "RA", "RD", "N");
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final ServerSocket serverSocket;
    private final SSLContext sslContext;
    private final ExecutorService threads;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final SmsGateway sms = new SmsGateway();

    // State, guarded by this.
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final List<Message> messages;
    private final List<Site> sites;
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, StoredFile> files = new HashMap<>();
    private final Map<String, Code> codes = new HashMap<>();
    private final Map<String, Instant> passwordChanges = new HashMap<>();
    private final Map<String, JsonObject> lastRequests = new HashMap<>();
    private int fileSeq;

    private StandInServer(int port) throws Exception {
        System.setProperty("java.awt.headless", "true");
        ImageIO.setUseCache(false);
        Data data = gson.fromJson(Files.readString(DIR.resolve("standin-data.json")), Data.class);
        for (Account a : data.accounts) {
            accounts.put(a.account, a);
            a.trainings = orEmpty(a.trainings);
            a.reTrainings = orEmpty(a.reTrainings);
            a.inouts = orEmpty(a.inouts);
            files.put(a.photo, new StoredFile(a.account, meta(a.photo, "jpg", a.photo + ".jpg"),
                    drawn(a.name, 300, 400, true)));
            List<FileMeta> attached = new ArrayList<>();
            a.reTrainings.forEach(r -> attached.addAll(r.files = orEmpty(r.files)));
            if (a.lecturer != null) {
                attached.addAll(a.lecturer.files = orEmpty(a.lecturer.files));
            }
            for (FileMeta f : attached) {
                files.put(f.fileId, new StoredFile(a.account, f, drawn(f.showName, 480, 360, false)));
            }
        }
        messages = orEmpty(data.messages);
        messages.forEach(m -> m.files = orEmpty(m.files));
        sites = orEmpty(data.sites);

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(DIR.resolve("standin.p12"))) {
            keyStore.load(in, KEY_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, KEY_PASSWORD);
        // The first provider's TLS: under Robolectric that is Conscrypt. SunJSSE reads the EC
        // parameters of its named groups once, from the first provider then in place, which fails
        // once Conscrypt is first: the engine made here has it read them now.
        sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), null, null);
        sslContext.createSSLEngine();

        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        threads = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin");
            t.setDaemon(true);
            return t;
        });
        threads.execute(this::acceptLoop);
    }

    /** Starts on a free loopback port with the state of stubs/standin-data.json. */
    public static StandInServer start() throws Exception {
        return start(0);
    }

    public static StandInServer start(int port) throws Exception {
        StandInServer server = new StandInServer(port);
        System.out.println("[standin] HTTPS proxy for " + HOSTS + " on 127.0.0.1:" + server.port());
        return server;
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    /** Points the JVM's HTTPS proxy setting at this server. For tests and the start command only. */
    public StandInServer useAsHttpsProxy() {
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(port()));
        return this;
    }

    /** The JSON body of the latest call of that name (e.g. "getProfile"), or null. For tests. */
    public synchronized JsonObject lastRequest(String name) {
        return lastRequests.get(name);
    }

    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
            // closing anyway
        }
        threads.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- proxy, TLS and HTTP

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                threads.execute(() -> serve(socket));
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void serve(Socket socket) {
        try (socket) {
            socket.setSoTimeout(30000);
            // Unbuffered until the tunnel is up: the TLS layer reads the same stream afterwards.
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            String requestLine = readLine(in);
            while (requestLine != null) {
                String header = readLine(in);
                if (header == null || header.isEmpty()) {
                    break;
                }
            }
            String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
            String target = parts.length == 3 ? parts[1] : "";
            int colon = target.lastIndexOf(':');
            String host = colon < 0 ? "" : target.substring(0, colon);
            // Only CONNECT to the two app hosts on port 443 is answered. A general HTTPS proxy
            // would tunnel to any host and would forward a plain proxied request, which gets 403
            // here.
            if (!"CONNECT".equals(parts.length > 0 ? parts[0] : "") || !HOSTS.contains(host)
                    || !target.endsWith(":443")) {
                System.out.println("[standin] refused: " + requestLine);
                out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                        .getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            // A CONNECT proxy relays bytes to the named host, but here the tunnel ends at this
            // server. It runs the TLS handshake itself, so the client must trust this server's
            // certificate instead of the target's.
            SSLSocket tls = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, 443, true);
            tls.setUseClientMode(false);
            tls.setEnabledProtocols(new String[]{"TLSv1.2", "TLSv1.3"});
            tls.startHandshake();
            try (tls) {
                serveHttp(new BufferedInputStream(tls.getInputStream()), tls.getOutputStream());
            }
        } catch (IOException | RuntimeException e) {
            System.out.println("[standin] connection failed: " + e);
        }
    }

    private void serveHttp(InputStream in, OutputStream rawOut) throws IOException {
        String requestLine = readLine(in);
        if (requestLine == null) {
            return;
        }
        Map<String, String> headers = new HashMap<>();
        for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (headers.getOrDefault("transfer-encoding", "").toLowerCase().contains("chunked")) {
            for (String size = readLine(in); size != null; size = readLine(in)) {
                // A malformed chunk size or Content-Length throws. serve then logs the error and
                // closes the connection with no reply, where an HTTP server would answer 400 Bad
                // Request.
                int n = Integer.parseInt(size.split(";")[0].trim(), 16);
                if (n == 0) {
                    for (String trailer = readLine(in); trailer != null && !trailer.isEmpty(); trailer = readLine(in)) {
                        // trailers are ignored
                    }
                    break;
                }
                body.write(in.readNBytes(n));
                readLine(in);
            }
        } else if (headers.containsKey("content-length")) {
            body.write(in.readNBytes(Integer.parseInt(headers.get("content-length"))));
        }
        String[] parts = requestLine.split(" ");
        String method = parts[0];
        String path = parts.length > 1 ? parts[1] : "";
        Reply reply = handle(method, path, body.toString(StandardCharsets.UTF_8));
        OutputStream out = new BufferedOutputStream(rawOut);
        // Exactly one request is served per connection, and the reply always says Connection:
        // close, unlike HTTP/1.1's default of keeping the connection open for more requests. Every
        // non-200 code carries the reason phrase "Error" instead of its standard one.
        out.write(("HTTP/1.1 " + reply.code + (reply.code == 200 ? " OK" : " Error") + "\r\n"
                + "Content-Type: " + reply.type + "\r\n"
                + "Content-Length: " + reply.body.length + "\r\n"
                + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(reply.body);
        out.flush();
    }

    /** One line without its CR LF, read byte by byte; null at the end of the stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') {
                line.write(b);
            }
        }
        return b == -1 && line.size() == 0 ? null : line.toString(StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- the calls

    private synchronized Reply handle(String method, String rawPath, String body) {
        String path = URLDecoder.decode(rawPath.split("\\?")[0].replace("+", "%2B"), StandardCharsets.UTF_8);
        String name;
        if (path.startsWith(CARD)) {
            name = path.substring(CARD.length());
        } else if (path.startsWith(PHONE)) {
            name = path.substring(PHONE.length());
        } else {
            System.out.println("[standin] " + method + " " + path + " -> 404");
            return new Reply(404, "text/plain", new byte[0]);
        }
        Reply reply;
        try {
            if ("GET".equals(method) && name.startsWith("viewLaborPhoto/")) {
                reply = viewLaborPhoto(name.substring("viewLaborPhoto/".length()));
            } else if ("GET".equals(method) && (name.startsWith("getNewMessage/"))) {
                reply = json(gson.toJson(String.valueOf(countNewMessages(name.substring("getNewMessage".length())))));
            } else {
                JsonObject req;
                try {
                    req = JsonParser.parseString(body).getAsJsonObject();
                } catch (RuntimeException e) {
                    req = null;
                }
                if (req != null) {
                    lastRequests.put(name, req);
                }
                reply = req == null ? json(refuse("請求格式錯誤").toString()) : call(name, req);
            }
        } catch (RuntimeException e) {
            e.printStackTrace(System.out);
            reply = json(refuse("系統錯誤，請稍後再試").toString());
        }
        String result = reply.type.startsWith("application/json")
                ? new String(reply.body, StandardCharsets.UTF_8) : reply.body.length + " bytes " + reply.type;
        if (result.length() > 160) {
            result = result.substring(0, 160) + "...";
        }
        System.out.println("[standin] " + method + " " + path + " -> " + reply.code + " " + result);
        return reply;
    }

    private Reply call(String name, JsonObject req) {
        switch (name) {
            case "login":
                return json(login(req));
            case "faceLogin":
                return json(faceLogin(req));
            case "registerBirthdayValidate":
                return json(registerBirthdayValidate(req));
            case "registerSetPassword":
                return json(registerSetPassword(req));
            case "getValidateCode":
                return json(getValidateCode(req));
            case "checkValidateCode":
                return json(checkValidateCode(req));
            case "downloadLaborOsCard":
            case "getFilePreview": {
                Account a = session(req);
                if (a == null) {
                    return new Reply(403, "text/plain", new byte[0]);
                }
                return "getFilePreview".equals(name) ? filePreview(a, req) : image(drawCard(a));
            }
            default:
                break;
        }
        Account a = session(req);
        if (a == null) {
            return json(reply("2", "登入狀態已失效，請重新登入"));
        }
        switch (name) {
            case "getProfile":
                return json(profile(a, ok("查詢成功")));
            case "logout":
                tokens.remove(str(req, "token"));
                return json(ok("已登出"));
            case "qrcodeInOut":
                return json(qrcodeInOut(a, req));
            case "addSiteMemberLocation":
                return json(addSiteMemberLocation(a, req));
            case "unregisterLabor":
                a.password = null;
                a.appId = null;
                endSessions(a);
                return json(ok("帳號已註銷"));
            case "checkHeadShot":
                return json(checkHeadShot(a, req));
            case "changeHeadShot":
                return json(changeHeadShot(a, req));
            case "updateLaborProfile":
                return json(updateLaborProfile(a, req));
            case "saveQualifiedLecturer":
                return json(saveQualifiedLecturer(a, req));
            case "uploadFile":
                return json(uploadFile(a, req));
            case "bindAppId":
                return json(bindAppId(a, req));
            case "verifyPassword":
                return json(str(req, "password").equals(a.password) ? ok("密碼驗證成功") : refuse("密碼錯誤"));
            case "startAppPhotoTest":
                return json(startAppPhotoTest(a, req));
            case "uploadIdCard":
                return json(uploadIdCard(a, req));
            case "listLaborReTraining":
                return json(listLaborReTraining(a));
            case "getLaborReTraining":
                return json(getLaborReTraining(a, req));
            case "addLaborReTraining":
            case "saveLaborReTraining":
                return json(saveLaborReTraining(a, req, "addLaborReTraining".equals(name)));
            case "deleteLaborReTraining":
                return json(deleteLaborReTraining(a, req));
            case "listInoutRecord":
                return json(listInoutRecord(a));
            case "listMessage":
                return json(listMessage());
            case "toggleNotification":
                return json(toggleNotification(a, req));
            case "resetPassword":
                return json(resetPassword(a, req));
            default:
                return new Reply(404, "text/plain", new byte[0]);
        }
    }

    // Sign-in, registration and passwords

    private JsonObject login(JsonObject req) {
        Account a = byIdNo(str(req, "idNo"));
        if (a != null && a.password == null) {
            return refuse("此帳號尚未註冊，請先註冊");
        }
        if (a == null || !a.password.equals(str(req, "password"))) {
            return refuse("身分證號或密碼錯誤");
        }
        JsonObject reply = signIn(a);
        reply.addProperty("isPwdExpired", a.pwdExpired ? "Y" : "N");
        if (a.pwdExpired) {
            // SetPasswordActivity follows with registerSetPassword, without an SMS code.
            passwordChanges.put(a.idNo, Instant.now().plusSeconds(600));
        }
        return reply;
    }

    private JsonObject faceLogin(JsonObject req) {
        String appId = str(req, "appId");
        Account a = accounts.values().stream()
                .filter(x -> !appId.isEmpty() && appId.equals(x.appId)).findFirst().orElse(null);
        if (a == null || a.password == null) {
            return refuse("此裝置尚未設定臉部登入，請以密碼登入");
        }
        if (decodedImage(str(req, "photo_base64")) == null) {
            return refuse("臉部辨識失敗，請重新拍攝");
        }
        return signIn(a);
    }

    private JsonObject signIn(Account a) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        String token = HexFormat.of().formatHex(bytes);
        tokens.put(token, a.account);
        JsonObject reply = profile(a, ok("登入成功"));
        reply.addProperty("token", token);
        reply.addProperty("enAccount", enAccount(a));
        return reply;
    }

    private JsonObject registerBirthdayValidate(JsonObject req) {
        Account a = byIdNo(str(req, "idNo"));
        if (a == null || !birthdayMatches(a.birthday, str(req, "birthday"))) {
            return refuse("身分證號或生日錯誤");
        }
        JsonObject refused = registrationRefused(a, req);
        return refused != null ? refused : ok("驗證成功，請取得簡訊驗證碼");
    }

    /** Registration needs an account without a password; a forgotten password one with a password. */
    private static JsonObject registrationRefused(Account a, JsonObject req) {
        boolean forget = bool(req, "isForgetPassword");
        if (!forget && a.password != null) {
            return refuse("此帳號已註冊，請直接登入");
        }
        if (forget && a.password == null) {
            return refuse("此帳號尚未註冊，請先註冊");
        }
        return null;
    }

    private JsonObject getValidateCode(JsonObject req) {
        Account a = byIdNo(str(req, "destName"));
        if (a == null) {
            return refuse("查無此帳號");
        }
        if (!a.phone.equals(str(req, "dstaddr").replaceAll("\\D", ""))) {
            return refuse("手機號碼與登記資料不符");
        }
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put(a.idNo, new Code(code, Instant.now().plusSeconds(300)));
        sms.send(a.phone, "您的驗證碼為 " + code + "，請於5分鐘內輸入。");
        return ok("驗證碼已發送至 " + a.phone.substring(0, 4) + "***" + a.phone.substring(a.phone.length() - 3));
    }

    private JsonObject checkValidateCode(JsonObject req) {
        Account a = byIdNo(str(req, "destName"));
        Code code = a == null ? null : codes.get(a.idNo);
        if (code == null) {
            return refuse("請先取得驗證碼");
        }
        if (Instant.now().isAfter(code.expires)) {
            codes.remove(a.idNo);
            return refuse("驗證碼已逾時，請重新取得");
        }
        if (!code.code.equals(str(req, "validateCode").trim())) {
            return refuse("驗證碼錯誤");
        }
        codes.remove(a.idNo);
        passwordChanges.put(a.idNo, Instant.now().plusSeconds(600));
        return ok("驗證成功");
    }

    private JsonObject registerSetPassword(JsonObject req) {
        Account a = byIdNo(str(req, "idNo"));
        Instant until = a == null ? null : passwordChanges.get(a.idNo);
        if (until == null || Instant.now().isAfter(until)) {
            return refuse("請先完成簡訊驗證");
        }
        JsonObject refused = registrationRefused(a, req);
        if (refused == null) {
            refused = newPasswordRefused(a, str(req, "password"));
        }
        if (refused != null) {
            return refused;
        }
        passwordChanges.remove(a.idNo);
        return ok(bool(req, "isForgetPassword") ? "密碼已重設，請重新登入" : "註冊完成，請登入");
    }

    /** Sets a new password, which must not be empty or the old one, and ends the account's sessions. */
    private JsonObject newPasswordRefused(Account a, String password) {
        if (password.isEmpty()) {
            return refuse("請輸入新密碼");
        }
        if (password.equals(a.password)) {
            return refuse("新密碼不可與原密碼相同");
        }
        a.password = password;
        a.pwdExpired = false;
        endSessions(a);
        return null;
    }

    private JsonObject resetPassword(Account a, JsonObject req) {
        if (!str(req, "password").equals(a.password)) {
            return refuse("原密碼錯誤");
        }
        JsonObject refused = newPasswordRefused(a, str(req, "newPassword"));
        return refused != null ? refused : ok("密碼已變更，請重新登入");
    }

    private JsonObject bindAppId(Account a, JsonObject req) {
        String appId = str(req, "appId");
        if (appId.isEmpty()) {
            return refuse("無法取得裝置識別碼");
        }
        accounts.values().stream().filter(x -> appId.equals(x.appId)).forEach(x -> x.appId = null);
        a.appId = appId;
        return ok("臉部登入已啟用");
    }

    // Profile, photo and photo test

    private JsonObject profile(Account a, JsonObject reply) {
        JsonObject labor = new JsonObject();
        labor.addProperty("account", a.account);
        labor.addProperty("name", a.name);
        labor.addProperty("photo", a.photo);
        labor.addProperty("uuid", a.uuid);
        labor.addProperty("gender", a.gender);
        labor.addProperty("bloobType", a.bloobType);
        labor.addProperty("emailEncode", a.emailEncode);
        labor.addProperty("contactMobileTelEncode", a.contactMobileTelEncode);
        labor.addProperty("contactCounty", a.contactCounty);
        labor.addProperty("contactAddressEncode", a.contactAddressEncode);
        labor.addProperty("emergencyName1", a.emergencyName1);
        labor.addProperty("emergencyPhone1", a.emergencyPhone1);
        labor.addProperty("firstTrainingDate", a.firstTrainingDate);
        String reTrainingBeginDate = reTrainingBeginDate(a);
        if (!reTrainingBeginDate.isEmpty()) {
            labor.addProperty("reTrainingBeginDate", reTrainingBeginDate);
        }
        labor.addProperty("createDate", a.createDate);
        reply.addProperty("laborAccount", labor.toString());
        reply.addProperty("trainingInfo", gson.toJson(a.trainings));
        reply.addProperty("qualifiedLecturerInfo", a.lecturer == null ? "" : gson.toJson(a.lecturer));
        reply.addProperty("trainingNotification", a.trainingNotification);
        reply.addProperty("photoTestResult", a.photoTestResult);
        return reply;
    }

    private JsonObject updateLaborProfile(Account a, JsonObject req) {
        String bloodType = str(req, "bloobType");
        if (!BLOOD_TYPES.contains(bloodType)) {
            return refuse("血型資料錯誤");
        }
        a.bloobType = bloodType;
        a.emailEncode = str(req, "email");
        a.contactMobileTelEncode = str(req, "contactMobileTel");
        a.contactCounty = str(req, "contactCounty");
        a.contactAddressEncode = str(req, "contactAddress");
        a.emergencyName1 = str(req, "emergencyName1");
        a.emergencyPhone1 = str(req, "emergencyPhone1");
        return ok("個人資料已更新");
    }

    private JsonObject checkHeadShot(Account a, JsonObject req) {
        if (decodedImage(str(req, "photo_base64")) != null) {
            return ok("照片檢核通過，是否更換為此大頭照？");
        }
        if (req.has("count") && req.get("count").getAsInt() >= 5) {
            a.photoTestResult = "I";
        }
        return refuse("照片檢核未通過，請重新拍攝");
    }

    private JsonObject changeHeadShot(Account a, JsonObject req) {
        byte[] photo = base64(str(req, "photo_base64"));
        if (decoded(photo) == null) {
            return refuse("照片無法辨識，請重新拍攝");
        }
        a.photo = store(a, photo).fileId;
        return ok("大頭照已更換");
    }

    private JsonObject startAppPhotoTest(Account a, JsonObject req) {
        if (decodedImage(str(req, "photo_base64")) == null) {
            return refuse("照片無法辨識，請重新拍攝");
        }
        a.photoTestResult = "Y";
        JsonObject reply = ok("照片比對成功");
        reply.addProperty("photoTestResult", a.photoTestResult);
        return reply;
    }

    private JsonObject uploadIdCard(Account a, JsonObject req) {
        List<byte[]> images = images(req);
        if (images == null || images.size() > 2) {
            return refuse("請上傳證件正面或正反面照片");
        }
        images.forEach(image -> store(a, image));
        a.photoTestResult = "U";
        return ok("證件已上傳，請等待審核");
    }

    private Reply viewLaborPhoto(String rest) {
        String[] parts = rest.split("/", 2);
        StoredFile file = parts.length == 2 ? files.get(parts[1]) : null;
        if (file == null || !parts[0].matches("\\d{1,5}")) {
            return new Reply(404, "text/plain", new byte[0]);
        }
        return image(scaled(decoded(file.bytes), Integer.parseInt(parts[0])));
    }

    // Files

    private JsonObject uploadFile(Account a, JsonObject req) {
        List<byte[]> images = images(req);
        if (images == null) {
            return refuse("請選擇圖片檔案");
        }
        List<String> ids = new ArrayList<>();
        images.forEach(image -> ids.add(store(a, image).fileId));
        JsonObject reply = ok("上傳成功");
        reply.addProperty("fileKeyList", gson.toJson(ids));
        return reply;
    }

    private Reply filePreview(Account a, JsonObject req) {
        StoredFile file = files.get(str(req, "photoId"));
        if (file == null || !file.owner.equals(a.account)) {
            return new Reply(404, "text/plain", new byte[0]);
        }
        int size = req.has("imageSize") ? req.get("imageSize").getAsInt() : 240;
        return image(scaled(decoded(file.bytes), size));
    }

    /** The images of uploadList, or null when it is empty or one of them is not an image. */
    private List<byte[]> images(JsonObject req) {
        JsonElement list = req.get("uploadList");
        if (list == null || !list.isJsonArray() || list.getAsJsonArray().isEmpty()) {
            return null;
        }
        List<byte[]> images = new ArrayList<>();
        for (JsonElement item : list.getAsJsonArray()) {
            byte[] bytes = base64(item.getAsString());
            if (decoded(bytes) == null) {
                return null;
            }
            images.add(bytes);
        }
        return images;
    }

    private FileMeta store(Account a, byte[] bytes) {
        String id = String.format("UP%04d", ++fileSeq);
        String extension = bytes[0] == (byte) 0x89 ? "png" : bytes[0] == 'G' ? "gif" : "jpg";
        FileMeta meta = meta(id, extension, id + "." + extension);
        files.put(id, new StoredFile(a.account, meta, bytes));
        return meta;
    }

    /** The file records for fileKeyList, or null when one is not a file of this account. */
    private List<FileMeta> ownFiles(Account a, JsonObject req) {
        List<FileMeta> list = new ArrayList<>();
        JsonElement keys = req.get("fileKeyList");
        if (keys != null && keys.isJsonArray()) {
            for (JsonElement key : keys.getAsJsonArray()) {
                StoredFile file = files.get(key.getAsString());
                if (file == null || !file.owner.equals(a.account)) {
                    return null;
                }
                list.add(file.meta);
            }
        }
        return list;
    }

    private JsonObject saveQualifiedLecturer(Account a, JsonObject req) {
        Lecturer lecturer = a.lecturer;
        if (lecturer == null || !lecturer.uuid.equals(str(req, "uuid"))) {
            return refuse("查無合格講師資料");
        }
        if ("E".equals(lecturer.status)) {
            return refuse("資料審核中，暫不能修改");
        }
        List<FileMeta> list = ownFiles(a, req);
        if (list == null) {
            return refuse("附件資料錯誤");
        }
        lecturer.servicePlace = str(req, "servicePlace");
        lecturer.resume = str(req, "resume");
        lecturer.files = list;
        if (!"Y".equals(lecturer.status)) {
            lecturer.status = "E";
        }
        return ok("合格講師資料已送出");
    }

    // Re-training records

    private JsonObject listLaborReTraining(Account a) {
        List<ReTraining> list = new ArrayList<>(a.reTrainings);
        list.sort(Comparator.comparing((ReTraining r) -> r.trDate).reversed());
        JsonObject reply = ok("查詢成功");
        reply.addProperty("laborReTrainingList", gson.toJson(list));
        return reply;
    }

    private JsonObject getLaborReTraining(Account a, JsonObject req) {
        ReTraining record = reTraining(a, str(req, "uuid"));
        if (record == null) {
            return refuse("查無此筆在職教育訓練資料");
        }
        JsonObject reply = ok("查詢成功");
        reply.addProperty("laborReTraining", gson.toJson(record));
        return reply;
    }

    private JsonObject saveLaborReTraining(Account a, JsonObject req, boolean add) {
        ReTraining record = add ? new ReTraining() : reTraining(a, str(req, "uuid"));
        if (record == null) {
            return refuse("查無此筆在職教育訓練資料");
        }
        if ("Y".equals(record.importStatus)) {
            return refuse("系統匯入的資料不可修改");
        }
        String trDate = str(req, "trDate");
        int hours;
        try {
            LocalDate.parse(trDate);
            hours = req.get("trHour").getAsInt();
        } catch (RuntimeException e) {
            return refuse("訓練日期或時數格式錯誤");
        }
        if (str(req, "trName").isEmpty() || str(req, "organizer").isEmpty()) {
            return refuse("請輸入課程名稱與主辦單位");
        }
        if (hours <= 0) {
            return refuse("請輸入訓練時數");
        }
        List<FileMeta> list = ownFiles(a, req);
        if (list == null) {
            return refuse("附件資料錯誤");
        }
        if (add) {
            record.uuid = UUID.randomUUID().toString();
            record.importStatus = "N";
            a.reTrainings.add(record);
        }
        record.trName = str(req, "trName");
        record.trDate = trDate;
        record.organizer = str(req, "organizer");
        record.trHr = String.valueOf(hours);
        record.files = list;
        JsonObject reply = ok("在職教育訓練資料已儲存");
        reply.addProperty("reTrainingBeginDate", reTrainingBeginDate(a));
        return reply;
    }

    private JsonObject deleteLaborReTraining(Account a, JsonObject req) {
        ReTraining record = reTraining(a, str(req, "uuid"));
        if (record == null) {
            return refuse("查無此筆在職教育訓練資料");
        }
        if ("Y".equals(record.importStatus)) {
            return refuse("系統匯入的資料不可刪除");
        }
        a.reTrainings.remove(record);
        JsonObject reply = ok("在職教育訓練資料已刪除");
        reply.addProperty("reTrainingBeginDate", reTrainingBeginDate(a));
        return reply;
    }

    private ReTraining reTraining(Account a, String uuid) {
        return a.reTrainings.stream().filter(r -> r.uuid.equals(uuid)).findFirst().orElse(null);
    }

    /** The newest re-training date, "" without one. */
    private static String reTrainingBeginDate(Account a) {
        return a.reTrainings.stream().map(r -> r.trDate).max(Comparator.naturalOrder()).orElse("");
    }

    // Site check-in and out

    private JsonObject qrcodeInOut(Account a, JsonObject req) {
        JsonElement csId = req.get("csId");
        Site site = csId != null && csId.isJsonPrimitive() ? site(csId.getAsString()) : null;
        if (site == null) {
            return refuse("查無此工地，請確認 QR Code");
        }
        Inout last = a.inouts.isEmpty() ? null : a.inouts.get(a.inouts.size() - 1);
        Inout record = new Inout();
        record.csId = site.csId;
        record.csName = site.csName;
        record.inoutTime = LocalDateTime.now().format(DATE_TIME);
        record.inorout = last != null && "I".equals(last.inorout) && site.csId.equals(last.csId) ? "O" : "I";
        a.inouts.add(record);

        JsonObject result = new JsonObject();
        result.addProperty("inoutTime", record.inoutTime);
        result.addProperty("csName", site.csName);
        result.addProperty("inorout", record.inorout);
        result.addProperty("positionReturnTime", site.positionReturnTime);
        result.addProperty("workEndTime", LocalDate.now() + " " + site.workEndTime);
        result.addProperty("csId", site.csId);
        result.addProperty("memberName", a.name);
        JsonArray beacons = new JsonArray();
        for (String uuid : site.beaconUuids) {
            JsonObject beacon = new JsonObject();
            beacon.addProperty("uuid", uuid);
            beacons.add(beacon);
        }
        result.add("beaconList", beacons);
        JsonObject reply = ok("I".equals(record.inorout) ? "入場成功" : "出場成功");
        reply.addProperty("resultData", result.toString());
        return reply;
    }

    private JsonObject addSiteMemberLocation(Account a, JsonObject req) {
        Site site = site(str(req, "csId"));
        if (site == null) {
            return refuse("查無此工地");
        }
        double lat;
        double lng;
        try {
            String[] latLng = str(req, "locationLatLng").split(",");
            lat = Double.parseDouble(latLng[0].trim());
            lng = Double.parseDouble(latLng[1].trim());
        } catch (RuntimeException e) {
            return refuse("定位資料錯誤");
        }
        double distance = metres(lat, lng, site.lat, site.lng);
        System.out.println("[standin] " + a.account + " at " + lat + "," + lng + " (" + Math.round(distance)
                + " m from " + site.csName + "), beacon major '" + str(req, "beaconMajor") + "'");
        if (distance > site.radius) {
            return reply("3", "您已離開「" + site.csName + "」工地範圍（距離約 " + Math.round(distance) + " 公尺）");
        }
        return ok("位置已回報");
    }

    private JsonObject listInoutRecord(Account a) {
        JsonArray list = new JsonArray();
        for (int i = a.inouts.size() - 1; i >= 0; i--) {
            Inout record = a.inouts.get(i);
            JsonObject item = new JsonObject();
            item.addProperty("csName", record.csName);
            item.addProperty("inoutTime", record.inoutTime);
            item.addProperty("status", "I".equals(record.inorout) ? "入場" : "出場");
            list.add(item);
        }
        JsonObject reply = ok("查詢成功");
        reply.addProperty("inoutRecordList", list.toString());
        return reply;
    }

    private Site site(String csId) {
        return sites.stream().filter(s -> s.csId.equals(csId)).findFirst().orElse(null);
    }

    /** Great-circle distance in metres. */
    private static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    // Messages and settings

    private JsonObject listMessage() {
        List<Message> list = new ArrayList<>(messages);
        list.sort(Comparator.comparing((Message m) -> m.publishDate).reversed());
        JsonObject reply = ok("查詢成功");
        reply.addProperty("messageList", gson.toJson(list));
        return reply;
    }

    /** Messages published after the Minguo date "YYY/MM/DD" (all of them when it is empty or unreadable). */
    private long countNewMessages(String date) {
        String after = "";
        String[] parts = date.replaceFirst("^/", "").trim().split("/");
        if (parts.length >= 3) {
            try {
                after = LocalDate.of(Integer.parseInt(parts[0]) + 1911, Integer.parseInt(parts[1]),
                        Integer.parseInt(parts[2])).toString();
            } catch (RuntimeException e) {
                after = "";
            }
        }
        String since = after;
        return messages.stream().filter(m -> m.publishDate.compareTo(since) > 0).count();
    }

    private JsonObject toggleNotification(Account a, JsonObject req) {
        String value = str(req, "trainingNotification");
        if (!"Y".equals(value) && !"N".equals(value)) {
            return refuse("設定值錯誤");
        }
        a.trainingNotification = value;
        return ok("Y".equals(value) ? "已開啟訓練到期通知" : "已關閉訓練到期通知");
    }

    // ---------------------------------------------------------------- helpers

    private Account session(JsonObject req) {
        String account = tokens.get(str(req, "token"));
        return account != null && account.equals(str(req, "account")) ? accounts.get(account) : null;
    }

    private void endSessions(Account a) {
        tokens.values().removeIf(a.account::equals);
    }

    private Account byIdNo(String idNo) {
        return accounts.values().stream().filter(a -> a.idNo.equalsIgnoreCase(idNo.trim())).findFirst().orElse(null);
    }

    /** Accepts the birthday as western digits (19850312, 1985-03-12, 1985/3/12) or Minguo (740312, 074/03/12). */
    private static boolean birthdayMatches(String stored, String given) {
        LocalDate birthday = LocalDate.parse(stored);
        String[] parts = given.trim().split("[-/.]");
        String digits = given.replaceAll("\\D", "");
        if (parts.length == 3) {
            digits = parts[0].replaceAll("\\D", "") + String.format("%02d%02d",
                    Integer.parseInt("0" + parts[1].replaceAll("\\D", "")), Integer.parseInt("0" + parts[2].replaceAll("\\D", "")));
        }
        String monthDay = String.format("%02d%02d", birthday.getMonthValue(), birthday.getDayOfMonth());
        return digits.equals(birthday.getYear() + monthDay)
                || digits.replaceFirst("^0+", "").equals((birthday.getYear() - 1911) + monthDay);
    }

    private static String enAccount(Account a) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((a.account + "|" + a.uuid).getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest).substring(0, 32);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String str(JsonObject req, String key) {
        JsonElement value = req.get(key);
        return value == null || !value.isJsonPrimitive() ? "" : value.getAsString();
    }

    private static boolean bool(JsonObject req, String key) {
        return "true".equalsIgnoreCase(str(req, key));
    }

    private static JsonObject reply(String status, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", status);
        reply.addProperty("message", message);
        return reply;
    }

    private static JsonObject ok(String message) {
        return reply("1", message);
    }

    private static JsonObject refuse(String message) {
        return reply("0", message);
    }

    private static Reply json(JsonObject reply) {
        return json(reply.toString());
    }

    private static Reply json(String body) {
        return new Reply(200, "application/json; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static <T> List<T> orEmpty(List<T> list) {
        return list == null ? new ArrayList<>() : list;
    }

    private static FileMeta meta(String fileId, String extension, String showName) {
        FileMeta meta = new FileMeta();
        meta.fileId = fileId;
        meta.extension = extension;
        meta.showName = showName;
        return meta;
    }

    // Images

    private static byte[] base64(String text) {
        try {
            return Base64.getMimeDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            return new byte[0];
        }
    }

    private static BufferedImage decoded(byte[] bytes) {
        try {
            return bytes == null || bytes.length == 0 ? null : ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static BufferedImage decodedImage(String base64) {
        return decoded(base64(base64));
    }

    private static BufferedImage scaled(BufferedImage source, int width) {
        int w = Math.max(16, Math.min(width, 2048));
        int h = Math.max(1, Math.round((float) source.getHeight() * w / source.getWidth()));
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(source, 0, 0, w, h, Color.WHITE, null);
        g.dispose();
        return image;
    }

    private static Reply image(BufferedImage image) {
        return new Reply(200, "image/jpeg", jpeg(image));
    }

    private static byte[] jpeg(BufferedImage image) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "jpg", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A plain picture for the data's photos and attachments: a figure for a photo, else a page. */
    private static byte[] drawn(String label, int w, int h, boolean portrait) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Color color = Color.getHSBColor((label.hashCode() & 0xff) / 255f, 0.3f, 0.95f);
        g.setColor(portrait ? color : Color.WHITE);
        g.fillRect(0, 0, w, h);
        g.setColor(color.darker());
        if (portrait) {
            g.fillOval(w / 4, h / 8, w / 2, w / 2);
            g.fillRoundRect(w / 8, h / 8 + w / 2 + h / 20, w * 3 / 4, h, w / 3, w / 3);
        } else {
            g.drawRect(8, 8, w - 17, h - 17);
            g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 20));
            g.drawString(label, 24, 48);
        }
        g.dispose();
        return jpeg(image);
    }

    private BufferedImage drawCard(Account a) {
        BufferedImage card = new BufferedImage(856, 540, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = card.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 856, 540);
        g.setColor(new Color(0, 94, 160));
        g.fillRect(0, 0, 856, 110);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 44));
        g.drawString("SAFETY TRAINING CARD", 40, 72);
        BufferedImage photo = decoded(files.get(a.photo).bytes);
        if (photo != null) {
            g.drawImage(photo, 40, 150, 240, 320, Color.WHITE, null);
        }
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 48));
        g.drawString(a.name, 320, 220);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 34));
        g.drawString("No. " + a.account, 320, 300);
        g.drawString("Trained " + a.firstTrainingDate, 320, 360);
        g.dispose();
        return card;
    }

    // ---------------------------------------------------------------- data

    /** stubs/standin-data.json */
    private static final class Data {
        List<Account> accounts;
        List<Message> messages;
        List<Site> sites;
    }

    /** Sign-in and state fields, then the profile fields of the app's LaborAccount. */
    private static final class Account {
        String idNo;
        String birthday;
        String phone;
        String password;
        boolean pwdExpired;
        String photoTestResult;
        String trainingNotification;
        String appId;
        String account;
        String name;
        String photo;
        String uuid;
        String gender;
        String bloobType;
        String emailEncode;
        String contactMobileTelEncode;
        String contactCounty;
        String contactAddressEncode;
        String emergencyName1;
        String emergencyPhone1;
        String firstTrainingDate;
        String createDate;
        List<Training> trainings;
        List<ReTraining> reTrainings;
        List<Inout> inouts;
        Lecturer lecturer;
    }

    /** Sent as the app's TrainingInfo. */
    private static final class Training {
        String trId;
        String trDate;
        String trHr;
        String organizer;
        String trName;
        String isReTrainingRecord;
    }

    /** Sent as the app's ReTrainingInfo. */
    private static final class ReTraining {
        String uuid;
        String trDate;
        String trHr;
        String organizer;
        String trName;
        String importStatus;
        List<FileMeta> files;
    }

    /** Sent as the app's FileUploadMeta. */
    private static final class FileMeta {
        String fileId;
        String extension;
        String showName;
    }

    private static final class Inout {
        String csId;
        String csName;
        String inoutTime;
        String inorout;
    }

    /** Sent as the app's QualifiedLecturerInfo. */
    private static final class Lecturer {
        String uuid;
        String status;
        String servicePlace;
        String resume;
        String disapprovedReason;
        List<FileMeta> files;
    }

    /** Sent as the app's Message. */
    private static final class Message {
        String publishDate;
        String title;
        String content;
        List<FileMeta> files;
    }

    private static final class Site {
        String csId;
        String csName;
        double lat;
        double lng;
        double radius;
        int positionReturnTime;
        String workEndTime;
        List<String> beaconUuids;
    }

    private static final class StoredFile {
        final String owner;
        final FileMeta meta;
        final byte[] bytes;

        StoredFile(String owner, FileMeta meta, byte[] bytes) {
            this.owner = owner;
            this.meta = meta;
            this.bytes = bytes;
        }
    }

    private static final class Code {
        final String code;
        final Instant expires;

        Code(String code, Instant expires) {
            this.code = code;
            this.expires = expires;
        }
    }

    private static final class Reply {
        final int code;
        final String type;
        final byte[] body;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }
}
