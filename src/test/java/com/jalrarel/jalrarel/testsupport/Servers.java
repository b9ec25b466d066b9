package com.jalrarel.jalrarel.testsupport;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;

/**
 * The tests' side of the local servers that stubs/servers.sh starts (ejabberd and the backend
 * stand-in): phone numbers, the SMS log, a second XMPP account, and waiting for the app's
 * background work while the main looper runs.
 */
public final class Servers {

    public static final String DOMAIN = "chat-host.example";
    private static final Random RANDOM = new Random();

    private Servers() {
    }

    public static File dir() {
        return new File(System.getProperty("servers.dir", "target/servers"));
    }

    /** A South African mobile number (27 + 82 + 7 digits) that no other test run has used. */
    public static String newNumber() {
        return "2782" + String.format("%07d", RANDOM.nextInt(10000000));
    }

    /** The last code the backend's SMS gateway stand-in "sent" to the number, or null. */
    public static String smsCode(String number) throws Exception {
        File log = new File(dir(), "sms.log");
        String code = null;
        if (log.exists()) {
            List<String> lines = Files.readAllLines(log.toPath(), StandardCharsets.UTF_8);
            for (String line : lines) {
                String[] parts = line.trim().split("\\s+");
                if (parts.length >= 2 && parts[0].equals(number)) {
                    code = parts[1];
                }
            }
        }
        return code;
    }

    /** Registers an XMPP account on the local ejabberd (as the backend does for a new user). */
    public static void registerXmppUser(String number, String password) throws Exception {
        ProcessBuilder builder = new ProcessBuilder("bash", "stubs/servers.sh", "ctl", "register", number, DOMAIN, password);
        builder.environment().put("SERVERS_DIR", dir().getAbsolutePath());
        builder.redirectErrorStream(true);
        Process process = builder.start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) {
            fail("ejabberd register " + number + ": " + output);
        }
    }

    /** A plain Smack client for the other side of a chat, set up like the app's connection. */
    public static AbstractXMPPConnection login(String number, String password) throws Exception {
        XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder()
                .setUsernameAndPassword(number, password)
                .setHost(DOMAIN)
                .setPort(5222)
                .setServiceName(DOMAIN)
                .setResource("peer")
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                .build();
        AbstractXMPPConnection connection = new XMPPTCPConnection(config);
        connection.connect();
        connection.login();
        return connection;
    }

    /** Runs the main looper until the condition holds, failing after the timeout. */
    public static void waitUntil(String what, long timeoutMillis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }
}
