/*
 * Tests OfflineCipher through a temporary file. encrypt seals the plaintext in CHUNK-sized pieces,
 * adding TAG bytes per chunk, and read decrypts any byte range by plaintext offset. The size
 * limit, cancellation, swapped chunks and read arguments that don't fit the target are expected to
 * be refused.
 */
package com.syrovia.clientes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class OfflineCipherTest {
    private final SecretKey key = new SecretKeySpec(new byte[16], "AES");
    private final byte[] prefix = {1, 2, 3, 4, 5, 6, 7, 8};

    /**
     * Encrypts into memory with a 1 MiB limit and a callback that never cancels. It expects the
     * returned count to equal the input length, then writes the result to a file for
     * RandomAccessFile.
     */
    private File sealed(byte[] plain) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertEquals(plain.length, OfflineCipher.encrypt(new ByteArrayInputStream(plain), out, key, prefix, "song", 1 << 20, () -> true));
        File file = File.createTempFile("offline", ".enc");
        Files.write(file.toPath(), out.toByteArray());
        return file;
    }

    @Test
    public void readsAcrossAChunkBoundaryAndRejectsAMovedChunk() throws Exception {
        byte[] plain = new byte[2 * OfflineCipher.CHUNK];
        for (int i = 0; i < plain.length; i++) plain[i] = (byte) (i * 7);
        File file = sealed(plain);
        int sealedChunk = OfflineCipher.CHUNK + OfflineCipher.TAG;
        // Input of exactly two chunks is expected to give exactly 2 * (CHUNK + TAG) bytes, with
        // nothing else in the file.
        assertEquals(2 * sealedChunk, file.length());
        byte[] target = new byte[50];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            assertEquals(50, OfflineCipher.read(in, key, prefix, "song", plain.length, 65510, target, 0, 50));
            assertArrayEquals(Arrays.copyOfRange(plain, 65510, 65560), target);
            // A read that starts 10 bytes before the end returns 10 instead of 50, and a read that
            // starts at the end returns -1.
            assertEquals(10, OfflineCipher.read(in, key, prefix, "song", plain.length, plain.length - 10, target, 0, 50));
            assertEquals(-1, OfflineCipher.read(in, key, prefix, "song", plain.length, plain.length, target, 0, 50));
        }
        // The two sealed chunks swap places.
        byte[] bytes = Files.readAllBytes(file.toPath());
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // Writing the second sealed chunk first and the first one after it leaves every byte
            // of each chunk intact. Even so, decrypting at the moved position is expected to fail
            // the tag check.
            out.write(bytes, sealedChunk, sealedChunk);
            out.write(bytes, 0, sealedChunk);
        }
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            OfflineCipher.read(in, key, prefix, "song", plain.length, 70000, target, 0, 1);
            fail();
        } catch (AEADBadTagException moved) {
            // expected
        }
    }

    @Test
    public void refusesOverLimitCancelledAndInvalidRequests() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            OfflineCipher.encrypt(new ByteArrayInputStream(new byte[11]), out, key, prefix, "song", 10, () -> true);
            fail();
        } catch (IOException over) {
            assertEquals("El audio supera el límite de descarga.", over.getMessage());
        }
        try {
            OfflineCipher.encrypt(new ByteArrayInputStream(new byte[11]), out, key, prefix, "song", 100, () -> false);
            fail();
        } catch (IOException cancelled) {
            assertEquals("Descarga cancelada o autorización vencida.", cancelled.getMessage());
        }
        // Neither refused encrypt call is expected to have written any bytes to out.
        assertEquals(0, out.size());
        try (RandomAccessFile in = new RandomAccessFile(sealed(new byte[5]), "r")) {
            // Target offset 2 plus count 3 runs past the 4-byte array, and read is expected to
            // refuse this with its own message.
            OfflineCipher.read(in, key, prefix, "song", 5, 0, new byte[4], 2, 3);
            fail();
        } catch (IOException invalid) {
            assertEquals("Lectura inválida.", invalid.getMessage());
        }
    }
}
