// Stand-in for the download server of card sets and backgrounds (cardsets.example), run on this machine.
package com.example.cardsets;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the download server of card sets and backgrounds (cardsets.example), on this
 * machine only, for runs and tests; the app is pointed at it with the setting
 * -Dcardsets.server=https://127.0.0.1:PORT. It serves over HTTPS the files under its folder by
 * their path (GET /classic/cards90x135.png gives FOLDER/classic/cards90x135.png), 404 for others.
 * Its certificate, for 127.0.0.1, is made with the JDK's keytool at start and kept in a PKCS12
 * key store (password KEYSTORE_PASSWORD) that the run trusts; the app is not changed for it.
 * Run alone (README, "Start"): java -cp target/classes:CLASSPATH com.example.cardsets.CardsetsServer PORT FOLDER KEYSTORE
 */
public class CardsetsServer {

	public static final String KEYSTORE_PASSWORD = "cardsets";

	private final HttpsServer server;
	private final File folder;
	private final File keyStore;

	public CardsetsServer(int port, File folder, File keyStore) throws Exception {
		this.folder = folder.getCanonicalFile();
		this.keyStore = keyStore;
		if (!keyStore.exists()) makeKeyStore(keyStore);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore)) {
			ks.load(in, KEYSTORE_PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this::serve);
		server.start();
	}

	private static void makeKeyStore(File keyStore) throws Exception {
		String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
		Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "cardsets", "-keyalg", "RSA",
				"-keysize", "2048", "-validity", "30", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
				"-storetype", "PKCS12", "-keystore", keyStore.getPath(), "-storepass", KEYSTORE_PASSWORD,
				"-keypass", KEYSTORE_PASSWORD).redirectErrorStream(true).start();
		p.getInputStream().readAllBytes();
		if (p.waitFor() != 0) throw new IOException("keytool failed");
	}

	public String url() {
		return "https://127.0.0.1:" + server.getAddress().getPort();
	}

	public File keyStore() {
		return keyStore;
	}

	public void stop() {
		server.stop(0);
	}

	private void serve(HttpExchange exchange) throws IOException {
		try {
			File file = new File(folder, exchange.getRequestURI().getPath()).getCanonicalFile();
			if (!"GET".equals(exchange.getRequestMethod()) || !file.isFile()
					|| !file.getPath().startsWith(folder.getPath() + File.separator)) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			exchange.sendResponseHeaders(200, file.length());
			try (OutputStream out = exchange.getResponseBody()) {
				Files.copy(file.toPath(), out);
			}
		} finally {
			exchange.close();
		}
	}

	public static void main(String[] args) throws Exception {
		CardsetsServer server = new CardsetsServer(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]));
		System.out.println("card sets server at " + server.url() + ", serving " + args[1] + ", key store " + args[2]);
	}
}
