/*
 * Validates request ids and cleans recognized text before the speech bridge sends it to the page.
 */
package bg.galtavan.shell;

final class NativeSpeechPolicy {
    private static final int MAX_TEXT = 300;

    static boolean request(String value) {
        // One to 128 ASCII letters, digits, colons, underscores or hyphens; null is rejected.
        return value != null && value.matches("[A-Za-z0-9:_-]{1,128}");
    }

    static String text(String value) {
        if (value == null) return null;
        String safe = value.replaceAll("[\\p{Cc}\\p{Cf}]+", " ")
                .replaceAll("\\s+", " ").trim();
        if (safe.isEmpty()) return null;
        // Cuts to 300 UTF-16 units, dropping a trailing high surrogate, so a 301-unit string with
        // one at index 299 keeps 299.
        int count = Math.min(MAX_TEXT, safe.length());
        return safe.substring(0, count < safe.length()
                && Character.isHighSurrogate(safe.charAt(count - 1)) ? count - 1 : count);
    }
}
