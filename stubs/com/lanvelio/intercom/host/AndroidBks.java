// Stand-in for Android's platform BKS keystore: BouncyCastle's BKS under libcore's KeyStoreSpi rule
// "Allow access to entries with no password" (the host JDK's KeyStoreSpi throws instead): getEntry
// and setEntry of secret keys with a null ProtectionParameter.
package com.lanvelio.intercom.host;

import java.security.*;
import org.bouncycastle.jcajce.provider.keystore.bc.BcKeyStoreSpi;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class AndroidBks extends BcKeyStoreSpi.Std {
  static void install() {
    Security.addProvider(new BouncyCastleProvider());
    Provider p = new Provider("AndroidBKS", "1", "BKS as on Android") {};
    p.put("KeyStore.BKS", AndroidBks.class.getName());
    Security.insertProviderAt(p, 1);
  }

  @Override
  public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter pp) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException {
    if (pp == null && engineIsKeyEntry(alias) && engineGetKey(alias, null) instanceof javax.crypto.SecretKey k) return new KeyStore.SecretKeyEntry(k);
    return super.engineGetEntry(alias, pp);
  }

  @Override
  public void engineSetEntry(String alias, KeyStore.Entry e, KeyStore.ProtectionParameter pp) throws KeyStoreException {
    if (pp == null && e instanceof KeyStore.SecretKeyEntry s) engineSetKeyEntry(alias, s.getSecretKey(), null, null);
    else super.engineSetEntry(alias, e, pp);
  }
}
