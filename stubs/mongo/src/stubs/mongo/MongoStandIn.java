// Stand-in for a MongoDB server on this machine, where no MongoDB package is served: mongo-java-server's
// in-memory backend, listening on loopback, plus the SCRAM-SHA-1 handshake (saslStart / saslContinue) that
// MClient's credential starts and that mongo-java-server lacks. It accepts the user admin of database admin
// with the password given (the app's setting superDB) and refuses any other.
//
// Stand-alone: mvn -q -B test-compile exec:java@mongo -DsuperDB=<password> [-DmongoPort=3717]
package stubs.mongo;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.BinData;
import de.bwaldvogel.mongo.bson.Document;
import io.netty.channel.Channel;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MongoStandIn extends MemoryBackend {

    private static final String USER = "admin";
    private static final int ITERATIONS = 10000;

    private final String password;
    private final SecureRandom random = new SecureRandom();
    /** The conversation of each connection between saslStart and the end of saslContinue */
    private final Map<Channel, Conversation> conversations = new ConcurrentHashMap<>();

    private static class Conversation {
        String authMessageStart;
        byte[] saltedPassword;
        String nonce;
        boolean verified;
    }

    public MongoStandIn(String password) {
        this.password = password;
    }

    /**
     * Starts the stand-in on 127.0.0.1 at the port (0 for a free one) and returns the running server.
     */
    public static MongoServer start(int port, String password) {
        MongoServer server = new MongoServer(new MongoStandIn(password));
        server.bind("127.0.0.1", port);
        return server;
    }

    public static void main(String[] args) throws InterruptedException {
        String password = System.getProperty("superDB");
        if (password == null) throw new IllegalArgumentException("set -DsuperDB=<password of user admin>");
        MongoServer server = start(Integer.getInteger("mongoPort", 3717), password);
        System.out.println("MongoDB stand-in listening on " + server.getLocalAddress());
        Thread.currentThread().join();
    }

    @Override
    public Document handleCommand(Channel channel, String databaseName, String command, Document query) {
        try {
            if (command.equals("saslStart")) return saslStart(channel, databaseName, query);
            if (command.equals("saslContinue")) return saslContinue(channel, query);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        return super.handleCommand(channel, databaseName, command, query);
    }

    @Override
    public void handleClose(Channel channel) {
        conversations.remove(channel);
        super.handleClose(channel);
    }

    // client-first "n,,n=admin,r=<client nonce>" -> server-first "r=<nonce>,s=<salt>,i=<iterations>"
    private Document saslStart(Channel channel, String databaseName, Document query) throws GeneralSecurityException {
        // Only SCRAM-SHA-1 against database admin is accepted here, while a real MongoDB server
        // also offers SCRAM-SHA-256 and lets users authenticate in other databases.
        if (!"admin".equals(databaseName) || !"SCRAM-SHA-1".equals(query.get("mechanism"))) return failed();
        String clientFirst = payload(query);
        String bare = clientFirst.substring(clientFirst.indexOf(",,") + 2);
        Map<String, String> attrs = attributes(bare);
        // The stub knows only the user admin, and any other name is refused at once with the same
        // reply as a wrong password.
        if (!USER.equals(attrs.get("n"))) return failed();
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        byte[] serverNonce = new byte[24];
        random.nextBytes(serverNonce);
        Conversation conversation = new Conversation();
        conversation.nonce = attrs.get("r") + Base64.getEncoder().encodeToString(serverNonce);
        String serverFirst = "r=" + conversation.nonce + ",s=" + Base64.getEncoder().encodeToString(salt) + ",i=" + ITERATIONS;
        conversation.authMessageStart = bare + "," + serverFirst;
        // MongoDB salts the md5 hex of "<user>:mongo:<password>", not the password itself
        String hashed = HexFormat.of().formatHex(MessageDigest.getInstance("MD5")
                .digest((USER + ":mongo:" + password).getBytes(StandardCharsets.UTF_8)));
        conversation.saltedPassword = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                .generateSecret(new PBEKeySpec(hashed.toCharArray(), salt, ITERATIONS, 160)).getEncoded();
        conversations.put(channel, conversation);
        return reply(false, serverFirst);
    }

    // client-final "c=biws,r=<nonce>,p=<proof>" -> server-final "v=<signature>"; then an empty step ends it
    private Document saslContinue(Channel channel, Document query) throws GeneralSecurityException {
        Conversation conversation = conversations.get(channel);
        if (conversation == null) return failed();
        if (conversation.verified) {
            conversations.remove(channel);
            return reply(true, "");
        }
        String clientFinal = payload(query);
        Map<String, String> attrs = attributes(clientFinal);
        String withoutProof = clientFinal.substring(0, clientFinal.lastIndexOf(",p="));
        String authMessage = conversation.authMessageStart + "," + withoutProof;
        byte[] clientKey = hmac(conversation.saltedPassword, "Client Key");
        byte[] storedKey = MessageDigest.getInstance("SHA-1").digest(clientKey);
        byte[] signature = hmac(storedKey, authMessage);
        byte[] proof = Base64.getDecoder().decode(attrs.get("p"));
        for (int i = 0; i < proof.length && i < signature.length; i++) proof[i] ^= signature[i];
        if (!conversation.nonce.equals(attrs.get("r"))
                || !Arrays.equals(storedKey, MessageDigest.getInstance("SHA-1").digest(proof))) {
            conversations.remove(channel);
            return failed();
        }
        conversation.verified = true;
        byte[] serverSignature = hmac(hmac(conversation.saltedPassword, "Server Key"), authMessage);
        return reply(false, "v=" + Base64.getEncoder().encodeToString(serverSignature));
    }

    // the error reply a MongoDB server gives to a refused login
    private static Document failed() {
        return new Document("ok", 0).append("errmsg", "Authentication failed.").append("code", 18)
                .append("codeName", "AuthenticationFailed");
    }

    private static String payload(Document query) {
        return new String(((BinData) query.get("payload")).getData(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> attributes(String message) {
        Map<String, String> attrs = new ConcurrentHashMap<>();
        for (String part : message.split(",")) {
            if (part.length() > 1 && part.charAt(1) == '=') attrs.put(part.substring(0, 1), part.substring(2));
        }
        return attrs;
    }

    private static byte[] hmac(byte[] key, String text) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
    }

    private static Document reply(boolean done, String payload) {
        return new Document("conversationId", 1).append("done", done)
                .append("payload", new BinData(payload.getBytes(StandardCharsets.UTF_8))).append("ok", 1);
    }
}
