package com.jalrarel.jalrarel.testsupport;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jalrarel.jalrarel.enums.MessageType;
import com.jalrarel.jalrarel.util.MyHttpClient;
import com.jalrarel.jalrarel.util.RestClient;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.robolectric.RuntimeEnvironment;

/**
 * The tests' side of the local servers that stubs/servers.sh starts (ejabberd and the backend
 * and media stand-ins): phone numbers, the SMS log, second XMPP accounts and what they send, uploads,
 * and waiting for the app's background work while the main looper runs.
 */
public final class Servers {

    public static final String DOMAIN = "chat-host.example";
    private static final String PEER_PASSWORD = "pw-peer";
    /**
     * Unseeded, so each run draws different numbers.
     */
    private static final Random RANDOM = new Random();
    /**
     * Every peer connection; disconnectPeers closes and clears them after each test.
     */
    private static final List<AbstractXMPPConnection> PEERS = new ArrayList<>();

    private Servers() {
    }

    public static String jid(String number) {
        return number + "@" + DOMAIN;
    }

    public static File dir() {
        // The servers.dir property overrides this; otherwise the path is relative to the working
        // directory.
        return new File(System.getProperty("servers.dir", "target/servers"));
    }

    /** A South African mobile number (27 + 82 + 7 digits) that no other test run has used. */
    public static String newNumber() {
        // %07d pads the draw, e.g. 4521 becomes 27820004521.
        return "2782" + String.format("%07d", RANDOM.nextInt(10000000));
    }

    /** The last code the backend's SMS gateway stand-in "sent" to the number, or null. */
    public static String smsCode(String number) throws Exception {
        File log = new File(dir(), "sms.log");
        String code = null;
        if (log.exists()) {
            List<String> lines = Files.readAllLines(log.toPath(), StandardCharsets.UTF_8);
            for (String line : lines) {
                // Each line holds a number and a code. A later line for the same number
                // overwrites, so the last code wins.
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
        // The script finds the running servers through SERVERS_DIR.
        builder.environment().put("SERVERS_DIR", dir().getAbsolutePath());
        builder.redirectErrorStream(true);
        Process process = builder.start();
        // stderr is merged, and the output is read to the end before waiting, so a full pipe
        // cannot stall the script.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Fails on a 60 s timeout or a non-zero exit, with the script's output in the message.
        if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) {
            fail("ejabberd register " + number + ": " + output);
        }
    }

    /** Registers the number and logs it in on a plain Smack client for the other side of a chat. */
    public static AbstractXMPPConnection registerAndLogin(String number) throws Exception {
        registerXmppUser(number, PEER_PASSWORD);
        XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder()
                .setUsernameAndPassword(number, PEER_PASSWORD)
                .setHost(DOMAIN)
                .setPort(5222)
                .setServiceName(DOMAIN)
                .setResource("peer")
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                .build();
        AbstractXMPPConnection connection = new XMPPTCPConnection(config);
        connection.connect();
        connection.login();
        PEERS.add(connection);
        return connection;
    }

    /** Closes the connections registerAndLogin made. */
    public static void disconnectPeers() {
        for (AbstractXMPPConnection peer : PEERS) {
            peer.disconnect();
        }
        PEERS.clear();
    }

    /** Sends a chat message as the app builds them (JSON type and data, receipt requested). */
    public static Message sendChatMessage(AbstractXMPPConnection from, String to, MessageType type, String data)
            throws Exception {
        Message message = new Message(to, Message.Type.chat);
        message.setBody("{\"type\":" + type.getType() + ",\"data\":\"" + data + "\"}");
        // Asks for a receipt; the media test expects one on arrival and another once the file is
        // saved.
        DeliveryReceiptRequest.addTo(message);
        from.sendStanza(message);
        // Returned so callers can match receipts and rows by its stanza id.
        return message;
    }

    /** Puts a file on the media stand-in as a sender's app would; the name it is stored under. */
    public static String uploadMedia(byte[] content, String suffix) throws Exception {
        File file = File.createTempFile("media", suffix);
        Files.write(file.toPath(), content);
        RestClient restClient = new RestClient("https://media.chat.example:9082/upload");
        // The trimmed response body is the name the file is stored under.
        return restClient.getStringFromResponse(restClient.uploadFile(new MyHttpClient(RuntimeEnvironment.getApplication()),
                file.getAbsolutePath(), null, null)).trim();
    }

    /** Runs the main looper until the condition holds, failing after the timeout. */
    public static void waitUntil(String what, long timeoutMillis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            // Runs pending main-looper work each round, since the app's background results can be
            // posted there.
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            // Checked after the condition, so one last try can happen just past the deadline.
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // A short pause so polling does not spin while other threads work.
            Thread.sleep(50);
        }
    }
}
