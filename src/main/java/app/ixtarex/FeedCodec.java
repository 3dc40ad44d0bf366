/*
 * Turns a feed response string into text. It checks the fixed prefix, suffix and size,
 * Base64-decodes the middle, and decrypts it with AES-GCM, using the first 12 bytes as the nonce.
 * It then gunzips the plaintext through readLimited. Any failure comes out as an exception, never
 * as partial text.
 */
package app.ixtarex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Descifra (AES-GCM) y descomprime (gzip) una respuesta del feed. */
public final class FeedCodec {
  private static final String PREFIX = "pk+md", SUFFIX = "=.";
  private static final int MAX_RESPONSE = 1 << 20, MAX_BODY = 1 << 20;

  /**
   * AEAD es todo-o-nada: autenticación incorrecta produce error sin devolver plaintext parcial.
   */
  public static String decode(String encoded, byte[] key) throws Exception {
    if (encoded.length() > MAX_RESPONSE || !encoded.startsWith(PREFIX) || !encoded.endsWith(SUFFIX))
      throw new IOException("Formato de respuesta desconocido");
    byte[] body = Base64.getDecoder().decode(encoded.substring(PREFIX.length(), encoded.length() - SUFFIX.length()));
    // 28 bytes is the 12-byte nonce plus the 16-byte tag implied by the 128-bit tag length, so
    // anything shorter cannot hold even an empty ciphertext.
    if (body.length < 28) throw new IOException("Respuesta incompleta");
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
        new GCMParameterSpec(128, Arrays.copyOfRange(body, 0, 12)));
    // La compresión no autenticada se acota después de verificar GCM completo.
    try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(cipher.doFinal(body, 12, body.length - 12)))) {
      return readLimited(in);
    }
  }

  /**
   * Lee el flujo completo como UTF-8; la lectura se detiene apenas excede {@value #MAX_BODY} bytes.
   */
  static String readLimited(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8_192];
    for (int n; (n = in.read(buffer)) != -1;) {
      // The check runs before each write, so the buffer never grows past MAX_BODY: a stream of
      // exactly 1,048,576 bytes is accepted, and one byte more throws.
      if (out.size() + n > MAX_BODY) throw new IOException("Respuesta mayor a 1 MB");
      out.write(buffer, 0, n);
    }
    return new String(out.toByteArray(), StandardCharsets.UTF_8);
  }
}
