/*
 * Each instance starts server.py as a child process on a fresh temp copy of sample.json and blocks
 * until it prints ready. It then changes process-wide state: the default HTTPS socket factory, the
 * AWS regions override and the app's two base URLs. These are static settings, so the last
 * instance built is the one in effect, and stop only kills the process without restoring them.
 * waitFor is the polling loop the tests use to let background replies reach the main thread.
 */
package com.garvenor.schoolvanparent;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.amazonaws.regions.RegionUtils;
import com.garvenor.schoolvanparent.helperclasses.AWSUtil;
import com.garvenor.schoolvanparent.helperclasses.CValues;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.time.Duration;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Runs the stand-in server (stubs/server.py) on a free port of this machine with a copy of
 * stubs/sample.json, and points the app (CValues.WEBSERVICE_URL, AWSUtil.POST_IMAGES_LINK), the
 * AWS SDK (its regions override) and HTTPS (the server's certificate) at it. Used by the start and
 * the tests.
 */
public class StandIn {
    public final File dir;
    public final File data;
    private final Process process;

    public StandIn() throws Exception {
        int port;
        // Port 0 asks the system for a free port; the socket is closed before the server is told
        // to bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        dir = Files.createTempDirectory("standin").toFile();
        data = new File(dir, "data.json");
        Files.copy(new File("stubs/sample.json").toPath(), data.toPath());
        process = new ProcessBuilder("python3", "stubs/server.py", "" + port, data.getPath(), dir.getPath())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Blocks until the server's first line of output; only "ready" is accepted, and a server
        // that exits first gives null from readLine and the same exception.
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        if (!"ready".equals(line)) {
            throw new IllegalStateException("stand-in server did not start");
        }

        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // load(null) starts an empty key store, so after the one entry below the default factory
        // trusts only the certificate the server wrote into dir.
        keyStore.load(null);
        try (FileInputStream cert = new FileInputStream(new File(dir, "cert.pem"))) {
            keyStore.setCertificateEntry("standin", CertificateFactory.getInstance("X.509").generateCertificate(cert));
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, trust.getTrustManagers(), null);
        // Applies to every HttpsURLConnection created later in this JVM, including the app's
        // requests.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());

        // RegionUtils reads the override file during init, so the property must be set before init
        // is called.
        System.setProperty("com.amazonaws.regions.RegionUtils.fileOverride", new File(dir, "regions.xml").getPath());
        RegionUtils.init();
        String base = "https://127.0.0.1:" + port + "/";
        CValues.WEBSERVICE_URL = base;
        AWSUtil.POST_IMAGES_LINK = base + AWSUtil.BUCKET_NAME;
    }

    public void stop() {
        process.destroy();
    }

    /** Runs the main looper, as the device would, until the condition holds (20 s at most). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The 20 s limit is wall time; each round advances the main looper by 20 ms and then
        // sleeps 10 ms so background threads can post their results.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }
}
