/*
 * Applies cipher-block chaining to a wrapped block cipher, one block per processBlock call. init
 * records the direction, copies an IV when the parameters carry one, resets the chaining vector
 * and hands the inner parameters to the wrapped cipher. Encryption XORs each plaintext block into
 * the vector, encrypts it, and keeps the ciphertext as the next vector. Decryption decrypts, XORs
 * with the vector, then makes the saved input ciphertext the next vector. Blocks must be fed in
 * stream order after init or reset, because the vector carries state between calls.
 */
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * Implementation of Cipher-Block Chaining (CBC) mode.
 * Wraps an existing BlockCipher.
 */
public final class CbcBlockCipher implements BlockCipher {
    private byte[] iv, cbcVector, savedBlock;
    private int blockSize;
    private BlockCipher cipher = null;
    private boolean encrypting;

    public CbcBlockCipher(BlockCipher baseCipher) {
        this.cipher = baseCipher;
        // The block size is read once here, and all three buffers are sized to it.
        blockSize = baseCipher.getBlockSize();
        iv = new byte[blockSize];
        cbcVector = new byte[blockSize];
        savedBlock = new byte[blockSize];
    }

    public final void init(boolean encrypting, CipherParameters params) {
        this.encrypting = encrypting;

        if (params instanceof ParametersWithIV) {
            // A wrong-length IV throws before iv or the chaining vector change.
            if (((ParametersWithIV) params).getIV().length != blockSize) {
                throw new IllegalArgumentException("initialisation vector must be the same length as block size");
            }
            System.arraycopy(((ParametersWithIV) params).getIV(), 0, iv, 0, ((ParametersWithIV) params).getIV().length);
            reset();
            cipher.init(encrypting, ((ParametersWithIV) params).getParameters());
        } else {
            // Without an IV, reset restores the vector from whatever iv an earlier init stored.
            reset();
            cipher.init(encrypting, params);
        }
    }

    public final String getAlgorithmName() {
        return cipher.getAlgorithmName() + "/CBC";
    }

    public final int getBlockSize() {
        return cipher.getBlockSize();
    }

    public final int processBlock(byte[] in, int inOff, byte[] out, int outOff) {
        if (encrypting) {
            if(inOff + blockSize > in.length) {
                throw new DataLengthException("input buffer too short");
            }
            // CBC: XOR plaintext with IV, then encrypt
            for (int i = 0; i < blockSize; i++) {
                cbcVector[i] ^= in[inOff + i];
            }
            int len = cipher.processBlock(cbcVector, 0, out, outOff);
            // The ciphertext becomes the vector, so the next plaintext block is chained to this
            // one.
            System.arraycopy(out, outOff, cbcVector, 0, cbcVector.length);
            return len;
        } else {
            if(inOff + blockSize > in.length) {
                throw new DataLengthException("input buffer too short");
            }

            // CBC: Decrypt input, then XOR with previous ciphertext block (IV)
            System.arraycopy(in, inOff, savedBlock, 0, blockSize);
            // The ciphertext was copied to savedBlock first, so it survives when out overlaps in.
            int len = cipher.processBlock(in, inOff, out, outOff);
            for (int i = 0; i < blockSize; i++) {
                out[outOff + i] ^= cbcVector[i];
            }
            // The swap makes the saved ciphertext the next vector and reuses the old vector array
            // as scratch space.
            byte[] temp = cbcVector;
            cbcVector = savedBlock;
            savedBlock = temp;
            return len;
        }
    }

    public final void reset() {
        System.arraycopy(iv, 0, cbcVector, 0, iv.length);
        cipher.reset();
    }
}
