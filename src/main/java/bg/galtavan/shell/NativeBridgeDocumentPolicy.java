/*
 * Issues a random 32-byte proof, keeps returning it until invalidate, and accepts a candidate only
 * when it equals the current proof. Every method is synchronized, so issue, invalidate and accepts
 * never interleave.
 */
package bg.galtavan.shell;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

/** One unpredictable proof per loaded main document, checked before every UI effect. */
final class NativeBridgeDocumentPolicy {
  private final SecureRandom random = new SecureRandom();
  private volatile String proof;

  synchronized String issue() {
    if (proof == null) {
      byte[] value = new byte[32];
      random.nextBytes(value);
      // 32 bytes encode to 43 unpadded characters, matching the length check in accepts.
      proof = Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }
    return proof;
  }

  synchronized void invalidate() {
    proof = null;
  }

  synchronized boolean accepts(String candidate) {
    String current = proof;
    // MessageDigest.isEqual compares without exiting at the first differing byte. A null proof,
    // before issue or after invalidate, rejects everything.
    return current != null
        && candidate != null
        && candidate.length() == 43
        && MessageDigest.isEqual(
            current.getBytes(StandardCharsets.US_ASCII),
            candidate.getBytes(StandardCharsets.US_ASCII));
  }
}
