/*
 * Stand-in for the survey server, which can't be had here: it answers what SurveyManager asks of
 * https://survey-api.example:6601 and https://survey-cdn.example, from the plain files of a data folder
 * (stubs/data: popups.json, the popup config of each appid; page/, the survey page package; ver.txt,
 * that package's version). It listens on this machine as an HTTPS tunnel proxy: start() sets the proxy
 * and trust-store settings that point every OkHttpClient made after it at this server.
 */
package surveyserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

import org.json.JSONObject;

public class SurveyServer extends Dispatcher {
    private static final String PACKAGE = "/SDKproductQuestionnaireSurvey/";
    private final File data;
    private final MockWebServer server = new MockWebServer();
    private final List<String> requests = new CopyOnWriteArrayList<>();

    public SurveyServer(File data) {
        this.data = data;
    }

    public void start() throws IOException, GeneralSecurityException {
        HeldCertificate cert = new HeldCertificate.Builder()
                .addSubjectAlternativeName("survey-api.example")
                .addSubjectAlternativeName("survey-cdn.example")
                .build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), true);
        server.setDispatcher(this);
        server.start();

        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("survey", cert.certificate());
        File store = File.createTempFile("survey-trust", ".p12");
        store.deleteOnExit();
        try (OutputStream out = new FileOutputStream(store)) {
            trust.store(out, "survey".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "survey");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("https.proxyHost", server.getHostName());
        System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    /** The requests asked of the server, the proxy's CONNECTs left out. */
    public List<String> paths() {
        return requests;
    }

    /** Every connection is a tunnel that turns to TLS once CONNECT is answered. */
    @Override
    public MockResponse peek() {
        return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        if ("CONNECT".equals(request.getMethod())) {
            return peek();
        }
        String path = request.getPath();
        requests.add(path);
        try {
            if (path.startsWith("/question/queryPopList?value=")) {
                return popList(path.substring(path.indexOf('=') + 1));
            } else if (path.equals(PACKAGE + "ver.txt")) {
                return new MockResponse().setBody(read("ver.txt"));
            } else if (path.equals(PACKAGE + "SDKproductQuestionnaireSurvey.zip")) {
                return new MockResponse().setBody(new Buffer().write(zip(new File(data, "page").toPath())));
            }
        } catch (Exception e) {
            return new MockResponse().setResponseCode(500);
        }
        return new MockResponse().setResponseCode(404);
    }

    /** The popup config of the appid in the signed params; code 403 for a wrong sign, 404 for no config. */
    private MockResponse popList(String value) throws Exception {
        JSONObject params = new JSONObject(new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8));
        TreeMap<String, String> sorted = new TreeMap<>();
        for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.equals("sign")) {
                sorted.put(key, params.getString(key));
            }
        }
        String signed = sorted.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("&"));
        StringBuilder sign = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(signed.getBytes(StandardCharsets.UTF_8))) {
            sign.append(String.format("%02x", b & 0xff));
        }
        JSONObject answer = new JSONObject();
        Object config = new JSONObject(read("popups.json")).opt(params.optString("appid"));
        if (!sign.toString().equals(params.optString("sign"))) {
            answer.put("code", "403");
        } else if (config == null) {
            answer.put("code", "404");
        } else {
            answer.put("code", "200").put("data", config);
        }
        return new MockResponse().setBody(answer.toString());
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8);
    }

    /** The folder's content zipped, each folder with its own entry before what it holds. */
    private static byte[] zip(Path dir) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> walk = Files.walk(dir)) {
            for (Path p : (Iterable<Path>) walk::iterator) {
                if (p.equals(dir)) {
                    continue;
                }
                String name = dir.relativize(p).toString().replace(File.separatorChar, '/');
                boolean folder = Files.isDirectory(p);
                zip.putNextEntry(new ZipEntry(folder ? name + "/" : name));
                if (!folder) {
                    Files.copy(p, zip);
                }
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
