/*
 * Stand-in for the playback service that Playback reaches over XML-RPC at http://HOST:PORT/RPC2.
 * The real service can't be had here. This one keeps one playback at a time and plays a file
 * source (SRC_ESPXML, SRC_ESPDLM or SRC_DLM, named by the config's "filename") line by line on a
 * thread of its own, each non-blank line one record, posting started, error, completion and
 * stopped events. It leaves out the streaming platform: create checks its arguments and connects
 * to nothing, records are counted and published nowhere, and no database or other source is
 * served. Of the options, only the rate and the reporting interval change what a playback does;
 * the others are checked and dropped.
 */
package com.dorvovia.playback.stubs;

import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcHandler;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.server.XmlRpcHandlerMapping;
import org.apache.xmlrpc.webserver.WebServer;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public class PlaybackServer implements XmlRpcHandlerMapping, XmlRpcHandler {

	private static final int SRC_ESPXML = 2;
	private static final String[] SOURCE_NAMES = { null, null, "ESP XML file", "ESP delimited file", "Delimited file" };

	private static final int EV_STARTED = 0;
	private static final int EV_STOPPED = 1;
	private static final int EV_ERROR = 2;
	private static final int EV_COMPLETION = 4;

	private final WebServer m_server;

	private int m_sourceType;
	private String m_filename = null;

	private boolean m_created = false;
	private double m_rate;
	private int m_interval;

	private boolean m_running = false;
	private boolean m_stop = false;
	private int m_total;
	private int m_done;
	private int m_published;
	private int m_errors;
	private long m_nextReport;
	private final List<Map<String, Object>> m_events = new ArrayList<Map<String, Object>>();

	public PlaybackServer(int port) throws IOException {
		m_server = new WebServer(port, InetAddress.getLoopbackAddress());
		m_server.getXmlRpcServer().setHandlerMapping(this);
		m_server.start();
	}

	public int getPort() {
		return m_server.getPort();
	}

	public void shutdown() {
		m_server.shutdown();
	}

	public static void main(String[] args) throws Exception {
		PlaybackServer server = new PlaybackServer(args.length > 0 ? Integer.parseInt(args[0]) : 9901);
		System.out.println("Playback stand-in listening on http://127.0.0.1:" + server.getPort() + "/RPC2");
		Thread.currentThread().join();
	}

	public XmlRpcHandler getHandler(String handlerName) {
		return this;
	}

	public synchronized Object execute(XmlRpcRequest request) throws XmlRpcException {
		Object[] p = new Object[request.getParameterCount()];
		for (int i = 0; i < p.length; i++) {
			p[i] = request.getParameter(i);
		}
		String method = request.getMethodName();
		switch (method) {
		case "Playback.getSources":
			return getSources();
		case "Playback.setSource":
			return setSource(p);
		case "Playback.create":
			return create(p);
		}
		if (!m_created) {
			return refuse("No playback created");
		}
		switch (method) {
		case "Playback.configure":
			return configure(p);
		case "Playback.start":
			return start();
		case "Playback.control":
			return control(p);
		case "Playback.stop":
			end();
			return ok();
		case "Playback.close":
			end();
			m_created = false;
			m_events.clear();
			return ok();
		case "Playback.getStatus":
			Map<String, Object> reply = ok();
			reply.put("events", new ArrayList<Map<String, Object>>(m_events));
			m_events.clear();
			return reply;
		}
		throw new XmlRpcException("No such method: " + method);
	}

	private Map<String, Object> getSources() {
		List<Map<String, Object>> configs = new ArrayList<Map<String, Object>>();
		for (int type = SRC_ESPXML; type < SOURCE_NAMES.length; type++) {
			Map<String, Object> config = new HashMap<String, Object>();
			config.put("type", type);
			config.put("name", SOURCE_NAMES[type]);
			configs.add(config);
		}
		Map<String, Object> reply = ok();
		reply.put("configs", configs);
		return reply;
	}

	private Map<String, Object> setSource(Object[] p) {
		if (!types(p, Integer.class, Object[].class, Object[].class)) {
			return refuse("setSource takes a type, a list of keys and a list of values");
		}
		int type = (Integer) p[0];
		Object[] keys = (Object[]) p[1];
		Object[] values = (Object[]) p[2];
		if (type < SRC_ESPXML || type >= SOURCE_NAMES.length) {
			return refuse("Unsupported source type: " + type);
		}
		if (keys.length != values.length) {
			return refuse("Got " + keys.length + " keys and " + values.length + " values");
		}
		String filename = null;
		for (int i = 0; i < keys.length; i++) {
			if ("filename".equals(keys[i]) && values[i] instanceof String) {
				filename = (String) values[i];
			}
		}
		if (null == filename) {
			return refuse("The source config has no filename");
		}
		m_sourceType = type;
		m_filename = filename;
		return ok();
	}

	private Map<String, Object> create(Object[] p) {
		Object[] tail = Arrays.copyOfRange(p, Math.min(6, p.length), p.length);
		if (!types(Arrays.copyOf(p, 6), String.class, Integer.class, String.class, String.class, String.class, Boolean.class)
				|| !(types(tail, String.class, Integer.class) || types(tail, String.class, Integer.class, String.class, String.class))) {
			return refuse("create takes host, port, user, password, auth, encrypt, then spareHost, sparePort or host, port, workspace, project");
		}
		if (((String) p[0]).isEmpty() || ((String) p[2]).isEmpty()) {
			return refuse("Empty host or user");
		}
		if (!"pam".equals(p[4]) && !"rsa".equals(p[4])) {
			return refuse("Unsupported auth: " + p[4]);
		}
		end();
		m_events.clear();
		m_created = true;
		m_rate = 0.0;
		m_interval = 0;

		Map<String, Object> defaults = new HashMap<String, Object>();
		defaults.put("async", false);
		defaults.put("useTx", false);
		defaults.put("shineThrough", false);
		defaults.put("rate", m_rate);
		defaults.put("scale", 1.0);
		defaults.put("blockSize", 1);
		defaults.put("messageDepth", 100);
		defaults.put("throttleColumn", "");
		Map<String, Object> reply = ok();
		reply.put("defaults", defaults);
		return reply;
	}

	private Map<String, Object> configure(Object[] p) {
		if (!types(p, Boolean.class, Boolean.class, Boolean.class, Integer.class, Integer.class, Double.class,
				Double.class, String.class, Boolean.class, Integer.class)) {
			return refuse("configure takes async, useTx, shineThrough, blockSize, messageDepth, rate, scale, throttleColumn, useRecordedTime, interval");
		}
		m_rate = (Double) p[5];
		m_interval = (Integer) p[9];
		notifyAll();
		return ok();
	}

	private Map<String, Object> start() {
		if (null == m_filename) {
			return refuse("No source set");
		}
		if (m_running) {
			return refuse("The playback is already running");
		}
		m_running = true;
		m_stop = false;
		m_total = 0;
		m_done = 0;
		m_published = 0;
		m_errors = 0;
		final String filename = m_filename;
		final int type = m_sourceType;
		Thread player = new Thread(() -> play(filename, type), "playback");
		player.setDaemon(true);
		player.start();
		return ok();
	}

	private Map<String, Object> control(Object[] p) {
		if (!types(p, Double.class, Double.class)) {
			return refuse("control takes a rate and a scale");
		}
		if (!m_running) {
			return refuse("The playback is not running");
		}
		m_rate = (Double) p[0];
		notifyAll();
		return ok();
	}

	/** Ends a running playback and waits for its stopped event. */
	private void end() {
		m_stop = true;
		notifyAll();
		while (m_running) {
			try {
				wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	private void play(String filename, int type) {
		List<String> records = new ArrayList<String>();
		Exception failure = null;
		try {
			for (String line : Files.readAllLines(Paths.get(filename))) {
				if (!line.isBlank()) {
					records.add(line);
				}
			}
		} catch (Exception e) {
			failure = e;
		}
		synchronized (this) {
			try {
				if (null != failure) {
					post(EV_ERROR, "Cannot read " + filename + ": " + failure);
				} else {
					m_total = records.size();
					post(EV_STARTED, "Playing " + filename);
					long last = System.currentTimeMillis();
					m_nextReport = last + m_interval * 1000L;
					while (!m_stop && m_done < m_total) {
						String record = records.get(m_done++);
						if (type == SRC_ESPXML && !isElement(record)) {
							m_errors++;
							post(EV_ERROR, "Line " + m_done + " is not one well-formed XML element");
						} else {
							m_published++;
						}
						last = pace(last);
					}
					if (!m_stop) {
						post(EV_COMPLETION, "Played " + filename);
					}
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			post(EV_STOPPED, "Stopped");
			m_running = false;
			notifyAll();
		}
	}

	/**
	 * Waits out the gap after a record at the current rate, which control may change meanwhile,
	 * posting a completion event each time the reporting interval passes, and returns the time the
	 * gap ended.
	 */
	private long pace(long last) throws InterruptedException {
		while (!m_stop && m_done < m_total) {
			long now = System.currentTimeMillis();
			if (m_interval > 0 && now >= m_nextReport) {
				post(EV_COMPLETION, "Played " + m_done + " of " + m_total + " records");
				m_nextReport = now + m_interval * 1000L;
			}
			long left = m_rate > 0 ? last + (long) (1000 / m_rate) - now : 0;
			if (left <= 0) {
				break;
			}
			wait(m_interval > 0 ? Math.min(left, m_nextReport - now) : left);
		}
		return System.currentTimeMillis();
	}

	private static boolean isElement(String line) {
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(line)), new DefaultHandler());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private void post(int type, String message) {
		Map<String, Object> event = new HashMap<String, Object>();
		event.put("type", type);
		event.put("eventTime", LocalDateTime.now().toString());
		event.put("published", m_published);
		event.put("errors", m_errors);
		event.put("complete", m_total == 0 ? 0.0 : (double) m_done / m_total);
		event.put("message", message);
		m_events.add(event);
	}

	private static boolean types(Object[] p, Class<?>... want) {
		if (p.length != want.length) {
			return false;
		}
		for (int i = 0; i < p.length; i++) {
			if (!want[i].isInstance(p[i])) {
				return false;
			}
		}
		return true;
	}

	private static Map<String, Object> ok() {
		Map<String, Object> reply = new HashMap<String, Object>();
		reply.put("status", 0);
		return reply;
	}

	private static Map<String, Object> refuse(String error) {
		Map<String, Object> reply = new HashMap<String, Object>();
		reply.put("status", 1);
		reply.put("error", error);
		return reply;
	}
}
