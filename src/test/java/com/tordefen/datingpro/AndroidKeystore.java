/*
 * Keeps one AES key in a static field that both nested services share: Generator fills it with
 * fresh random bytes, and Store hands it back for any alias until an entry is deleted. The
 * constructor registers both classes by name, so the JCA can create them when asked for the
 * KeyStore type AndroidKeyStore or an AES KeyGenerator from this provider.
 */
package com.tordefen.datingpro;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * The Android Keystore, which Robolectric lacks: the one AES key that the app makes, kept in
 * memory for the test run as a device keeps it. AppHarness installs it.
 */
public class AndroidKeystore extends Provider {
    /**
     * Shared by every Store and Generator instance. It is null until a key is generated or after
     * any entry is deleted, and each new generation replaces it.
     */
    static Key key;

    public AndroidKeystore() {
        super("AndroidKeyStore", 1.0, "Android Keystore stand-in");
        // These are string entries of the form type.algorithm mapped to a class name; the JCA
        // creates the class reflectively, so both nested classes are public, static and have
        // default constructors.
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
    }

    public static class Store extends KeyStoreSpi {
        /**
         * Ignores both alias and password: every alias yields the one key, or null if none has
         * been generated.
         */
        public Key engineGetKey(String alias, char[] password) { return key; }
        public Certificate[] engineGetCertificateChain(String alias) { return null; }
        public Certificate engineGetCertificate(String alias) { return null; }
        public Date engineGetCreationDate(String alias) { return null; }
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        /**
         * Deleting any alias clears the single key, so contains, size and isKeyEntry then report
         * nothing.
         */
        public void engineDeleteEntry(String alias) { key = null; }
        public Enumeration<String> engineAliases() { return Collections.enumeration(Collections.<String>emptyList()); }
        public boolean engineContainsAlias(String alias) { return key != null; }
        public int engineSize() { return key == null ? 0 : 1; }
        public boolean engineIsKeyEntry(String alias) { return key != null; }
        public boolean engineIsCertificateEntry(String alias) { return false; }
        public String engineGetCertificateAlias(Certificate cert) { return null; }
        public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
        /**
         * Left empty so that KeyStore.load(null) succeeds; the KeyStore wrapper refuses getKey and
         * the other calls until load has run.
         */
        public void engineLoad(InputStream stream, char[] password) { }
    }

    public static class Generator extends KeyGeneratorSpi {
        /**
         * All three init overloads ignore their key size, parameter spec and random source, so
         * requested settings have no effect on the key.
         */
        protected void engineInit(SecureRandom random) { }
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) { }
        protected void engineInit(int keysize, SecureRandom random) { }

        /**
         * Draws 16 bytes from a new SecureRandom, giving a 128-bit AES key, and stores it before
         * returning it so that Store.engineGetKey finds the same key afterwards.
         */
        protected SecretKey engineGenerateKey() {
            byte[] bytes = new byte[16];
            new SecureRandom().nextBytes(bytes);
            key = new SecretKeySpec(bytes, "AES");
            return (SecretKey) key;
        }
    }
}
