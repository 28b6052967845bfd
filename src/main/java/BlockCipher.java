import org.bouncycastle.crypto.CipherParameters;

/**
 * Base interface for a symmetric key block cipher.
 */
public interface BlockCipher {
    /**
     * Initializes the cipher.
     * @param forEncryption True for encryption, false for decryption.
     * @param params The key parameters.
     */
    public void init(boolean forEncryption, CipherParameters params);

    /**
     * Returns the algorithm name.
     */
    public String getAlgorithmName();

    /**
     * Returns the underlying block size.
     */
    public int getBlockSize();

    /**
     * Processes a single block of data.
     * @param in The input buffer.
     * @param inOff The offset into 'in' to read from.
     * @param out The output buffer.
     * @param outOff The offset into 'out' to write to.
     * @return The number of bytes processed.
     */
    public int processBlock(byte[] in, int inOff, byte[] out, int outOff);

    /**
     * Resets the cipher to the initial state.
     */
    public void reset();
}
