/*
 * Exercises the Playback client against a PlaybackServer that each test starts on a free loopback
 * port and shuts down afterwards. Most tests get a client from client(), and playback() walks it
 * through setSource, create, setRate and configure in that order, because the server refuses
 * configure and start until create has succeeded. Record files go to a temporary folder with one
 * line per record. untilStopped polls getEvents until a stopped event arrives, so each playing
 * test ends only after the server's player thread has finished. One test runs the UsePlayback
 * example against a server on fixed port 9901 and checks what it prints.
 */
package com.dorvovia.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dorvovia.playback.example.UsePlayback;
import com.dorvovia.playback.stubs.PlaybackServer;

/** Drives Playback against the stand-in playback server from stubs/, started anew for each test. */
public class PlaybackTest {

	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	private PlaybackServer m_server;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the socket take any free port, which getPort then reports, so tests never
		// clash over a fixed port.
		m_server = new PlaybackServer(0);
	}

	@After
	public void stopServer() {
		m_server.shutdown();
	}

	private Playback client() throws Exception {
		Playback playback = new Playback("localhost", m_server.getPort());
		// Later creates depend on these values passing the server's checks: a non-empty host and
		// user and an accepted auth.
		playback.setPlatformInfo("platform", 19011, "user", "secret", false, false, null, -1, "ws1", "project1");
		return playback;
	}

	private String records(String... lines) throws Exception {
		File file = m_folder.newFile();
		// Each string becomes one line; the server skips blank lines, so only non-blank strings
		// count as records.
		Files.write(file.toPath(), Arrays.asList(lines));
		return file.getPath();
	}

	private static Map<String, Object> source(String filename) {
		Map<String, Object> config = new HashMap<String, Object>();
		config.put("filename", filename);
		return config;
	}

	/** A created playback of the given source, with the rate configured. */
	private Playback playback(int type, String filename, double rate) throws Exception {
		Playback playback = client();
		assertTrue(playback.setSource(type, source(filename)));
		assertTrue(playback.create());
		playback.setRate(rate);
		assertTrue(playback.configure());
		return playback;
	}

	private static List<Map<String, Object>> untilStopped(Playback playback) throws Exception {
		List<Map<String, Object>> events = new ArrayList<Map<String, Object>>();
		// 200 polls 50 ms apart bound the wait at about 10 seconds before the test fails.
		for (int i = 0; i < 200; i++) {
			for (Map<String, Object> event : playback.getEvents()) {
				assertTrue(event.get("eventTime") instanceof String);
				events.add(event);
				// Collection ends at the first stopped event, so anything after it in the same
				// batch is dropped.
				if ((Integer) event.get("type") == Playback.EV_STOPPED) {
					return events;
				}
			}
			Thread.sleep(50);
		}
		// fail throws, so the return below is never reached.
		fail("no stopped event: " + events);
		return null;
	}

	private static List<Integer> types(List<Map<String, Object>> events) {
		List<Integer> types = new ArrayList<Integer>();
		for (Map<String, Object> event : events) {
			types.add((Integer) event.get("type"));
		}
		return types;
	}

	@Test
	public void clientReachesItsServerAndRefusesMalformedAddresses() throws Exception {
		// The server lists source types 2 up to 4, which makes three entries.
		assertEquals(3, new Playback("localhost", m_server.getPort()).getSupportedSources().size());
		// Port -5 is out of range and "[::1" has no closing bracket, so both must fail in the
		// constructor, before any request is sent.
		for (Object[] address : new Object[][] { { "localhost", -5 }, { "[::1", 9901 } }) {
			try {
				new Playback((String) address[0], (Integer) address[1]);
				fail("accepted " + Arrays.toString(address));
			} catch (MalformedURLException e) {
				// expected
			}
		}
	}

	@Test
	public void platformInfoOverloadsReachCreate() throws Exception {
		Playback playback = client();
		assertTrue(playback.create());
		// this overload keeps the workspace and project set before
		playback.setPlatformInfo("platform", 19011, "other", "secret", true, true);
		assertTrue(playback.create());
		playback.setPlatformInfo("platform", 19011, "user", "secret", false, true, "spare", 19012);
		assertTrue(playback.create());
		// The server compares auth case-sensitively against "pam" and "rsa", so "RSA" is refused
		// and its error text surfaces through getErrorMessage.
		playback.setPlatformInfo("platform", 19011, "user", "secret", false, "RSA", "spare", 19012);
		assertFalse(playback.create());
		assertEquals("Unsupported auth: RSA", playback.getErrorMessage());
	}

	@Test
	public void supportedSourcesAreFetchedOnceAndCached() throws Exception {
		Playback playback = client();
		List<Map<String, Object>> sources = playback.getSupportedSources();
		// The order follows the server's loop over type numbers 2, 3, 4.
		assertEquals(Arrays.asList(Playback.SRC_ESPXML, Playback.SRC_ESPDLM, Playback.SRC_DLM), types(sources));
		// The same list object proves that the second call sends no new request.
		assertSame(sources, playback.getSupportedSources());
	}

	@Test
	public void unknownSourceTypeIsRefusedByServerThenLocally() throws Exception {
		Playback playback = client();
		String filename = records("a,1");
		// Before the sources are fetched, the type goes to the server, which refuses anything
		// below 2.
		assertFalse(playback.setSource(Playback.SRC_ODBC, source(filename)));
		assertEquals("Unsupported source type: 1", playback.getErrorMessage());
		assertFalse(playback.setSource(Playback.SRC_DLM, new HashMap<String, Object>()));
		assertEquals("The source config has no filename", playback.getErrorMessage());

		playback.getSupportedSources();
		// Once sources are cached, type 9 is refused with wording the server never produces, so
		// the check happened in the client.
		assertFalse(playback.setSource(Playback.SRC_KDB, source(filename)));
		assertEquals("Unrecognized source type:9", playback.getErrorMessage());
		assertTrue(playback.setSource(Playback.SRC_DLM, source(filename)));
	}

	@Test
	public void createReplacesOptionsWithServerDefaults() throws Exception {
		Playback playback = new Playback("localhost", m_server.getPort());
		playback.setMessageDepth(300);
		playback.setRate(5.0);
		playback.setRate("ts", true);
		// The server has no message with this text, so create is refused before any request while
		// platform info is missing.
		assertFalse(playback.create());
		assertEquals("Invalid connection parameters", playback.getErrorMessage());
		playback.setPlatformInfo("platform", 19011, "user", "secret", false, false, "spare", 19012);
		assertTrue(playback.create());
		// Values set before create are replaced by the server's defaults: depth 100, rate 0.0 and
		// an empty throttle column.
		assertEquals(100, playback.getMessageDepth());
		assertEquals(0.0, playback.getRate(), 0.0);
		assertEquals("", playback.getThrottleColumn());
	}

	@Test
	public void configuredRateAndReportingIntervalReachThePlayback() throws Exception {
		// At rate 2.0 the server waits 500 ms after each record, so 4 records take about 2
		// seconds.
		Playback playback = playback(Playback.SRC_DLM, records("a", "b", "c", "d"), 2.0);
		playback.setReportingInterval(1);
		// A second configure is needed because the interval is set only after playback() has
		// already configured.
		assertTrue(playback.configure());
		assertTrue(playback.start());
		List<Map<String, Object>> events = untilStopped(playback);
		assertEquals(Playback.EV_COMPLETION, (int) types(events).get(1));
		// After the first second about 2 of 4 records are done, so the interval report shows
		// roughly 0.5 rather than 1.0.
		assertTrue((Double) events.get(1).get("complete") < 1.0);
	}

	@Test
	public void startPlaysTheRecordsAndReportsProgress() throws Exception {
		// The blank line is skipped, leaving 3 records; rate 0 means no pacing, and interval 0
		// means only the final completion is reported.
		Playback playback = playback(Playback.SRC_ESPDLM, records("a,1", "", "b,2", "c,3"), 0.0);
		assertTrue(playback.start());
		List<Map<String, Object>> events = untilStopped(playback);
		assertEquals(Arrays.asList(Playback.EV_STARTED, Playback.EV_COMPLETION, Playback.EV_STOPPED), types(events));
		assertEquals(3, events.get(1).get("published"));
		assertEquals(0, events.get(1).get("errors"));
		assertEquals(1.0, events.get(1).get("complete"));
	}

	@Test
	public void unreadableFileAndMalformedXmlEndInErrorEvents() throws Exception {
		String missing = new File(m_folder.getRoot(), "missing.xml").getPath();
		Playback playback = playback(Playback.SRC_ESPXML, missing, 0.0);
		assertTrue(playback.start());
		List<Map<String, Object>> events = untilStopped(playback);
		// A missing file gives an error with no started event, because reading fails before
		// playing begins.
		assertEquals(Arrays.asList(Playback.EV_ERROR, Playback.EV_STOPPED), types(events));
		assertTrue(((String) events.get(0).get("message")).contains(missing));

		// The second line is an unclosed element, so SAX parsing fails for it alone: 2 published,
		// 1 error.
		playback = playback(Playback.SRC_ESPXML, records("<t id=\"1\"/>", "<t id=\"2\">", "<t/>"), 0.0);
		assertTrue(playback.start());
		events = untilStopped(playback);
		assertEquals(Arrays.asList(Playback.EV_STARTED, Playback.EV_ERROR, Playback.EV_COMPLETION, Playback.EV_STOPPED),
				types(events));
		assertTrue(((String) events.get(1).get("message")).startsWith("Line 2 "));
		assertEquals(2, events.get(2).get("published"));
		assertEquals(1, events.get(2).get("errors"));
	}

	@Test
	public void controlSpeedsUpARunningPlayback() throws Exception {
		// At rate 0.5 each gap is 2 seconds, so 5 records would take about 8 seconds if left
		// alone.
		Playback playback = playback(Playback.SRC_DLM, records("a", "b", "c", "d", "e"), 0.5);
		long begin = System.currentTimeMillis();
		assertTrue(playback.start());
		// Rate 0 makes the server's pacing loop break at once, so the rest plays without delay,
		// well within the 4-second bound.
		assertTrue(playback.control(0.0, 1.0));
		assertEquals(Playback.EV_COMPLETION, (int) types(untilStopped(playback)).get(1));
		assertTrue(System.currentTimeMillis() - begin < 4000);
		// After the stopped event the server no longer counts the playback as running, so control
		// is refused.
		assertFalse(playback.control(1.0, 1.0));
		assertEquals("The playback is not running", playback.getErrorMessage());
	}

	@Test
	public void stopEndsASlowPlaybackEarly() throws Exception {
		Playback playback = playback(Playback.SRC_DLM, records("a", "b", "c", "d", "e"), 0.5);
		assertTrue(playback.start());
		// Stop returns only after the player thread has posted stopped, and no completion follows
		// because the stop flag cuts the loop short.
		assertTrue(playback.stop());
		List<Map<String, Object>> events = untilStopped(playback);
		assertEquals(Arrays.asList(Playback.EV_STARTED, Playback.EV_STOPPED), types(events));
		assertTrue((Integer) events.get(1).get("published") < 5);
	}

	@Test
	public void closedPlaybackRefusesLaterCalls() throws Exception {
		Playback playback = playback(Playback.SRC_DLM, records("a"), 0.0);
		assertTrue(playback.close());
		// Close clears the created playback, so the status request is refused and getEvents yields
		// null.
		assertNull(playback.getEvents());
		assertEquals("No playback created", playback.getErrorMessage());
	}

	@Test
	public void serverErrorTextExplainsAFailedCall() throws Exception {
		Playback playback = client();
		// Without create the server refuses every call except getSources, setSource and create,
		// and the client passes on its text.
		assertFalse(playback.start());
		assertEquals("No playback created", playback.getErrorMessage());
	}

	@Test
	public void exampleRunsUntilStoppedAndCloses() throws Exception {
		// Port 9901 is the port the example is expected to reach, since it gets no arguments.
		PlaybackServer exampleServer = new PlaybackServer(9901);
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try {
			System.setOut(new PrintStream(printed, true));
			UsePlayback.main(new String[0]);
		} finally {
			System.setOut(out);
			exampleServer.shutdown();
		}
		String text = printed.toString();
		// The example's input file does not exist here, so the server's "Cannot read" error event
		// is what it prints.
		assertTrue(text, text.contains(" error. rec (0) - Cannot read d:\\esp\\data\\input.xml"));
		// the example may print a "rate" line after the stopped batch, depending on which poll it came in
		assertTrue(text, text.contains("] stopped." + System.lineSeparator()));
	}
}
