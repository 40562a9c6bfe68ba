/*
 * Keeps AES keys for named entries in a password-protected BKS key store file in the app's files
 * directory, and converts them to and from the access-code text that people read and type. Every
 * change to an entry is followed by saveKeyStore, which rewrites the whole file. Checked
 * exceptions from the key store and the streams are rethrown unchanged through sneakyThrow, so
 * callers need not declare them. The server's own secret lives under a separate alias and is
 * created the first time it is requested.
 */
package com.lanvelio.intercom;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;

import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import smjni.jnigen.ExposeToNative;

@ExposeToNative
public final class SecurityManager {
   public final KeyStore keyStore;
   public final File keyStoreFile;
   public final char[] password;
   public final SharedPreferences preferences;

   public SecurityManager(MainActivity activity) {
      try {
         this.keyStore = KeyStore.getInstance("BKS");
         this.keyStoreFile = new File(activity.getFilesDir(), "keystore.bks");
         this.password = "KEYSTORE_PASSWORD".toCharArray();
         this.preferences = PreferenceManager.getDefaultSharedPreferences(activity);

         try {
            FileInputStream keyStoreInput = new FileInputStream(this.keyStoreFile);
            Throwable cause = null;

            try {
               this.keyStore.load(keyStoreInput, this.password);
            } catch (Throwable e) {
               cause = e;
               throw e;
            } finally {
               // closeFinally closes the stream. If loading failed, a failure while closing is
               // attached to that cause instead of replacing it.
               CloseableKt.closeFinally(keyStoreInput, cause);
            }
         } catch (IOException e) {
            // Missing or unreadable store: start over with an empty one
            this.keyStore.load(null, null);
            // Saving at once creates the file, so the next start loads it instead of starting over
            // again.
            this.saveKeyStore();
         }
      } catch (Throwable thrown) {
         // Every failure leaves the constructor as the same exception it was; sneakyThrow never
         // returns.
         throw sneakyThrow(thrown);
      }
   }

   public final void setKey(String name, String keyString) {
      try {
         // A malformed code gives null, which checkNotNull turns into a NullPointerException
         // before anything is stored.
         byte[] keyBytes = stringToKey(keyString);
         Intrinsics.checkNotNull(keyBytes);
         // setKey, getKey and deleteKey all build the alias with this same prefix, so a name
         // refers to the same entry in each.
         String key = "com.lanvelio.intercom/".concat(name);
         SecretKeySpec spec = new SecretKeySpec(keyBytes, "AES");
         KeyStore.SecretKeyEntry entry = new KeyStore.SecretKeyEntry(spec);
         this.keyStore.setEntry(key, entry, null);
         this.saveKeyStore();
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   public final void deleteKey(String name) {
      try {
         String key = "com.lanvelio.intercom/".concat(name);
         this.keyStore.deleteEntry(key);
         this.saveKeyStore();
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   public final String getKey(String name) {
      try {
         String key = "com.lanvelio.intercom/".concat(name);
         KeyStore.Entry entry = this.keyStore.getEntry(key, null);
         KeyStore.SecretKeyEntry secretEntry = entry instanceof KeyStore.SecretKeyEntry ? (KeyStore.SecretKeyEntry)entry : null;
         byte[] keyBytes = secretEntry == null ? null : secretEntry.getSecretKey().getEncoded();
         String keyString;
         // The result is null when nothing is stored under the alias or when the entry there is
         // not a secret key.
         return keyBytes != null && (keyString = keyToString(keyBytes)) != null ? keyString : null;
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   public final void saveKeyStore() {
      try {
         FileOutputStream keyStoreOutput = new FileOutputStream(this.keyStoreFile);
         Throwable cause = null;

         try {
            // The whole store is written each time, replacing the previous contents of the file.
            this.keyStore.store(keyStoreOutput, this.password);
         } catch (Throwable e) {
            cause = e;
            throw e;
         } finally {
            CloseableKt.closeFinally(keyStoreOutput, cause);
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Reads an access code back into key bytes. Case, dashes and spaces are ignored. Returns null
    * unless exactly 32 hex digits remain.
    */
   public static final byte[] stringToKey(String keyString) {
      // Example: eight groups such as "1a2b-3c4d ..." lose their separators and leave 32 digits.
      // Each even index fills the high nibble of key[i / 2] and the following odd index fills the
      // low nibble, so "1a" becomes 0x1A.
      String hex = keyString.replace("-", "").replace(" ", "");
      if (hex.length() != 32)
         return null;
      byte[] key = new byte[16];
      for (int i = 0; i < 32; i++) {
         int digit = Character.digit(hex.charAt(i), 16);
         // A single character that is not a hex digit rejects the whole code.
         if (digit < 0)
            return null;
         key[i / 2] |= (byte) (i % 2 == 0 ? digit << 4 : digit);
      }
      return key;
   }

   /** The access code people read, type and scan: uppercase hex in groups of 4, "1A2B-3C4D-...". */
   public static final String keyToString(byte[] key) {
      StringBuilder code = new StringBuilder();
      for (int i = 0; i < key.length; i++) {
         // A dash goes before every even index after the first, so every two bytes form four
         // digits. A 16-byte key gives 8 groups, which is 39 characters.
         if (i > 0 && i % 2 == 0)
            code.append('-');
         // Masking keeps the value in 0..255, so each byte prints as exactly two digits.
         code.append(String.format("%02X", key[i] & 0xFF));
      }
      return code.toString();
   }

   /** A fresh random AES-128 key. */
   public static final byte[] generateKey() {
      try {
         KeyGenerator generator = KeyGenerator.getInstance("AES");
         // 128 bits is 16 bytes, which keyToString turns into the 8-group code that stringToKey
         // reads back.
         generator.init(128);
         return generator.generateKey().getEncoded();
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * The server's own access code. The key stored under the server alias is returned if there is
    * one; otherwise a new key is generated, stored and saved first.
    */
   public static String getOrGenerateSecret(Function0<SecurityManager> securityManager) {
      try {
         SecurityManager sm = securityManager.invoke();
         // This alias does not start with the com.lanvelio.intercom/ prefix, so no name passed to
         // setKey, getKey or deleteKey reaches this entry.
         String alias = "com.example.intercom.self/ServerPassword";
         KeyStore.Entry entry = sm.keyStore.getEntry(alias, null);
         // An existing secret is returned as it is; a new one is generated only when none exists,
         // so the code stays the same across calls.
         if (entry instanceof KeyStore.SecretKeyEntry)
            return keyToString(((KeyStore.SecretKeyEntry) entry).getSecretKey().getEncoded());
         byte[] key = generateKey();
         SecretKeySpec spec = new SecretKeySpec(key, "AES");
         sm.keyStore.setEntry(alias, new KeyStore.SecretKeyEntry(spec), null);
         sm.saveKeyStore();
         return keyToString(key);
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The unchecked cast lets a checked exception escape without being declared. The return type
      // exists only so callers can write throw.
      throw (T) thrown;
   }
}
