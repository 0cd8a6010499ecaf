/*
 * Tests KeyStoreHelper's AES helpers against the Android keystore. Strings and byte arrays survive
 * an encrypt and decrypt round trip under a named IV. deleteKey removes the aesKey alias, after
 * which earlier ciphertext no longer decrypts but newly encrypted values do.
 */
package com.jaltetix.m00.oscard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import com.jaltetix.m00.oscard.main.KeyStoreHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyStore;

public class KeyStoreHelperTest extends AppTest {

    /** Text and byte round trips, "" for "", and after deleteKey old values are gone and new ones work. */
    @Test
    public void roundTripsAndDeleteKey() throws Exception {
        KeyStoreHelper helper = KeyStoreHelper.getInstance(RuntimeEnvironment.getApplication());
        String text = helper.encryptAES("{\"name\":\"王大明\"}", "laborAccount_IV");
        assertNotEquals("{\"name\":\"王大明\"}", text);
        assertEquals("{\"name\":\"王大明\"}", helper.decryptAES(text, "laborAccount_IV"));
        byte[] photo = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2};
        byte[] sealed = helper.encryptAES(photo, "photo_IV");
        assertArrayEquals(photo, helper.decryptAES(sealed, "photo_IV"));
        assertEquals("", helper.decryptAES("", "token_IV"));

        helper.deleteKey();
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        assertFalse(keyStore.containsAlias("aesKey"));
        // After the key is deleted, the two overloads fail differently. The string form returns an
        // empty string, while the byte form throws IllegalStateException.
        assertEquals("", helper.decryptAES(text, "laborAccount_IV"));
        assertThrows(IllegalStateException.class, () -> helper.decryptAES(sealed, "photo_IV"));
        // Encrypting works again with no explicit step to recreate the key.
        assertEquals("new", helper.decryptAES(helper.encryptAES("new", "token_IV"), "token_IV"));
    }
}
