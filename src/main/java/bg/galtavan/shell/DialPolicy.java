/*
 * Accepts a plus-prefixed phone of 9 to 15 digits not starting with zero, and a null or at most
 * 128-character request id.
 */
package bg.galtavan.shell;

final class DialPolicy {
  static boolean valid(String phone, String requestId) {
    return phone != null
        && phone.matches("\\+[1-9][0-9]{8,14}")
        && (requestId == null || requestId.matches("[A-Za-z0-9:_-]{0,128}"));
  }
}
