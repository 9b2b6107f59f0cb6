// Stand-in for iptv-org.github.io (this machine has no internet): a static HTTPS file server on
// 127.0.0.1:443 that serves the sample playlists under site/ by their paths (/iptv/countries/fr.m3u,
// ...); a path with no file answers 404. Its certificate (iptv-org.p12, self-signed for
// iptv-org.github.io) is also the clients' trust store, and hosts maps the name to 127.0.0.1.
// Start: java -Dsun.net.httpserver.nodelay=true stubs/iptv-org/IptvOrgStandIn.java
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class IptvOrgStandIn {
    public static void main(String[] args) throws Exception {
        Path dir = Path.of(System.getProperty("momo.stubs", "stubs/iptv-org"));
        Path site = dir.resolve("site").toAbsolutePath().normalize();
        char[] pass = "momo-stand-in".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(dir.resolve("iptv-org.p12").toFile())) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", ex -> {
            Path f = site.resolve(ex.getRequestURI().getPath().substring(1)).normalize();
            byte[] body = f.startsWith(site) && Files.isRegularFile(f) ? Files.readAllBytes(f) : null;
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        System.out.println("iptv-org.github.io stand-in on 127.0.0.1:" + port);
    }
}
