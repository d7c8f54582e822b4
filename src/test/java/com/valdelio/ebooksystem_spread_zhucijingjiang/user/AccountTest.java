/*
 * Drives UserManager against StubServer: registration, local sign-out, login, charging a card,
 * remote logout and refused requests. Separate tests check the MCrypt, RSA and MD5 helpers on
 * their own. User ids, names and card ids are built from System.nanoTime, so repeated runs do not
 * collide in the server's stored accounts and cards. register starts StubServer itself.
 * UserManager keeps the current user and the last error between calls, and the assertions read
 * those.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.user;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.valdelio.ebooksystem_spread_zhucijingjiang.AppTestCase;
import com.valdelio.ebooksystem_spread_zhucijingjiang.crypt.MCrypt;
import com.valdelio.ebooksystem_spread_zhucijingjiang.crypt.MD5;
import com.valdelio.ebooksystem_spread_zhucijingjiang.crypt.RSA;
import com.valdelio.ebooksystem_spread_zhucijingjiang.user.logic.UserInfo;
import com.valdelio.ebooksystem_spread_zhucijingjiang.user.logic.UserManager;
import com.valdelio.ebooksystem_spread_zhucijingjiang.utils.DeviceUtil;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;

import javax.crypto.Cipher;

import stubserver.StubServer;

public class AccountTest extends AppTestCase {

    @Test
    public void accountIsRegisteredLoggedInChargedAndLoggedOut() throws Exception {
        // J34
        UserManager users = UserManager.getInstance(app());
        String device = DeviceUtil.getDeviceID(app());
        UserInfo registered = register("s3cret");
        assertEquals(registered.username, users.getCurUser(app()).username);
        // Clearing the current user means the login below must set it again.
        users.setCurUser(app(), null);

        UserInfo login = new UserInfo();
        login.username = registered.username;
        login.password = "s3cret";
        assertTrue(users.userLogin(app(), device, login));
        UserInfo current = users.getCurUser(app());
        assertEquals(registered.userId, current.userId);
        assertEquals("Reader", current.nickname);
        // A fresh login returns balance "0" from the server.
        assertEquals("0", current.balance);

        String card = "card-" + System.nanoTime();
        // The card is marked paid for 50 before charging, so a successful charge sets the stored
        // user's balance to "50".
        StubServer.markCardPaid(card, 50);
        assertTrue(users.userCharge(app(), device, current, card));
        assertEquals("50", users.getCurUser(app()).balance);

        StubServer.clearRequests();
        assertTrue(users.userLogout(app(), device, current));
        // After success the last error is reset to empty, and the request log shows the logout
        // call reached the server.
        assertEquals("", users.getLastError());
        assertTrue(StubServer.requests().stream().anyMatch(r -> r.pathAndQuery().endsWith("c=passportctrl&m=logout")));
    }

    @Test
    public void wrongPasswordAndUnpaidCardAreRefused() throws Exception {
        UserManager users = UserManager.getInstance(app());
        String device = DeviceUtil.getDeviceID(app());
        UserInfo registered = register("right-one");

        UserInfo login = new UserInfo();
        login.username = registered.username;
        login.password = "wrong-one";
        assertFalse(users.userLogin(app(), device, login));
        assertEquals("wrong user name or password", users.getLastError());
        // A failed login leaves the user that registration set as current untouched.
        assertEquals(registered.userId, users.getCurUser(app()).userId);

        assertFalse(users.userCharge(app(), device, users.getCurUser(app()), "card-unpaid-" + System.nanoTime()));
        assertTrue(users.getLastError().startsWith("card is not paid"));
        // The refused charge leaves the balance as registration left it, empty, unlike the "0" a
        // login sets.
        assertEquals("", users.getCurUser(app()).balance);
    }

    @Test
    public void mcryptWithMd5KeyAndIvRoundTrips() throws Exception {
        // The key is the MD5 hex of the password, and the IV is the MD5 hex of that key, so both
        // derive from one secret.
        String key = MD5.stringMD5("s3cret");
        MCrypt mcrypt = new MCrypt();
        mcrypt.setSecretKey(key);
        mcrypt.setIv(MD5.stringMD5(key));
        String text = "{\"user_name\":\"读者\",\"card_id\":\"0123456789abcdef\"}";

        byte[] encrypted = mcrypt.encrypt(text);
        // Output always comes in whole 16-byte blocks, so the plaintext is padded.
        assertEquals(0, encrypted.length % 16);
        assertFalse(new String(encrypted, StandardCharsets.ISO_8859_1).contains("card_id"));
        // decrypt takes a hex string, so the raw bytes go through bytesToHex first.
        byte[] decrypted = mcrypt.decrypt(MCrypt.bytesToHex(encrypted));
        assertEquals(encrypted.length, decrypted.length);
        // The decrypted bytes keep the padding, with the same length as the ciphertext; trim()
        // removes the trailing pad bytes before comparing.
        assertEquals(text, new String(decrypted, "UTF-8").trim());
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", MD5.stringMD5(""));
    }

    @Test
    public void rsaEncryptionOpensWithThePrivateKey() throws Exception {
        // A 1024-bit key gives 128-byte RSA blocks; the public key is passed as Base64 of its
        // encoded form.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        String keyBody = Base64.encodeToString(pair.getPublic().getEncoded(), Base64.DEFAULT);
        char[] filler = new char[300];
        Arrays.fill(filler, 'x');
        // The text is 331 UTF-8 bytes, since the two CJK characters take 6 bytes. PKCS#1 padding
        // fits at most 117 bytes in a block, so encryptByPublic must split the text into at least
        // three blocks.
        String text = "{\"user_name\":\"读者\",\"pwd\":\"" + new String(filler) + "\"}";

        byte[] encrypted = Base64.decode(RSA.encryptByPublic(keyBody, text), Base64.DEFAULT);
        assertEquals(0, encrypted.length % 128);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        // Each 128-byte block is decrypted on its own and the bytes are joined before UTF-8
        // decoding, so a character split across blocks still decodes.
        for (int offset = 0; offset < encrypted.length; offset += 128) {
            plain.write(cipher.doFinal(encrypted, offset, 128));
        }
        assertEquals(text, plain.toString("UTF-8"));
    }

    @Test
    public void fileMd5MatchesKnownContent() throws Exception {
        File file = new File(app().getFilesDir(), "md5-check.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("hello world".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("5eb63bbbe01eeed093cb22bb8f5acdc3", MD5.fileMD5(file.getAbsolutePath()));
        // A missing file yields null rather than an exception.
        assertNull(MD5.fileMD5(new File(app().getFilesDir(), "missing.txt").getAbsolutePath()));
    }

    /**
     * Registers a new user with unique id and name and the given password; a successful
     * registration also makes it the current user, as the first test checks.
     */
    private UserInfo register(String password) {
        StubServer.start();
        UserInfo user = new UserInfo();
        user.userId = "u" + System.nanoTime();
        user.username = "reader" + System.nanoTime();
        user.nickname = "Reader";
        user.password = password;
        assertTrue(UserManager.getInstance(app()).userRegistration(app(), DeviceUtil.getDeviceID(app()), user));
        return user;
    }
}
