/*
 * Stand-in for the account and charge server (www.ebook-service.example, index.php?c=passportctrl
 * and c=chargectrl). It keeps registered users in memory and speaks the app's protocol: RSA for
 * register, the app's own MCrypt (key MD5(password), IV MD5(key)) for login, logout, recharge and
 * the get_user_info reply. The recharge is billing: a card is unpaid unless a test marked it paid.
 * Plain Java only, so it runs in Robolectric test JVMs and outside Android.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valdelio.ebooksystem_spread_zhucijingjiang.crypt.MCrypt;
import com.valdelio.ebooksystem_spread_zhucijingjiang.crypt.MD5;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * Users and recharge cards of the stand-in account server.
 */
class StubPassport {

    /** RSA key size in bits; the client encrypts in blocks of (bytes - 11). */
    private static final int RSA_KEY_BITS = 1024;

    /**
     * One registered user. The JSON keys are those of the app's UserInfo.
     */
    private static class Account {
        String userId;
        String userName;
        String nickName;
        String avatar;
        String password;
        String mobile;
        String email;
        long balance;
    }

    /**
     * A recharge card a test marked paid.
     */
    private static class Card {
        int score;
        String usedBy;
    }

    private final KeyPair keyPair;
    private final Map<String, Account> accounts = new HashMap<String, Account>();
    private final Map<String, Card> paidCards = new HashMap<String, Card>();
    private int nextUserId = 100001;

    StubPassport() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(RSA_KEY_BITS);
        keyPair = generator.generateKeyPair();
    }

    /** Marks a recharge card paid with the score it adds to the balance. */
    synchronized void markCardPaid(String cardId, int score) {
        Card card = new Card();
        card.score = score;
        paidCards.put(cardId, card);
    }

    /**
     * get_public_key: the RSA public key as PEM (X.509 SubjectPublicKeyInfo, 64-char lines).
     */
    String publicKey() {
        String body = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII))
                .encodeToString(keyPair.getPublic().getEncoded());
        JsonObject data = status(0, "");
        data.addProperty("public_key", "-----BEGIN PUBLIC KEY-----\n" + body + "\n-----END PUBLIC KEY-----");
        return plainReply(data);
    }

    /**
     * register (encrypt 1/1): data is the UserInfo JSON encrypted with the public key. Stores the
     * user unless the name is taken; keeps the client's userId or gives a new one.
     */
    synchronized String register(Map<String, String> form) {
        if (!"1".equals(form.get("encrypt_method")) || !"1".equals(form.get("encrypt_key_type"))) {
            return plainReply(status(1, "unsupported encrypt_method/encrypt_key_type"));
        }
        JsonObject userInfo = parseObject(rsaDecrypt(form.get("data")));
        if (userInfo == null) {
            return plainReply(status(1, "cannot decrypt user info"));
        }
        String userName = StubServer.string(userInfo, "user_name");
        String password = StubServer.string(userInfo, "pwd");
        if (userName.equals("") || password.equals("")) {
            return plainReply(status(1, "user name and password are required"));
        }
        if (accounts.containsKey(userName)) {
            return plainReply(status(2, "user name already registered: " + userName));
        }

        Account account = new Account();
        account.userId = StubServer.string(userInfo, "userId");
        if (account.userId.equals("")) {
            account.userId = String.valueOf(nextUserId++);
        }
        account.userName = userName;
        account.password = password;
        account.nickName = StubServer.string(userInfo, "nick_name");
        account.avatar = StubServer.string(userInfo, "avatar_src");
        account.mobile = StubServer.string(userInfo, "mobile");
        account.email = StubServer.string(userInfo, "email");
        account.balance = 0;
        accounts.put(userName, account);
        return plainReply(status(0, ""));
    }

    /**
     * login (encrypt 2/2): data is the UserInfo JSON encrypted with MD5(password); it must decrypt
     * with the stored password and name the same user and password.
     */
    synchronized String login(Map<String, String> form) {
        Account account = accounts.get(form.get("user_name"));
        JsonObject userInfo = account == null ? null : parseObject(decrypt(account, form));
        if (userInfo == null
                || !account.userName.equals(StubServer.string(userInfo, "user_name"))
                || !account.password.equals(StubServer.string(userInfo, "pwd"))) {
            return plainReply(status(1, "wrong user name or password"));
        }
        return plainReply(status(0, ""));
    }

    /**
     * logout (encrypt 2/2): data must decrypt with the stored password and name the user.
     */
    synchronized String logout(Map<String, String> form) {
        Account account = accounts.get(form.get("user_name"));
        JsonObject userInfo = account == null ? null : parseObject(decrypt(account, form));
        if (userInfo == null || !account.userName.equals(StubServer.string(userInfo, "user_name"))) {
            return plainReply(status(1, "wrong user name or password"));
        }
        return plainReply(status(0, ""));
    }

    /**
     * get_user_info (request 0/0, user_name): the user's info as flat JSON (status, msg and the
     * UserInfo keys, balance under surplus_score, no password), encrypted 2/3 with the user's
     * MD5(password) key and Base64 encoded. An unknown user gets a plain failure.
     */
    synchronized String userInfo(Map<String, String> form) throws Exception {
        Account account = accounts.get(form.get("user_name"));
        if (account == null) {
            return plainReply(status(1, "no such user: " + form.get("user_name")));
        }
        JsonObject info = status(0, "");
        info.addProperty("userId", account.userId);
        info.addProperty("user_name", account.userName);
        info.addProperty("nick_name", account.nickName);
        info.addProperty("avatar_src", account.avatar);
        info.addProperty("mobile", account.mobile);
        info.addProperty("email", account.email);
        info.addProperty("surplus_score", String.valueOf(account.balance));

        byte[] encrypted = mcrypt(account.password).encrypt(StubServer.toJson(info));
        JsonObject reply = new JsonObject();
        reply.addProperty("encrypt_method", 2);
        reply.addProperty("encrypt_key_type", 3);
        reply.addProperty("user_name", account.userName);
        reply.addProperty("data", Base64.getEncoder().encodeToString(encrypted));
        return StubServer.toJson(reply);
    }

    /**
     * recharge (encrypt 2/3): data is ChargeInfo {user_name, card_id, recharge_type} encrypted with
     * MD5(password). Billing: a card counts only when a test marked it paid; each paid card is used
     * once and adds its score to the balance.
     */
    synchronized String recharge(Map<String, String> form) {
        Account account = accounts.get(form.get("user_name"));
        if (account == null) {
            return plainReply(status(1, "no such user: " + form.get("user_name")));
        }
        JsonObject chargeInfo = parseObject(decrypt(account, form));
        if (chargeInfo == null || !account.userName.equals(StubServer.string(chargeInfo, "user_name"))) {
            return plainReply(status(1, "cannot decrypt charge info"));
        }
        String cardId = StubServer.string(chargeInfo, "card_id");
        if (cardId.equals("")) {
            return plainReply(status(1, "card id is empty"));
        }
        Card card = paidCards.get(cardId);
        if (card == null) {
            return plainReply(status(3, "card is not paid: " + cardId));
        }
        if (card.usedBy != null) {
            return plainReply(status(4, "card is already used: " + cardId));
        }
        card.usedBy = account.userName;
        account.balance += card.score;
        return plainReply(status(0, ""));
    }

    /**
     * Decrypts the form field data (Base64 of MCrypt output) with the account's key; trailing zero
     * padding is removed. Null when the encrypt method is not 2 or decryption fails.
     */
    private String decrypt(Account account, Map<String, String> form) {
        if (!"2".equals(form.get("encrypt_method"))) {
            return null;
        }
        String data = form.get("data");
        if (data == null || data.equals("")) {
            return null;
        }
        try {
            byte[] cipherBytes = Base64.getMimeDecoder().decode(data);
            byte[] plain = mcrypt(account.password).decrypt(MCrypt.bytesToHex(cipherBytes));
            int length = plain.length;
            while (length > 0 && plain[length - 1] == 0) {
                length--;
            }
            return new String(plain, 0, length, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** MCrypt with key MD5(password) and IV MD5(key), as the app sets it up. */
    private static MCrypt mcrypt(String password) {
        String secretKey = MD5.stringMD5(password);
        MCrypt mcrypt = new MCrypt();
        mcrypt.setSecretKey(secretKey);
        mcrypt.setIv(MD5.stringMD5(secretKey));
        return mcrypt;
    }

    /**
     * Decrypts Base64 RSA/ECB/PKCS1Padding blocks (key size bytes each) with the private key.
     */
    private String rsaDecrypt(String data) {
        if (data == null || data.equals("")) {
            return null;
        }
        try {
            byte[] cipherBytes = Base64.getMimeDecoder().decode(data);
            int blockSize = RSA_KEY_BITS / 8;
            if (cipherBytes.length == 0 || cipherBytes.length % blockSize != 0) {
                return null;
            }
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int offset = 0; offset < cipherBytes.length; offset += blockSize) {
                out.write(cipher.doFinal(cipherBytes, offset, blockSize));
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static JsonObject status(int status, String msg) {
        JsonObject data = new JsonObject();
        data.addProperty("status", status);
        data.addProperty("msg", msg);
        return data;
    }

    /** {"encrypt_method":0,"encrypt_key_type":0,"data":"<inner JSON text>"} */
    private static String plainReply(JsonObject data) {
        JsonObject reply = new JsonObject();
        reply.addProperty("encrypt_method", 0);
        reply.addProperty("encrypt_key_type", 0);
        reply.addProperty("data", new Gson().toJson(data));
        return StubServer.toJson(reply);
    }

    private static JsonObject parseObject(String text) {
        if (text == null) {
            return null;
        }
        try {
            JsonElement element = JsonParser.parseString(text.trim());
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
