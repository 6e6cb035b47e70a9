/*
 * Stand-in for the app's cloud servers: the pad web services (AuthService.asmx, UpgradeService.asmx,
 * including CallService to the named back-end services), the UI/VCI/resource service (padgdsvc), the
 * VIN database service (vsearch), the ECU data sharing service (ECUData), the OSS policy service and
 * the OSS buckets, the log, mail, QC report and A30UK partner services, the expert login and the
 * online DTC lookup. It listens on 127.0.0.1 only (an ephemeral port); the app reaches it when the
 * system property draronex.cloud.standin holds baseUrl() (com.draronex.dcloud.CloudAddress keeps each
 * address's path and query). Operations are told apart by their path's last segments, whatever the
 * host prefix was. Unknown requests get 404 and a line on stderr.
 * <p>
 * Sign-in (Login, GetLoginInfo, the expert login), activation (ActivateAccount, dev/actacc,
 * ThirdActivateAccount), subscription (ActivateSubscriptionService, GetDaidaLibUrl), ADAS, contact
 * check codes, area-allow and certificate calls are refused or answered unpaid/expired: it issues no
 * session (unless a test calls signIn, and then one whose subscription has expired), key, licence
 * or activation, and grants no product function.
 * <p>
 * Data folder (read only; built into a temp folder at start):
 * <pre>
 * config.json         clientConfig (the GetClientConfig answer; its Cultures also give
 *                     GetLanguageInfo), diagConfig (diag_config/oper), hiddenSoftware (GetDeviceInfo),
 *                     ibmBind (ibm_config/bind), dtc (code to text, for malCode/findCode),
 *                     repair (GetUIControlInfo's controls; GetPlanModelInfo's plans by "brand/model",
 *                     each href an object key that with ".pdf" names the document)
 * packages/CODE/      one diagnostic package as installed: CODE/*.cfg (culture.cfg holding the title),
 *                     CODE/V1.00/... ; zipped at start (as Vehicles/CODE/...) to
 *                     /packages/CODE_V1.00.zip, listed by GetUpdateListEx when newer than the
 *                     version the request names
 * ui/CODE/            a UI package (index.html, manifest.json {versionName, versionCode}); the one
 *                     with the highest code is zipped to /ui/ui_CODE.zip and answered by dev/ui
 * vci/NAME.json       a VCI firmware {code, version, startAddress, encry}; NAME is vciXX, XX the VCI
 *                     type in hex; built at start as /vci/NAME.bin (version at offset 4098) for dev/vci
 * objects/KEY         objects of the buckets, served at /KEY (ECUData/... is the shared ECU data)
 * app/CODE.apk        an app newer than the running version code, for CheckAppVersion (none held)
 * </pre>
 * Uploads (OSS objects, reports, logs, mails, feedback, VINs, records) go to storeDir(): objects/KEY
 * (served and listed like the data objects) and records/NNNN-Operation.json or a folder of parts.
 */
package com.draronex.standin.cloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** The stand-in cloud server; see the comment at the top of this file. */
public final class CloudStandIn {
    /** ErrorCode / code of a refused or unserved operation. */
    private static final int REFUSED = 1;
    private static final String REFUSAL = "refused: the stand-in cloud grants no sign-in, activation, subscription or licence";
    /** DES key and IV of the app's encrypted services (RemoteServiceProxy). */
    private static final String DES_KEY = "deskey00";
    private static final String[] ECU_OPS = {"getUploadUrl", "uploadFile", "listFile", "downloadFile", "userScore", "checkUpload"};

    private final File data;
    private final File store;
    private final HttpServer server;
    private final ExecutorService executor;
    private final String base;
    private final JSONObject config;
    private final Map<String, File> hosted = new ConcurrentHashMap<>();
    private final List<JSONObject> packages = new ArrayList<>();
    private final List<JSONObject> bins = new ArrayList<>();
    private final Map<String, JSONObject> ecuStats = new ConcurrentHashMap<>();
    private final AtomicInteger records = new AtomicInteger();
    private final Map<String, int[]> failures = new LinkedHashMap<>();
    private JSONObject ui;
    private volatile String session;

    private CloudStandIn(File dataDir) throws IOException {
        data = dataDir.getCanonicalFile();
        store = Files.createTempDirectory("cloud-standin").toFile();
        config = JSON.parseObject(new String(Files.readAllBytes(new File(data, "config.json").toPath()), StandardCharsets.UTF_8));
        preparePackages();
        prepareUi();
        prepareBins();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "cloud-standin");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> delete(store)));
        server.createContext("/", this::handle);
        // The dispatcher thread takes the daemon state of the thread that starts the server, so a
        // JVM that never calls stop() can still end.
        Thread starter = new Thread(server::start, "cloud-standin-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static CloudStandIn start(File dataDir) {
        try {
            return new CloudStandIn(dataDir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String baseUrl() {
        return base;
    }

    /** Where uploads are kept (a temp folder, deleted by stop()). */
    public File storeDir() {
        return store;
    }

    /**
     * Test only: from now on Login answers with this session, for an account whose subscription
     * has expired (null: Login is refused again, as by default). Nothing else is granted.
     */
    public void signIn(String sessionId) {
        session = sessionId;
    }

    /** Test only: the next GETs (times) of this path are answered with this status, later ones as usual. */
    public synchronized void failNextGets(String path, int status, int times) {
        failures.put(path, new int[]{status, times});
    }

    private synchronized int failure(String method, String path) {
        int[] f = failures.get(path);
        return method.equals("GET") && f != null && f[1]-- > 0 ? f[0] : 0;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        delete(store);
    }

    // ---------------------------------------------------------------- preparation

    private void preparePackages() throws IOException {
        File[] dirs = new File(data, "packages").listFiles(File::isDirectory);
        for (File dir : dirs == null ? new File[0] : dirs) {
            File[] versions = dir.listFiles(f -> f.isDirectory() && f.getName().matches("[vV][\\d.]+"));
            File[] cfgs = dir.listFiles(f -> f.getName().toLowerCase(Locale.ENGLISH).endsWith(".cfg"));
            if (versions == null || versions.length != 1 || cfgs == null || cfgs.length == 0) {
                continue;
            }
            String version = versions[0].getName().substring(1);
            String fileName = dir.getName() + "_V" + version + ".zip";
            File zip = zip(dir, "Vehicles/" + dir.getName() + "/", new File(store, "packages/" + fileName));
            String title = new String(Files.readAllBytes(cfgs[0].toPath()), StandardCharsets.UTF_8).trim();
            JSONObject p = new JSONObject(true);
            p.put("TypeId", 1);
            p.put("CategoryName", "Vehicles");
            p.put("ProKeyword", title);
            p.put("SelName", title);
            p.put("Version", version);
            p.put("CodeNo", dir.getName());
            p.put("Desc", new String[]{title});
            p.put("IncVersions", new String[0]);
            p.put("IsCheck", false);
            p.put("AddTime", new Date(zip.lastModified()));
            p.put("FileName", fileName);
            p.put("FilePath", "/packages/");
            p.put("Size", zip.length());
            p.put("MD5", md5(zip));
            packages.add(p);
        }
    }

    private void prepareUi() throws IOException {
        File[] dirs = new File(data, "ui").listFiles(f -> new File(f, "manifest.json").isFile());
        File newest = null;
        JSONObject manifest = null;
        for (File dir : dirs == null ? new File[0] : dirs) {
            JSONObject m = JSON.parseObject(new String(Files.readAllBytes(new File(dir, "manifest.json").toPath()), StandardCharsets.UTF_8));
            if (manifest == null || m.getIntValue("versionCode") > manifest.getIntValue("versionCode")) {
                manifest = m;
                newest = dir;
            }
        }
        if (newest != null) {
            String name = "ui_" + manifest.getIntValue("versionCode") + ".zip";
            zip(newest, newest.getName() + "/", new File(store, "ui/" + name));
            ui = new JSONObject();
            ui.put("ver", manifest.getString("versionName"));
            ui.put("path", "/ui/" + name);
        }
    }

    private void prepareBins() throws IOException {
        File[] files = new File(data, "vci").listFiles(f -> f.getName().matches("vci\\p{XDigit}+\\.json"));
        for (File f : files == null ? new File[0] : files) {
            JSONObject d = JSON.parseObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            String name = f.getName().substring(0, f.getName().length() - 5);
            // The firmware image: its version, low byte first, at offset 4098, where the app reads it.
            byte[] image = new byte[4100];
            byte[] label = ("stand-in VCI firmware " + name).getBytes(StandardCharsets.UTF_8);
            System.arraycopy(label, 0, image, 0, label.length);
            image[4098] = (byte) d.getIntValue("version");
            image[4099] = (byte) (d.getIntValue("version") >> 8);
            File bin = new File(store, "vci/" + name + ".bin");
            bin.getParentFile().mkdirs();
            Files.write(bin.toPath(), image);
            hosted.put("/vci/" + bin.getName(), bin);
            JSONObject b = new JSONObject(true);
            b.put("code", d.getString("code"));
            b.put("VCIType", Integer.parseInt(name.substring(3), 16));
            b.put("VCIStartAddress", d.getIntValue("startAddress"));
            b.put("path", "/vci/" + bin.getName());
            b.put("md5", md5(bin));
            b.put("encry", d.getBooleanValue("encry"));
            bins.add(b);
        }
    }

    private File zip(File dir, String prefix, File target) throws IOException {
        target.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(target))) {
            addToZip(out, dir, prefix);
        }
        hosted.put("/" + store.toPath().relativize(target.toPath()).toString().replace('\\', '/'), target);
        return target;
    }

    private static void addToZip(ZipOutputStream out, File dir, String prefix) throws IOException {
        ZipEntry entry = new ZipEntry(prefix);
        entry.setTime(dir.lastModified());
        out.putNextEntry(entry);
        File[] children = dir.listFiles();
        for (File child : children == null ? new File[0] : children) {
            if (child.isDirectory()) {
                addToZip(out, child, prefix + child.getName() + "/");
            } else {
                entry = new ZipEntry(prefix + child.getName());
                entry.setTime(child.lastModified());
                out.putNextEntry(entry);
                out.write(Files.readAllBytes(child.toPath()));
            }
        }
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            // Slashes are collapsed before parsing: "//key" would otherwise read as a host.
            String path = URI.create(ex.getRequestURI().toString().split("\\?")[0].replaceAll("/{2,}", "/")).getPath();
            byte[] body = readAll(ex.getRequestBody());
            if (!route(ex, method, path, body)) {
                System.err.println("cloud stand-in: unknown request " + method + " " + ex.getRequestURI());
                send(ex, 404, "text/plain", ("no such operation: " + path).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            System.err.println("cloud stand-in: " + ex.getRequestURI() + " failed: " + e);
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private boolean route(HttpExchange ex, String method, String path, byte[] body) throws Exception {
        String op = path.substring(path.lastIndexOf('/') + 1);
        boolean read = method.equals("GET") || method.equals("HEAD");
        if (path.contains("/ECUData/") && Arrays.asList(ECU_OPS).contains(op)) {
            return json(ex, ecuData(op, read ? query(ex.getRequestURI().getRawQuery()) : JSON.parseObject(text(body))));
        }
        if (read) {
            int failure = failure(method, path);
            if (failure != 0) {
                send(ex, failure, "text/plain", "stand-in failure".getBytes(StandardCharsets.UTF_8));
                return true;
            }
            File file = hosted.get(path);
            if (file == null) {
                file = object(path.substring(1));
            }
            if (file == null) {
                return false;
            }
            serveFile(ex, file);
            return true;
        }
        if (path.contains("AuthService.asmx/")) {
            return json(ex, auth(op, parameters(body)));
        }
        if (path.contains("UpgradeService.asmx/")) {
            return json(ex, upgrade(op, parameters(body)));
        }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        switch (path.substring(path.lastIndexOf('/', path.length() - op.length() - 2) + 1)) {
            case "dev/ui":
                return json(ex, ui == null ? state(REFUSED, "no UI package held", null)
                        : state(0, "", map("ver", ui.getString("ver"), "url", base + ui.getString("path"))));
            case "dev/actacc":
                return encrypted(ex, state(REFUSED, REFUSAL, null));
            case "dev/vci":
                return encrypted(ex, state(0, "", vciList()));
            case "profile/latestres":
                return json(ex, state(REFUSED, "no resource " + form(body).get("code") + " held", null));
            case "vsearch/latestres":
                return desReply(ex, state(REFUSED, "no newer database held", null));
            case "login/getOssDirectParam":
                return json(ex, state(0, "", ossPolicy()));
            case "log/upload":
                record("DiagnosisLog", form(body));
                return json(ex, state(0, "", true));
            case "email/send":
                return json(ex, mail(multipart(body, type)));
            case "vinpic/upload":
                return json(ex, vinPicture(multipart(body, type)));
            case "report/callBack":
                record("QCReport", JSON.parse(text(body)));
                return json(ex, state(0, "", null));
            case "1/diagnosis":
                record("A30UKDiagnosis", JSON.parse(text(body)));
                send(ex, 201, "application/json", new byte[0]);
                return true;
            case "permission/login":
                return json(ex, map("code", "10001", "msg", REFUSAL, "data", "false"));
            case "malCode/findCode":
                return json(ex, findCodes(form(body)));
            default:
                break;
        }
        if (path.equals("/") && type != null && type.startsWith("multipart/")) {
            return ossUpload(ex, multipart(body, type));
        }
        return false;
    }

    // ---------------------------------------------------------------- AuthService.asmx

    private Object auth(String op, JSONObject p) throws IOException {
        switch (op) {
            case "Login":
                if (session != null) {
                    return op(0, "", map("SessionID", session, "AccountName", "standin",
                            "Timestamp", System.currentTimeMillis() / 1000,
                            "ServiceSet", map("EndTime", "2000-01-01 00:00:00", "RemainDays", 0, "RemainMilliseconds", 0)));
                }
                return op(REFUSED, REFUSAL, null);
            case "ActivateAccount":
            case "ThirdActivateAccount":
            case "ActivateSubscriptionService":
            case "ActivateAdas":
            case "SendPhoneCheckCode":
            case "SendEmailCheckCode":
            case "ValidateContactWay":
            case "GetDaidaLibUrl":
                return op(REFUSED, REFUSAL, null);
            case "QueryAdasState":
                return op(0, "", map("PadSerialNo", p.getString("PadSerialNo"), "ServerNow", now(), "Parts", new JSONArray()));
            case "CheckAppVersion":
                return op(0, "", appVersion(p));
            case "ReportVersionInfo":
            case "ReportDiagnoseRecord":
            case "ReportVIN":
            case "ReportLocation":
            case "FeedbackCommit":
                record(op, p);
                return op(0, "", map("IsOK", true));
            case "Emulate":
            case "GetEmulateState":
                return op(REFUSED, "no emulation algorithm held", null);
            case "GetTransResults":
                JSONArray keys = p.getJSONArray("transKeys");
                return op(0, "", map("transValues", keys == null ? new JSONArray() : keys));
            case "GetAuthInfo":
                String key = p.getString("Key");
                if (key == null || object(key) == null) {
                    return op(2, "no such object: " + key, null);
                }
                return op(0, "", map("Data", map("url", base + "/" + encodePath(key), "file_key", key,
                        "bucket", p.getString("Bucket"), "expire", System.currentTimeMillis() / 1000 + 3600)));
            case "GetClientConfig":
                return op(0, "", config.getJSONObject("clientConfig"));
            case "CallService":
            case "OnlineSCallService":
                return callService(p);
            default:
                return null;
        }
    }

    /** The back-end service named in the request; its answer goes in Result as a JSON object. */
    private Object callService(JSONObject p) throws IOException {
        Map<String, String> content = query(p.getString("Content"));
        switch (p.getString("ServiceName") + p.getString("Invoke")) {
            case "draronex.net.diagconfig/diag_config/oper":
                return op(0, "", state(0, "", config.getJSONArray("diagConfig")));
            case "draronex.net.ibmconfig/ibm_config/bind":
                return op(0, "", state(0, "", config.getJSONArray("ibmBind")));
            case "draronex.net.autovin/autovin_log/add":
                int id = record("UnknownVin", content);
                return op(0, "", state(0, "", map("id", id, "vin", content.get("vin"), "sno", content.get("sno"),
                        "ver", content.get("ver"), "uptime", now(), "state", "0")));
            case "draronex.net.zonerule/zone_rule/ifallow":
                return op(0, "", state(0, "", map("state", false, "serverNow", now(), "sno", content.get("devid"), "usableTimes", 0)));
            case "draronex.net.oem-igr/api/apiProxy/invoke":
                return op(0, "", op(0, "", op(REFUSED, REFUSAL, null)));
            case "draronex-pubquery/malCode/findCode":
                return op(0, "", findCodes(content));
            default:
                System.err.println("cloud stand-in: unknown service " + p.getString("ServiceName") + p.getString("Invoke"));
                return null;
        }
    }

    private Object appVersion(JSONObject p) throws IOException {
        int current = p.getIntValue("CurrentVersion");
        File newest = null;
        File[] apks = new File(data, "app").listFiles(f -> f.getName().matches("\\d+\\.apk"));
        for (File apk : apks == null ? new File[0] : apks) {
            if (versionCode(apk) > current && (newest == null || versionCode(apk) > versionCode(newest))) {
                newest = apk;
            }
        }
        if (newest == null) {
            return map("NeedUpgrade", false, "Forced", false, "NewVersion", current);
        }
        hosted.put("/app/" + newest.getName(), newest);
        return map("NeedUpgrade", true, "Forced", false, "NewVersion", versionCode(newest), "URL", base + "/app/" + newest.getName(),
                "MD5", md5(newest), "PublishDatetime", new Date(newest.lastModified()), "Description", new String[]{"stand-in app " + newest.getName()});
    }

    private static int versionCode(File apk) {
        return Integer.parseInt(apk.getName().substring(0, apk.getName().length() - 4));
    }

    // ---------------------------------------------------------------- UpgradeService.asmx

    private Object upgrade(String op, JSONObject p) throws IOException {
        switch (op) {
            case "GetUpdateListEx":
                Map<String, String> installed = new LinkedHashMap<>();
                JSONArray versions = p.getJSONArray("PackVersions");
                for (int i = 0; versions != null && i < versions.size(); i++) {
                    installed.put(versions.getJSONObject(i).getString("PackageCode"), versions.getJSONObject(i).getString("Version"));
                }
                JSONArray list = new JSONArray();
                for (JSONObject pkg : packages) {
                    String have = installed.get(pkg.getString("CodeNo"));
                    if (have != null && compareVersions(have, pkg.getString("Version")) >= 0) {
                        continue;
                    }
                    JSONObject item = new JSONObject(true);
                    item.putAll(pkg);
                    item.put("FilePath", base + pkg.getString("FilePath"));
                    item.put("LanguageCode", p.getString("LanguageCode"));
                    item.put("ProductSN", p.getString("ProductSN"));
                    list.add(item);
                }
                return op(0, "", list);
            case "GetPartialPackage":
                return op(0, "", new JSONArray());
            case "SavePackageUpgradeRecord":
                record(op, p);
                return op(0, "", true);
            case "GetLanguageInfo":
                JSONArray languages = new JSONArray();
                JSONArray cultures = config.getJSONObject("clientConfig").getJSONArray("Cultures");
                for (int i = 0; i < cultures.size(); i++) {
                    languages.add(map("Id", i + 1, "Code", cultures.getJSONObject(i).getString("UgdsvcLanguageID"),
                            "Name", cultures.getJSONObject(i).getString("AppLanguageID")));
                }
                return op(0, "", languages);
            case "GetHelpManual":
                return op(REFUSED, "no product manual held", null);
            case "GetProductFunction":
                return op(0, "", new JSONArray());
            case "GetDeviceInfo":
                return op(0, "", map("menuInfo", map("softwareDisplayType", "", "softwareUndisplayList", config.getJSONArray("hiddenSoftware"))));
            case "GetUIControlInfo":
                return op(0, "", repair().getJSONArray("controls"));
            case "GetPlanModelInfo":
                JSONArray plans = new JSONArray();
                JSONArray held = repair().getJSONObject("plans").getJSONArray(p.getString("BrandId") + "/" + p.getString("ModelId"));
                for (int i = 0; held != null && i < held.size(); i++) {
                    JSONObject plan = (JSONObject) held.getJSONObject(i).clone();
                    plan.put("href", base + "/" + encodePath(plan.getString("href")));
                    plans.add(plan);
                }
                return op(0, "", plans);
            case "GetLoginInfo":
                return map("code", String.valueOf(REFUSED), "msg", REFUSAL);
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------- ECU data, OSS, mail, DTC

    private Object ecuData(String op, Map<String, ?> p) throws IOException {
        String key = p.get("url") == null ? null : p.get("url").toString();
        switch (op) {
            case "getUploadUrl":
                String upload = "ECUData/UserUpload/APP" + (key != null && key.startsWith("/") ? key : "/" + key);
                return state(0, "", map("bucketName", "standin", "region", "local", "key", upload, "type", 0, "sno", p.get("sno")));
            case "uploadFile":
                File uploaded = key == null ? null : object(key);
                if (uploaded == null || !md5(uploaded).equalsIgnoreCase(String.valueOf(p.get("md5")))) {
                    return state(REFUSED, "no upload of " + key + " with that MD5", null);
                }
                record("EcuDataUpload", p);
                return state(0, "", key);
            case "downloadFile":
                if (key == null || object(key) == null) {
                    return state(REFUSED, "no such file: " + key, null);
                }
                stats(key).put("download_count", stats(key).getIntValue("download_count") + 1);
                return state(0, "", key);
            case "userScore":
                if (key == null || object(key) == null) {
                    return state(REFUSED, "no such file: " + key, null);
                }
                stats(key).put("score", ((Number) p.get("score")).doubleValue());
                return state(0, "", summary(key));
            case "checkUpload":
                JSONObject found = new JSONObject(true);
                JSONArray names = (JSONArray) p.get("objectNames");
                for (int i = 0; names != null && i < names.size(); i++) {
                    found.put(names.getString(i), object(names.getString(i)) != null);
                }
                return state(0, "", found);
            default:
                String parent = p.get("parent_abs_path") == null ? "" : p.get("parent_abs_path").toString().replaceAll("^/+|/+$", "");
                String name = p.get("name") == null ? null : p.get("name").toString();
                String folder = parent.isEmpty() ? "ECUData" : parent;
                int size = p.get("PageSize") == null ? 0 : Integer.parseInt(p.get("PageSize").toString());
                int index = p.get("PageIndex") == null ? 1 : Integer.parseInt(p.get("PageIndex").toString());
                List<String> keys = listObjects(folder, name != null && !name.isEmpty(), name);
                JSONArray summaries = new JSONArray();
                for (int i = size > 0 ? Math.max(0, index - 1) * size : 0; i < keys.size() && (size <= 0 || summaries.size() < size); i++) {
                    summaries.add(summary(keys.get(i)));
                }
                JSONArray prefixes = new JSONArray();
                if (name == null || name.isEmpty()) {
                    for (String sub : listFolders(folder)) {
                        prefixes.add(map("id", sub, "name", sub.substring(sub.lastIndexOf('/') + 1), "parent_abs_path", folder, "url", sub));
                    }
                }
                return state(0, "", map("maxKeys", size, "parent_abs_path", parent, "objectSummaries", summaries, "commonPrefixes", prefixes));
        }
    }

    /** The repair material: controls (brands and models) and per "brand/model" plans whose href is an object key less ".pdf". */
    private JSONObject repair() {
        JSONObject repair = config.getJSONObject("repair");
        return repair != null ? repair : (JSONObject) map("controls", new JSONArray(), "plans", new JSONObject());
    }

    private JSONObject stats(String key) {
        return ecuStats.computeIfAbsent(key, k -> (JSONObject) map("use_count", 0, "download_count", 0, "score", 0.0));
    }

    private JSONObject summary(String key) throws IOException {
        File f = object(key);
        JSONObject s = new JSONObject(true);
        s.putAll(stats(key));
        s.put("name", f.getName());
        s.put("parent_abs_path", key.contains("/") ? key.substring(0, key.lastIndexOf('/')) : "");
        s.put("url", key);
        s.put("lastModified", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date(f.lastModified())));
        s.put("md5", md5(f));
        s.put("size", f.length());
        return s;
    }

    private Object ossPolicy() {
        String policyText = "{\"expiration\":\"" + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH).format(new Date(System.currentTimeMillis() + 3600000))
                + "\",\"conditions\":[[\"content-length-range\",0,104857600]]}";
        String policy = Base64.getEncoder().encodeToString(policyText.getBytes(StandardCharsets.UTF_8));
        return map("OSSAccessKeyId", "standin", "policy", policy, "policyText", policyText,
                "signature", Base64.getEncoder().encodeToString(digest("SHA-1", policy.getBytes(StandardCharsets.UTF_8))));
    }

    /** A form POST of the OSS bucket: the file part is stored under the key field. */
    private boolean ossUpload(HttpExchange ex, Map<String, Object> parts) throws IOException {
        String key = (String) parts.get("key");
        File target = key == null ? null : new File(store, "objects/" + key).getCanonicalFile();
        if (target == null || !(parts.get("file") instanceof byte[]) || !target.toPath().startsWith(new File(store, "objects").getCanonicalFile().toPath())) {
            send(ex, 400, "text/plain", "key and file required".getBytes(StandardCharsets.UTF_8));
            return true;
        }
        target.getParentFile().mkdirs();
        Files.write(target.toPath(), (byte[]) parts.get("file"));
        String status = (String) parts.get("success_action_status");
        send(ex, status == null ? 204 : Integer.parseInt(status), "application/xml", new byte[0]);
        return true;
    }

    private Object vinPicture(Map<String, Object> parts) throws IOException {
        if (!(parts.get("file") instanceof byte[])) {
            return state(REFUSED, "no picture", null);
        }
        String key = "vinpic/" + records.incrementAndGet() + "-" + parts.get("file.name");
        File target = new File(store, "objects/" + key);
        target.getParentFile().mkdirs();
        Files.write(target.toPath(), (byte[]) parts.get("file"));
        return state(0, "", base + "/" + encodePath(key));
    }

    private Object mail(Map<String, Object> parts) throws IOException {
        if (parts.get("emails") == null || parts.get("emails").toString().trim().isEmpty()) {
            return state(REFUSED, "no recipient", null);
        }
        record("Mail", parts);
        return state(0, "", null);
    }

    private Object findCodes(Map<String, String> p) {
        JSONObject texts = config.getJSONObject("dtc");
        JSONArray found = new JSONArray();
        for (String code : String.valueOf(p.get("dtcValue")).split(",")) {
            String text = texts.getString(code.trim().toUpperCase(Locale.ENGLISH));
            if (text != null) {
                found.add(map("dtc", code.trim(), "desc", text));
            }
        }
        return state(0, "", found);
    }

    private JSONArray vciList() {
        JSONArray list = new JSONArray();
        for (JSONObject b : bins) {
            JSONObject item = new JSONObject(true);
            item.putAll(b);
            item.remove("path");
            item.put("url", base + b.getString("path"));
            list.add(item);
        }
        return list;
    }

    // ---------------------------------------------------------------- objects and files

    /** An object of the buckets: an upload, else the data folder's objects. */
    private File object(String key) throws IOException {
        if (key.isEmpty() || key.contains("..")) {
            return null;
        }
        for (File root : new File[]{new File(store, "objects"), new File(data, "objects")}) {
            File f = new File(root, key);
            if (f.isFile()) {
                return f;
            }
        }
        return null;
    }

    /** Object keys in a folder (or below it when deep), optionally only those whose name holds a word. */
    private List<String> listObjects(String folder, boolean deep, String word) {
        List<String> keys = new ArrayList<>();
        for (File root : new File[]{new File(store, "objects"), new File(data, "objects")}) {
            collect(root, new File(root, folder), deep, word, keys);
        }
        return keys;
    }

    private static void collect(File root, File dir, boolean deep, String word, List<String> keys) {
        File[] children = dir.listFiles();
        for (File child : children == null ? new File[0] : children) {
            String key = root.toPath().relativize(child.toPath()).toString().replace('\\', '/');
            if (child.isDirectory() && deep) {
                collect(root, child, true, word, keys);
            } else if (child.isFile() && !keys.contains(key)
                    && (word == null || word.isEmpty() || child.getName().toLowerCase(Locale.ENGLISH).contains(word.toLowerCase(Locale.ENGLISH)))) {
                keys.add(key);
            }
        }
    }

    private List<String> listFolders(String folder) {
        List<String> folders = new ArrayList<>();
        for (File root : new File[]{new File(store, "objects"), new File(data, "objects")}) {
            File[] dirs = new File(root, folder).listFiles(File::isDirectory);
            for (File d : dirs == null ? new File[0] : dirs) {
                String key = folder + "/" + d.getName();
                if (!folders.contains(key)) {
                    folders.add(key);
                }
            }
        }
        return folders;
    }

    /** GET or HEAD with Content-Length; a Range "bytes=from-[to]" gets 206 and Content-Range. */
    private static void serveFile(HttpExchange ex, File f) throws IOException {
        long total = f.length();
        long from = 0;
        long to = total - 1;
        int status = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.trim().startsWith("bytes=")) {
            String[] r = range.trim().substring(6).split("-", -1);
            if (r[0].trim().isEmpty()) {
                from = Math.max(0, total - Long.parseLong(r[1].trim()));
            } else {
                from = Long.parseLong(r[0].trim());
                if (r.length > 1 && !r[1].trim().isEmpty()) {
                    to = Math.min(to, Long.parseLong(r[1].trim()));
                }
            }
            if (from >= total || from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + total);
                send(ex, 416, "text/plain", new byte[0]);
                return;
            }
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + total);
        }
        long length = to - from + 1;
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(length));
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, length == 0 ? -1 : length);
        try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream out = ex.getResponseBody()) {
            in.seek(from);
            byte[] buffer = new byte[16384];
            for (long left = length; left > 0; ) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (n < 0) {
                    break;
                }
                out.write(buffer, 0, n);
                left -= n;
            }
        }
    }

    // ---------------------------------------------------------------- replies

    private static JSONObject op(int code, String message, Object result) {
        return (JSONObject) map("ErrorCode", code, "Message", message, "Result", result);
    }

    private static JSONObject state(int code, String msg, Object data) {
        return (JSONObject) map("code", code, "msg", msg, "data", data);
    }

    private static Object map(Object... pairs) {
        JSONObject o = new JSONObject(true);
        for (int i = 0; i < pairs.length; i += 2) {
            o.put((String) pairs[i], pairs[i + 1]);
        }
        return o;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date());
    }

    private static boolean json(HttpExchange ex, Object reply) throws IOException {
        if (reply == null) {
            return false;
        }
        send(ex, 200, "application/json; charset=utf-8", JSON.toJSONString(reply).getBytes(StandardCharsets.UTF_8));
        return true;
    }

    /** The AES reply of postServiceMethod: Base64 of the JSON, encrypted with the key the request's Draronex_Seed names (hex). */
    private static boolean encrypted(HttpExchange ex, Object reply) throws Exception {
        String seed = ex.getRequestHeaders().getFirst("Draronex_Seed");
        byte[] key = new byte[seed == null ? 0 : seed.length() / 2];
        for (int i = 0; i < key.length; i++) {
            key[i] = (byte) Integer.parseInt(seed.substring(2 * i, 2 * i + 2), 16);
        }
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        byte[] sealed = cipher.doFinal(JSON.toJSONString(reply).getBytes(StandardCharsets.UTF_8));
        send(ex, 200, "text/plain", Base64.getEncoder().encode(sealed));
        return true;
    }

    /** The DES reply of the encrypted state services: Base64 of the JSON, DES/CBC with the app's key and IV. */
    private static boolean desReply(HttpExchange ex, Object reply) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        byte[] key = DES_KEY.getBytes(StandardCharsets.UTF_8);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"), new IvParameterSpec(key));
        byte[] sealed = cipher.doFinal(JSON.toJSONString(reply).getBytes(StandardCharsets.UTF_8));
        send(ex, 200, "text/plain", Base64.getEncoder().encode(sealed));
        return true;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** Keeps an upload as storeDir()/records/NNNN-name.json; byte[] parts go beside it. Returns NNNN. */
    private int record(String name, Object content) throws IOException {
        int n = records.incrementAndGet();
        File dir = new File(store, "records");
        dir.mkdirs();
        String stem = String.format(Locale.ENGLISH, "%04d-%s", n, name);
        JSONObject text = new JSONObject(true);
        if (content instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) content).entrySet()) {
                if (e.getValue() instanceof byte[]) {
                    File part = new File(dir, stem + "/" + e.getKey());
                    part.getParentFile().mkdirs();
                    Files.write(part.toPath(), (byte[]) e.getValue());
                } else {
                    text.put(String.valueOf(e.getKey()), e.getValue());
                }
            }
        } else {
            text.put("content", content);
        }
        Files.write(new File(dir, stem + ".json").toPath(), JSON.toJSONString(text, true).getBytes(StandardCharsets.UTF_8));
        return n;
    }

    // ---------------------------------------------------------------- request parsing

    /** The form field "parameters" of the pad web services: URL-encoded JSON with '+' sent as [ADD]. */
    private static JSONObject parameters(byte[] body) {
        String json = form(body).get("parameters");
        return json == null || json.trim().isEmpty() ? new JSONObject() : JSON.parseObject(json.replace("[ADD]", "+"));
    }

    private static Map<String, String> form(byte[] body) {
        return query(text(body));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new LinkedHashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (!pair.isEmpty()) {
                values.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return values;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static String encodePath(String key) throws IOException {
        StringBuilder path = new StringBuilder();
        for (String segment : key.split("/")) {
            path.append(path.length() == 0 ? "" : "/").append(URLEncoder.encode(segment, "UTF-8").replace("+", "%20"));
        }
        return path.toString();
    }

    /** multipart/form-data: text fields as strings, a file part as bytes under its field name, its file name under "field.name". */
    private static Map<String, Object> multipart(byte[] body, String contentType) {
        Map<String, Object> parts = new LinkedHashMap<>();
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) {
            return parts;
        }
        byte[] boundary = ("--" + contentType.substring(b + 9).replace("\"", "").split(";")[0].trim()).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, boundary, 0);
        while (start >= 0) {
            int headerStart = start + boundary.length + 2;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
            int next = indexOf(body, boundary, headerStart);
            if (headerEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
            int contentEnd = next - 2 >= headerEnd + 4 ? next - 2 : headerEnd + 4;
            byte[] content = Arrays.copyOfRange(body, headerEnd + 4, contentEnd);
            String name = attribute(headers, "name");
            String fileName = attribute(headers, "filename");
            for (int i = 2; name != null && parts.containsKey(name); i++) {
                name = attribute(headers, "name") + i;
            }
            if (name != null) {
                if (fileName != null) {
                    parts.put(name, content);
                    parts.put(name + ".name", fileName);
                } else {
                    parts.put(name, new String(content, StandardCharsets.UTF_8));
                }
            }
            start = next;
        }
        return parts;
    }

    private static String attribute(String headers, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    // ---------------------------------------------------------------- small helpers

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** Numeric comparison of dotted versions, "1.10" after "1.9"; a leading V is ignored. */
    private static int compareVersions(String a, String b) {
        String[] x = a.replaceFirst("^[vV]", "").split("\\.");
        String[] y = b.replaceFirst("^[vV]", "").split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long u = i < x.length && x[i].matches("\\d+") ? Long.parseLong(x[i]) : 0;
            long v = i < y.length && y[i].matches("\\d+") ? Long.parseLong(y[i]) : 0;
            if (u != v) {
                return u < v ? -1 : 1;
            }
        }
        return 0;
    }

    private static String text(byte[] body) {
        return new String(body, StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String md5(File f) throws IOException {
        StringBuilder hex = new StringBuilder();
        for (byte x : digest("MD5", Files.readAllBytes(f.toPath()))) {
            hex.append(String.format(Locale.ENGLISH, "%02x", x & 0xff));
        }
        return hex.toString();
    }

    private static byte[] digest(String algorithm, byte[] bytes) {
        try {
            return MessageDigest.getInstance(algorithm).digest(bytes);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        for (File child : children == null ? new File[0] : children) {
            delete(child);
        }
        f.delete();
    }
}
