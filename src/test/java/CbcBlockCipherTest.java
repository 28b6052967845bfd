/*
 * Tests the project's CbcBlockCipher over Bouncy Castle's AES, wrapped in the project's
 * BlockCipher interface. The ciphertext must match the JDK's AES/CBC/NoPadding and decrypt back.
 * reset must restart the chain from the IV, and init and processBlock must reject a wrong IV
 * length or too little input.
 */
import static org.junit.Assert.assertArrayEquals;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.junit.Test;

public class CbcBlockCipherTest {
    /**
     * A 16-byte key selects AES-128, the IV matches the 16-byte block, and PLAIN is exactly 48
     * bytes, three blocks, as NoPadding requires.
     */
    private static final byte[] KEY = "0123456789abcdef".getBytes();
    private static final byte[] IV = "fedcba9876543210".getBytes();
    private static final byte[] PLAIN = "three blocks of sixteen bytes each, 48 in all!!!".getBytes();

    /** Adapts Bouncy Castle's AES to the project's BlockCipher interface. */
    private static BlockCipher aes() {
        // The adapter forwards each call unchanged to the engine.
        final org.bouncycastle.crypto.BlockCipher e = AESEngine.newInstance();
        return new BlockCipher() {
            public void init(boolean forEncryption, CipherParameters params) { e.init(forEncryption, params); }
            public String getAlgorithmName() { return e.getAlgorithmName(); }
            public int getBlockSize() { return e.getBlockSize(); }
            public int processBlock(byte[] in, int inOff, byte[] out, int outOff) { return e.processBlock(in, inOff, out, outOff); }
            public void reset() { e.reset(); }
        };
    }

    private static CbcBlockCipher cbc(boolean encrypting, byte[] iv) {
        CbcBlockCipher c = new CbcBlockCipher(aes());
        c.init(encrypting, new ParametersWithIV(new KeyParameter(KEY), iv));
        return c;
    }

    private static byte[] run(CbcBlockCipher c, byte[] in) {
        byte[] out = new byte[in.length];
        // Blocks are fed one call at a time at matching offsets, so the chaining state must carry
        // between calls; in.length must be a multiple of 16.
        for (int off = 0; off < in.length; off += 16) {
            c.processBlock(in, off, out, off);
        }
        return out;
    }

    @Test
    public void encryptsLikeJdkAndDecryptsBack() throws Exception {
        Cipher jdk = Cipher.getInstance("AES/CBC/NoPadding");
        jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
        byte[] ct = run(cbc(true, IV), PLAIN);
        // Equal output to the JDK over three blocks shows each block is chained to the previous
        // ciphertext, starting from the IV.
        assertArrayEquals(jdk.doFinal(PLAIN), ct);
        assertArrayEquals(PLAIN, run(cbc(false, IV), ct));
    }

    @Test
    public void resetRestartsChainFromIv() {
        CbcBlockCipher c = cbc(true, IV);
        byte[] first = new byte[16], again = new byte[16];
        c.processBlock(PLAIN, 0, first, 0);
        // After reset the chain is back at the IV, so the same first block encrypts to the same
        // bytes.
        c.reset();
        c.processBlock(PLAIN, 0, again, 0);
        assertArrayEquals(first, again);
    }

    @Test(expected = IllegalArgumentException.class)
    public void rejectsIvOfWrongLength() {
        // An 8-byte IV does not match the 16-byte block, and init must throw.
        cbc(true, new byte[8]);
    }

    @Test(expected = DataLengthException.class)
    public void encryptRejectsShortInput() {
        // From offset 8 a 20-byte array holds only 12 bytes, less than one block.
        cbc(true, IV).processBlock(new byte[20], 8, new byte[16], 0);
    }

    @Test(expected = DataLengthException.class)
    public void decryptRejectsShortInput() {
        // Decryption checks the length as well: 15 bytes are one short of a block.
        cbc(false, IV).processBlock(new byte[15], 0, new byte[16], 0);
    }
}
