/*
 * Encrypts audio in 64 KiB chunks with AES-GCM, sealing each chunk on its own so any part of the
 * file can be decrypted without reading what comes before it. encrypt reads the plaintext into
 * full chunks and writes each ciphertext, which is the plaintext plus a 16-byte tag, straight
 * after the previous one. read finds the chunk for a plaintext position at file offset
 * chunk*(CHUNK+TAG) and decrypts only the chunks that cover the request. Both go through crypt, so
 * the key, nonce prefix and audioId used to write a file must also be used to read it.
 */
package com.syrovia.clientes;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class OfflineCipher {
    public static final int CHUNK = 64 * 1024;
    public static final int TAG = 16;
    public static byte[] crypt(int mode, SecretKey key, byte[] noncePrefix, String audioId, int chunk, byte[] input) throws Exception {
        // The 12-byte nonce is the prefix followed by the big-endian chunk index, so the prefix
        // must fill 8 bytes for the index to land in the last four; chunk 3 ends in 00 00 00 03. A
        // prefix longer than 8 bytes overflows the buffer and throws.
        byte[] nonce = ByteBuffer.allocate(12).put(noncePrefix).putInt(chunk).array();
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(mode, key, new GCMParameterSpec(128, nonce));
        // The additional data ties each ciphertext to its audio id and chunk index, so a chunk
        // moved to another position or file fails the tag check and doFinal throws.
        c.updateAAD((audioId + ":" + chunk).getBytes("UTF-8"));
        return c.doFinal(input);
    }
    public static long encrypt(InputStream in, OutputStream out, SecretKey key, byte[] noncePrefix, String audioId, long maxPlain, BooleanSupplier active) throws Exception {
        byte[] plain = new byte[CHUNK]; long total = 0; int index = 0;
        while(true){
            int length = 0;
            // A single read may return fewer bytes than asked, so this loops until the buffer is
            // full or the stream ends; read relies on every chunk except the last being exactly
            // CHUNK bytes.
            while(length < plain.length){ int n = in.read(plain, length, plain.length - length); if(n == -1) break; length += n; }
            // An empty stream, or one whose length is an exact multiple of CHUNK, ends here
            // without writing an empty chunk.
            if(length == 0) return total;
            if(!active.getAsBoolean()) throw new IOException("Descarga cancelada o autorización vencida.");
            // The limit is checked before the chunk is written, so the chunk that crosses it is
            // never written, but earlier chunks already are in out.
            total += length; if(total > maxPlain) throw new IOException("El audio supera el límite de descarga.");
            out.write(crypt(Cipher.ENCRYPT_MODE, key, noncePrefix, audioId, index++, Arrays.copyOf(plain, length)));
            // A short chunk can only come from the end of the stream, so nothing more is read.
            if(length < plain.length) return total;
        }
    }
    public static int read(RandomAccessFile file, SecretKey key, byte[] noncePrefix, String audioId, long plainSize, long position, byte[] target, int offset, int length) throws Exception {
        if(position < 0 || offset < 0 || length < 0 || offset > target.length - length) throw new IOException("Lectura inválida.");
        if(length == 0) return 0;
        // The request is clipped to plainSize; with plainSize 100000, position 99990 and length
        // 50, want is 10.
        if(position >= plainSize) return -1; int want = (int)Math.min(length, plainSize - position); int done = 0;
        while(done < want){
            // For position 70000, chunk is 1 and inside is 4464; the seek below goes to 65552, the
            // start of the second sealed chunk.
            long absolute = position + done; int chunk = (int)(absolute / CHUNK); int inside = (int)(absolute % CHUNK);
            // Only the last chunk is short; with plainSize 100000, chunk 1 holds 34464 bytes, so
            // 34480 bytes are read with the tag.
            int plainLength = (int)Math.min(CHUNK, plainSize - (long)chunk * CHUNK);
            byte[] encrypted = new byte[plainLength + TAG]; file.seek((long)chunk * (CHUNK + TAG)); file.readFully(encrypted);
            byte[] plain = crypt(Cipher.DECRYPT_MODE, key, noncePrefix, audioId, chunk, encrypted);
            int available = Math.min(want - done, plainLength - inside); System.arraycopy(plain, inside, target, offset + done, available);
            // The decrypted copy is zeroed once its bytes are in target, and the loop moves on to
            // the next chunk if the range crosses a boundary.
            Arrays.fill(plain, (byte)0); done += available;
        }
        return done;
    }
}
