/*
 * Checks the static rules behind the shell's jobs with plain JUnit and no Robolectric runner. Each
 * case sits on one boundary, so any change that moves a limit, an exact match or a fallback fails
 * here.
 */
package bg.galtavan.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.time.Instant;

import org.junit.Test;

/** The pure rules the jobs rest on. */
public class PolicyTest {
  private static final String ORIGIN = BuildConfig.ORIGIN;
  private static final String VERSION = BuildConfig.WEB_VERSION;
  private static final String TOKEN = "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA";

  @Test
  public void originsAreCanonicalHttpsWithoutPath() {
    // Scheme and host are lowercased, and surrounding spaces and the trailing slash are dropped;
    // plain http, a path, userinfo or a query is refused with IllegalArgumentException.
    assertEquals("https://localhost:8443", OriginPolicy.origin(" HTTPS://LocalHost:8443/ "));
    for (String bad : new String[] {"http://app.example", "https://app.example/app",
        "https://user@app.example", "https://app.example/?x=1"}) {
      try {
        OriginPolicy.origin(bad);
        throw new AssertionError(bad);
      } catch (IllegalArgumentException expected) {
      }
    }
    assertTrue(OriginPolicy.same(ORIGIN, ORIGIN + "/rides?x=1"));
    assertFalse(OriginPolicy.same(ORIGIN, "https://user@app.ride-shell.example/"));
    assertFalse(OriginPolicy.same(ORIGIN, "https://app.ride-shell.example:444/"));
    // A different second argument is returned as it is; one equal to ORIGIN, or empty, gives
    // ORIGIN.
    assertEquals("https://other.example", OriginPolicy.selected(ORIGIN, "https://other.example", ORIGIN));
    assertEquals(ORIGIN, OriginPolicy.selected(ORIGIN, ORIGIN, ORIGIN));
    assertEquals(ORIGIN, OriginPolicy.selected(ORIGIN, "", ORIGIN));
  }

  @Test
  public void dialNeedsAGestureOnTheRootPageAndAnInternationalNumber() {
    String page = ORIGIN + "/?shell_version=1.1.224";
    // Dialing needs the root page, a user gesture (the last flag) and a + number; the same number
    // without a gesture or from /rides is refused, and so is +0.
    assertTrue(OriginPolicy.appDial(ORIGIN, page, "/", "tel:+359888123456", true));
    assertFalse(OriginPolicy.appDial(ORIGIN, page, "/", "tel:+359888123456", false));
    assertFalse(OriginPolicy.appDial(ORIGIN, ORIGIN + "/rides", "/", "tel:+359888123456", true));
    assertFalse(OriginPolicy.appDial(ORIGIN, page, "/", "tel:+0888123456", true));
    assertTrue(DialPolicy.valid("+359888123456", null));
    assertFalse(DialPolicy.valid("0888123456", "d1"));
    assertFalse(DialPolicy.valid("+359888123456", "bad id"));
  }

  @Test
  public void onlyTheEntryAndItsSameOriginGetsAreBundled() {
    String entry = ORIGIN + "/?shell_version=1.1.224&__app_version=" + VERSION;
    // Entry URLs may carry native_retry or native_identity, but an unknown parameter such as x
    // makes the URL no entry.
    assertTrue(InstalledWebPolicy.entry(ORIGIN, ORIGIN + "/?native_retry=2&__app_version=" + VERSION, "/", VERSION));
    assertTrue(InstalledWebPolicy.entry(ORIGIN, ORIGIN + "/?native_identity=123e4567-e89b-4d3c-a456-426614174000", "/", VERSION));
    assertFalse(InstalledWebPolicy.entry(ORIGIN, ORIGIN + "/?shell_version=1&x=2", "/", VERSION));
    // The entry maps to passenger/index.html and a script with the current ?v= to passenger/,
    // while /shared/ files keep their path; a stale v, a .. segment or a page that is not the
    // entry gives null.
    assertEquals("passenger/index.html", InstalledWebPolicy.asset(ORIGIN, "/", VERSION, entry, entry, "GET"));
    assertEquals("passenger/app.js", InstalledWebPolicy.asset(ORIGIN, "/", VERSION, entry, ORIGIN + "/app.js?v=" + VERSION, "GET"));
    assertEquals("shared/a.css", InstalledWebPolicy.asset(ORIGIN, "/", VERSION, entry, ORIGIN + "/shared/a.css", "GET"));
    assertNull(InstalledWebPolicy.asset(ORIGIN, "/", VERSION, entry, ORIGIN + "/app.js?v=old", "GET"));
    assertNull(InstalledWebPolicy.asset(ORIGIN, "/", VERSION, entry, ORIGIN + "/a/../b.js", "GET"));
    assertNull(InstalledWebPolicy.asset(ORIGIN, "/", VERSION, ORIGIN + "/rides", ORIGIN + "/app.js", "GET"));
  }

  @Test
  public void tilesNeedTheRootPageAndAZoomAndPositionInRange() {
    String page = ORIGIN + "/", base = ORIGIN + "/map-tiles/plovdiv/6048baf264537d7b/";
    // The /map-tiles/ prefix becomes maptiles/ and .gz is appended to the tile path.
    assertEquals("maptiles/plovdiv/6048baf264537d7b/14/9319/6077.pbf.gz", RegionalTilePolicy.assetPath(
        ORIGIN, ORIGIN, page, "/", base + "14/9319/6077.pbf", "GET", false, "6048baf264537d7b"));
    // The first two fail on their numbers, the last two on a query string and a fragment.
    for (String bad : new String[] {"9/290/190.pbf", "12/4096/1518.pbf", "12/2329/1518.pbf?x=1",
        "tilejson.json#x"}) {
      assertNull(bad, RegionalTilePolicy.assetPath(
          ORIGIN, ORIGIN, page, "/", base + bad, "GET", false, "6048baf264537d7b"));
    }
    assertNull(RegionalTilePolicy.assetPath(
        ORIGIN, ORIGIN, ORIGIN + "/rides", "/", base + "tilejson.json", "GET", false, "6048baf264537d7b"));
    // A twelve-character version, shorter than the one in the tile path, is expected to give an
    // empty string.
    assertEquals("", RegionalTilePolicy.availableVersion(ORIGIN, ORIGIN, page, "/", "6048baf26453"));
  }

  @Test
  public void signInTokensAndReturnsAreExact() {
    // This token differs from TOKEN only in its last character yet is refused, so the check goes
    // beyond length and alphabet.
    assertFalse(IdentityHandoffPolicy.token("AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAB"));
    // An extra parameter after the proof, an explicit :443 port, and a path that merely starts
    // with the sign-in path all fail.
    assertNull(IdentityHandoffPolicy.returnProof("galtavan://passenger/google-complete?proof=" + TOKEN + "&x=1", "passenger"));
    assertNull(IdentityHandoffPolicy.browserUrl("https://app.ride-shell.example:443", TOKEN, "passenger"));
    assertFalse(IdentityHandoffPolicy.browserNavigation(ORIGIN, ORIGIN + "/api/auth/passenger/googlex"));
    // PendingReturn holds one queued token: a take with its last flag true leaves it queued, a
    // matching take hands out the URL once, and a take for another origin discards it, so the
    // matching take after that finds nothing.
    IdentityHandoffPolicy.PendingReturn pending = new IdentityHandoffPolicy.PendingReturn();
    assertTrue(pending.queue(ORIGIN, TOKEN));
    assertNull(pending.take(ORIGIN, "/", false, true));
    assertTrue(pending.take(ORIGIN, "/", false, false).endsWith("#google_complete=" + TOKEN));
    assertNull(pending.take(ORIGIN, "/", false, false));
    assertFalse(pending.queueError(ORIGIN, "galtavan://passenger/google-error?reason=other", "passenger"));
    assertTrue(pending.queue(ORIGIN, TOKEN));
    assertNull(pending.take("https://other.example", "/", false, false));
    assertNull(pending.take(ORIGIN, "/", false, false));
  }

  @Test
  public void hapticsAreRateLimited() {
    NativeHapticsPolicy limit = new NativeHapticsPolicy();
    // Times are the second argument: a take 44 after an accepted one is refused, yet at 100 detent
    // passes where confirm did not; settle at 1999 is refused and at 2000, 1800 after the last
    // settle, accepted; an unknown kind is refused even after a long pause.
    assertTrue(limit.take("selection", 0));
    assertFalse(limit.take("detent", 44));
    assertFalse(limit.take("confirm", 100));
    assertTrue(limit.take("detent", 100));
    assertTrue(limit.take("settle", 200));
    assertTrue(limit.take("confirm", 300));
    assertFalse(limit.take("settle", 1999));
    assertTrue(limit.take("settle", 2000));
    assertFalse(limit.take("buzz", 5000));
  }

  @Test
  public void leasesMustMatchTheOriginAndExpireWithinEightHours() {
    // now is 08:00Z, so an expiry of 16:01:00, eight hours and one minute later, passes while one
    // second more fails.
    long now = Instant.parse("2026-12-16T08:00:00Z").toEpochMilli();
    String token = "t".repeat(40);
    assertTrue(NativeRideUpdatesPolicy.valid(ORIGIN, ORIGIN, NativeRideUpdatesPolicy.POLL,
        NativeRideUpdatesPolicy.REVOKE, "lease-0001", token, "2026-12-16T16:01:00Z", "request-1",
        "passenger", "passenger", now));
    assertFalse(NativeRideUpdatesPolicy.valid(ORIGIN, ORIGIN, NativeRideUpdatesPolicy.POLL,
        NativeRideUpdatesPolicy.REVOKE, "lease-0001", token, "2026-12-16T16:01:01Z", "request-1",
        "passenger", "passenger", now));
    // The second origin must equal the first exactly, trailing slash included, and the lease role
    // must match the app role.
    assertFalse(NativeRideUpdatesPolicy.valid(ORIGIN, ORIGIN + "/", NativeRideUpdatesPolicy.POLL,
        NativeRideUpdatesPolicy.REVOKE, "lease-0001", token, "2026-12-16T09:00:00Z", "request-1",
        "passenger", "passenger", now));
    assertFalse(NativeRideUpdatesPolicy.valid(ORIGIN, ORIGIN, NativeRideUpdatesPolicy.POLL,
        NativeRideUpdatesPolicy.REVOKE, "lease-0001", token, "2026-12-16T09:00:00Z", "request-1",
        "driver", "passenger", now));
    assertTrue(NativeLocationPolicy.valid(ORIGIN, ORIGIN, "/api/native-gps/telemetry", "lease-0001",
        token, "2026-12-16T09:00:00Z", "request-1", now));
    assertFalse(NativeLocationPolicy.valid(ORIGIN, ORIGIN, "/api/native-gps/telemetry", "lease-0001",
        token, "2026-12-16T07:59:59Z", "request-1", now));
    // A location cadence of 1000 is raised to 3000, while a ride cadence of 5000 is kept.
    assertEquals(3000, NativeLocationPolicy.cadence(1000));
    assertEquals(5000, NativeRideUpdatesPolicy.cadence(5000));
  }

  @Test
  public void rideTextsAndTimingFollowTheServer() {
    assertTrue(NativeRideUpdatesPolicy.terminal("passenger", "completed", false));
    assertFalse(NativeRideUpdatesPolicy.terminal("driver", "completed", false));
    assertEquals(1030, NativeRideUpdatesPolicy.conservativeServerTime(1000, 50, 80));
    assertFalse(NativeRideUpdatesPolicy.offerFresh(2000, 1000, 0, 1000));
    assertFalse(NativeRideUpdatesPolicy.leaseFresh(2000, 2000, 1000, 0, 10));
    assertFalse(NativeRideUpdatesPolicy.etaFresh(true, 60, 100_000, 100_000, 200_001));
    // 61 already shows as about two minutes, so a part-minute counts as a whole one; metres round
    // to tens, and 995, which would round to 1000, switches to kilometres with a decimal comma.
    assertEquals("≈ 2 мин", NativeRideUpdatesPolicy.etaText(61));
    assertEquals("990 м", NativeRideUpdatesPolicy.distanceText(994));
    assertEquals("1,0 км", NativeRideUpdatesPolicy.distanceText(995));
    assertEquals(24_000, NativeRideUpdatesPolicy.retry(9));
    assertEquals("Избраната точка за вземане",
        NativeRideUpdatesPolicy.meetingAddress("passenger", " моето местоположение "));
    assertEquals("Вземане · ул. Главна 1",
        NativeRideUpdatesPolicy.stopLine("assigned", "ул. Главна 1", "Гара"));
    assertEquals("a b", NativeRideUpdatesPolicy.clean(" a\tb "));
  }

  @Test
  public void startupFailuresAndInstallersAreMatchedExactly() {
    String start = ORIGIN + "/?x=1";
    // A failure counts as current only for the exact start URL, or for the preview access page
    // whose returnTo decodes to that start path and query.
    assertTrue(StartupRecoveryPolicy.currentFailure(true, ORIGIN, "/", start, start));
    assertFalse(StartupRecoveryPolicy.currentFailure(true, ORIGIN, "/", start, ORIGIN + "/?x=2"));
    assertTrue(StartupRecoveryPolicy.currentFailure(true, ORIGIN, "/", start,
        ORIGIN + "/_preview/access?returnTo=%2F%3Fx%3D1"));
    assertTrue(StartupRecoveryPolicy.signedInstaller(ORIGIN, start, false,
        ORIGIN + "/install/Zeleni-Passenger.apk?build=0123456789abcdef"));
    assertFalse(StartupRecoveryPolicy.signedInstaller(ORIGIN, start, false,
        ORIGIN + "/install/Zeleni-Driver.apk"));
    assertNull(StartupRecoveryPolicy.alternateSignedOrigin(ORIGIN, "android-app://com.example"));
    assertFalse(StartupRecoveryPolicy.serverUnavailable(404));
  }

  @Test
  public void wazeLinksSpeechTextAndProofsAreChecked() {
    String waze = "https://www.waze.com/ul?ll=42.1,24.7&navigate=yes&vehicle_type=taxi&utm_source=zeleni_taxi";
    // The link must carry navigate once, finite coordinates and the plain host without a port.
    assertTrue(WazePolicy.navigation(waze));
    assertFalse(WazePolicy.navigation(waze + "&navigate=yes"));
    assertFalse(WazePolicy.navigation(waze.replace("42.1", "NaN")));
    assertFalse(WazePolicy.navigation(waze.replace("www.waze.com", "waze.com:8443")));
    // The zero-width space is removed and the newline and space become one space; the two-unit
    // emoji after 299 characters does not survive, and blank text gives null.
    assertEquals("a b", NativeSpeechPolicy.text("a\u200b\n b"));
    assertEquals(299, NativeSpeechPolicy.text("a".repeat(299) + "\ud83d\ude95").length());
    assertNull(NativeSpeechPolicy.text(" \n "));
    NativeBridgeDocumentPolicy document = new NativeBridgeDocumentPolicy();
    String proof = document.issue();
    assertTrue(document.accepts(proof));
    document.invalidate();
    assertFalse(document.accepts(proof));
  }
}
