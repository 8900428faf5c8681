package com.dorvovia.playback;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

public class Playback {

	/**
	 * Source type codes. setSource compares its sourceType against the integer "type" entry of
	 * each map cached by getSupportedSources.
	 */
	public static final int SRC_ODBC = 1;
	public static final int SRC_ESPXML = 2;
	public static final int SRC_ESPDLM = 3;
	public static final int SRC_DLM = 4;
	public static final int SRC_BINARY = 5;
	public static final int SRC_OMORE = 6;
	public static final int SRC_TERADATA = 7;
	public static final int SRC_RECORDER = 8;
	public static final int SRC_KDB = 9;

	public static final int EV_STARTED = 0;
	public static final int EV_STOPPED = 1;
	public static final int EV_ERROR = 2;
	public static final int EV_WARNING = 3;
	public static final int EV_COMPLETION = 4;


	/**
	 * Created once in the constructor and shared by every remote call, so all calls go to the same
	 * endpoint.
	 */
	XmlRpcClient rpc = null;

	String m_spParseHost = null;
	int m_spParsePort;
	private String m_host = null;
	private int m_port;
	private String m_user = null;
	private String m_password = null;
	private boolean m_encrypt = false;
	private boolean m_rsa = false;
	private String m_auth = null;
	private String m_spareHost = null;
	private int m_sparePort;
	private String m_workspace = null;
	private String m_project = null;

	private boolean m_async = false;
	private boolean m_useTransaction = false;
	private boolean m_shineThrough = false;
	private double m_rate = 0.0;
	/**
	 * Has no initializer, so it reads 0.0 until create or setScale assigns it.
	 */
	private double m_scale;
	/**
	 * This field and m_useRecordedTime are not among the defaults that create reads, so only their
	 * setters change what configure sends.
	 */
	private int m_interval = 0;
	private int m_msgDepth = 0;
	private int m_blockSize = 0;
	private String m_throttleColumn = null;
	private boolean m_useRecordedTime = false;

	private String m_errorMessage = null;

	/**
	 * Cache for getSupportedSources. It stays null until a successful call, and while it is null
	 * setSource skips its local type check.
	 */
	private Vector<Map<String, Object>> m_supportedSources = null;

    public Playback(String spParseHost, int spParsePort) throws MalformedURLException {

    	m_spParseHost = spParseHost;
    	m_spParsePort = spParsePort;

    	String url = "http://" + m_spParseHost + ":" + m_spParsePort + "/RPC2";
    	XmlRpcClientConfigImpl cfg = new XmlRpcClientConfigImpl();
    	cfg.setServerURL(new URL(url));
    	// With extensions disabled the client sends and accepts only standard XML-RPC value types.
    	cfg.setEnabledForExtensions(false);

    	rpc = new XmlRpcClient();
    	rpc.setConfig(cfg);
    }

	/**
	 * The rsa flag selects the auth string "rsa" or "pam". Spare host, workspace and project are
	 * left as previously set.
	 */
	public void setPlatformInfo(String host, int port, String user, String password, boolean encrypt, boolean rsa) {
    	m_host = host;
    	m_port = port;
    	m_user = user;
    	m_password = password;
    	m_encrypt = encrypt;
    	m_rsa = rsa;
    	if (m_rsa) {
    		m_auth = "rsa";
    	} else {
    		m_auth = "pam";
    	}
    }

    /**
     * Takes the auth string directly and derives m_rsa by an exact, case-sensitive match, so "RSA"
     * gives false. A null auth throws NullPointerException at compareTo.
     */
    public void setPlatformInfo(String host, int port, String user, String password, boolean encrypt, String auth, String spareHost, int sparePort) {
    	m_host = host;
    	m_port = port;
    	m_user = user;
    	m_password = password;
    	m_encrypt = encrypt;
    	m_auth = auth;
    	if (0 == m_auth.compareTo("rsa")) {
    		m_rsa = true;
    	} else {
    		m_rsa = false;
    	}
    	m_spareHost = spareHost;
    	m_sparePort = sparePort;
    }

    public void setPlatformInfo(String host, int port, String user, String password, boolean encrypt, boolean rsa,
    		String spareHost, int sparePort) {
    	m_host = host;
    	m_port = port;
    	m_user = user;
    	m_password = password;
    	m_encrypt = encrypt;
    	m_rsa = rsa;
    	if (m_rsa) {
    		m_auth = "rsa";
    	} else {
    		m_auth = "pam";
    	}
    	m_spareHost = spareHost;
    	m_sparePort = sparePort;
    }

	/**
	 * Workspace and project stored here take precedence over the spare server when create builds
	 * its parameters.
	 */
	public void setPlatformInfo(String host, int port, String user, String password, boolean encrypt, boolean rsa,
    		String spareHost, int sparePort, String workspace, String project) {
    	m_host = host;
    	m_port = port;
    	m_user = user;
    	m_password = password;
    	m_encrypt = encrypt;
    	m_rsa = rsa;
    	if (m_rsa) {
    		m_auth = "rsa";
    	} else {
    		m_auth = "pam";
    	}
    	m_spareHost = spareHost;
    	m_sparePort = sparePort;
    	m_workspace = workspace;
    	m_project = project;
    }

	@SuppressWarnings("unchecked")
	public Vector<Map<String, Object>> getSupportedSources() throws XmlRpcException, IOException {
		// A cached list is returned without contacting the server. A failed call leaves the cache
		// null, so the next call retries.
		if (null != m_supportedSources)
			return m_supportedSources;
		Vector<Object> params = new Vector<Object>();

		Map<String, Object> result = (Map<String, Object>)rpc.execute("Playback.getSources", params);
		Integer status = (Integer)result.get("status");
		if (status.intValue() != 0) { //error
			Object error = result.get("error");
			if (null != error) {
				if (error instanceof java.lang.String) {
					m_errorMessage = (String)error;
				} else if (error instanceof java.util.Vector) {
					// Only the first element of an error vector is kept; an empty vector would
					// throw ArrayIndexOutOfBoundsException.
					m_errorMessage = ((Vector<String>)error).elementAt(0);
				}
			}
			return null;
		}

		m_supportedSources = new Vector<Map<String, Object>>();
		// The XML-RPC array arrives as Object[] and each struct inside it is cast to HashMap
		// before being cached.
		Object[] configs = (Object[])result.get("configs");
		for (Object aconfig : configs) {
			m_supportedSources.add((HashMap<String, Object>)aconfig);
		}

		return m_supportedSources;
	}

	@SuppressWarnings("unchecked")
	public boolean setSource(int sourceType, Map<String, Object> config) throws XmlRpcException, IOException {
		// Local validation runs only after getSupportedSources has succeeded; otherwise the server
		// alone judges the type.
		if (null != m_supportedSources) {
			boolean found = false;
			for (int i = 0; i < m_supportedSources.size(); i++) {
				// Unboxing compares int values, and a source map lacking "type" throws
				// NullPointerException here.
				if ((Integer)(m_supportedSources.elementAt(i).get("type")) == sourceType) {
					found = true;
					break;
				}
			}
			if (!found) {
				m_errorMessage = "Unrecognized source type:" + sourceType;
				return false;
			}
		}

		Vector<Object> params = new Vector<Object>();
		params.add(sourceType);
		// The config map is flattened into two parallel vectors filled in one pass, so index i
		// pairs a key with its value. For example, {"file":"a.csv"} becomes keys ["file"] and
		// values ["a.csv"].
		Vector<String> keys = new Vector<String>();
		Vector<Object> values = new Vector<Object>();
		for (Map.Entry<String, Object> entry : config.entrySet()) {
			keys.add(entry.getKey());
			values.add(entry.getValue());
		}
		params.add(keys);
		params.add(values);

		Map<String, Object> result = (Map<String, Object>)rpc.execute("Playback.setSource", params);
		Integer status = (Integer)result.get("status");
		if (status.intValue() != 0) { //error
			Object error = result.get("error");
			if (null != error) {
				if (error instanceof java.lang.String) {
					m_errorMessage = (String)error;
				} else if (error instanceof java.util.Vector) {
					m_errorMessage = ((Vector<String>)error).elementAt(0);
				}
			}
			return false;
		}

		return true;
	}

	@SuppressWarnings("unchecked")
	public boolean create() throws XmlRpcException, IOException {
		Vector<Object> params = new Vector<Object>();

		// A port of -1 counts as unset. Failing this check sets the message without any remote
		// call.
		if (null == m_host || -1 == m_port || null == m_user || null == m_password) {
			m_errorMessage = "Invalid connection parameters";
			return false;
		}
		params.add(m_host);
		params.add(m_port);
		params.add(m_user);
		params.add(m_password);
		params.add(m_auth);
		params.add(m_encrypt);

		// a workspace/project target takes precedence over a spare server
		if (null != m_workspace && null != m_project) {
			// The primary host and port are repeated ahead of workspace and project, giving ten
			// parameters. The spare branch gives eight, and neither branch gives six.
			params.add(m_host);
			params.add(m_port);
			params.add(m_workspace);
			params.add(m_project);
		} else if (null != m_spareHost && m_sparePort != -1){
			params.add(m_spareHost);
			params.add(m_sparePort);
		}

		Map<String, Object> result = (Map<String, Object>)rpc.execute("Playback.create", params);
		Integer status = (Integer)result.get("status");
		if (status.intValue() != 0) { //error
			Object error = result.get("error");
			if (null != error) {
				if (error instanceof java.lang.String) {
					m_errorMessage = (String)error;
				} else if (error instanceof java.util.Vector) {
					m_errorMessage = ((Vector<String>)error).elementAt(0);
				}
			}
			return false;
		}

		// A success status with no defaults map is still reported as failure.
		Map<String, Object> defaults = (Map<String, Object>)result.get("defaults");
		if (null == defaults) {
			m_errorMessage = "null defaults returned";
			return false;
		}

		// Each default is unboxed by cast, so a missing key or a value of another type throws
		// NullPointerException or ClassCastException even though status was zero.
		m_async = (Boolean)defaults.get("async");
		m_useTransaction = (Boolean)defaults.get("useTx");
		m_shineThrough = (Boolean)defaults.get("shineThrough");
		m_rate = (Double)defaults.get("rate");
		m_scale = (Double)defaults.get("scale");
		m_blockSize = (Integer)defaults.get("blockSize");
		m_msgDepth = (Integer)defaults.get("messageDepth");
		m_throttleColumn = (String)defaults.get("throttleColumn");

		return true;
	}

	@SuppressWarnings("unchecked")
	public boolean configure() throws XmlRpcException, IOException {
		Vector<Object> params = new Vector<Object>();

		// The positions of these ten values form the contract with Playback.configure, so
		// reordering them changes their meaning on the server.
		params.add(m_async);
		params.add(m_useTransaction);
		params.add(m_shineThrough);
		params.add(m_blockSize);
		params.add(m_msgDepth);
		params.add(m_rate);
		params.add(m_scale);
		params.add(m_throttleColumn);
		params.add(m_useRecordedTime);
		params.add(m_interval);

		Map<String, Object> result = (Map<String, Object>)rpc.execute("Playback.configure", params);
		Integer status = (Integer)result.get("status");
		if (status.intValue() != 0) { //error
			Object error = result.get("error");
			if (null != error) {
				if (error instanceof java.lang.String) {
					m_errorMessage = (String)error;
				} else if (error instanceof java.util.Vector) {
					m_errorMessage = ((Vector<String>)error).elementAt(0);
				}
			}
			return false;
		}
		return true;
	}

	@SuppressWarnings("unchecked")
	public boolean start() throws XmlRpcException, IOException {
		Vector<Object> params = new Vector<Object>();

		Map<String, Object> result = (Map<String, Object>)rpc.execute("Playback.start", params);
		Integer status = (Integer)result.get("status");
		if (status.intValue() != 0) { //error
			Object error = result.get("error");
			if (null != error) {
				if (error instanceof java.lang.String) {
					m_errorMessage = (String)error;
				} else if (error instanceof java.util.Vector) {
					m_errorMessage = ((Vector<String>)error).elementAt(0);
				}
			}
			return false;
		}
		return true;
	}

	@SuppressWarnings("unchecked")
	public boolean control(double rate, double scale) throws XmlRpcException, IOException {
		Vector<Object> params = new Vector<Object>();
		params.add(rate);
		params.add(scale);

		Map<String, Object> result = (Map<String, Object>)rpc.execute("Playback.control", params);
		Integer status = (Integer)result.get("status");
		if (status.intValue() != 0) { //error
			Object error = result.get("error");
			if (null != error) {
				if (error instanceof java.lang.String) {
					m_errorMessage = (String)error;
				} else if (error instanceof java.util.Vector) {
					m_errorMessage = ((Vector<String>)error).elementAt(0);
				}
			}
			return false;
		}
		return true;
	}

	@SuppressWarnings("unchecked")
	public boolean close() throws XmlRpcException, IOException {
		Vector<Object> params = new Vector<Object>();

		Map<String, Object> result = (Map<String, Object>)rpc.execute("Playback.close", params);
		Integer status = (Integer)result.get("status");
		if (status.intValue() != 0) { //error
			Object error = result.get("error");
			if (null != error) {
				if (error instanceof java.lang.String) {
					m_errorMessage = (String)error;
				} else if (error instanceof java.util.Vector) {
					m_errorMessage = ((Vector<String>)error).elementAt(0);
				}
			}
			return false;
		}
		return true;
	}

	@SuppressWarnings("unchecked")
	public boolean stop() throws XmlRpcException, IOException {
		Vector<Object> params = new Vector<Object>();

		Map<String, Object> result = (Map<String, Object>)rpc.execute("Playback.stop", params);
		Integer status = (Integer)result.get("status");
		if (status.intValue() != 0) { //error
			Object error = result.get("error");
			if (null != error) {
				if (error instanceof java.lang.String) {
					m_errorMessage = (String)error;
				} else if (error instanceof java.util.Vector) {
					m_errorMessage = ((Vector<String>)error).elementAt(0);
				}
			}
			return false;
		}
		return true;
	}

	public void setAsync(boolean value) {
		m_async = value;
	}

	public void setTransactional(boolean value) {
		m_useTransaction = value;
	}

	public void setShineThrough(boolean value) {
		m_shineThrough = value;
	}

	public void setMessageDepth(int depth) {
		m_msgDepth = depth;
	}

	public void setBlockSize(int blkSize) {
		m_blockSize = blkSize;
	}

	/**
	 * Stores the throttle column and the recorded-time flag that configure sends; create later
	 * replaces the column with its default.
	 */
	public void setRate(String throttleColumn, boolean useRecordedTime) {
		m_throttleColumn = throttleColumn;
		m_useRecordedTime = useRecordedTime;
	}

	public void setRate(double rate) {
		m_rate = rate;
	}

	public void setScale(double scale) {
		m_scale = scale;
	}

    /**
     * The value is sent as the last configure parameter.
     */
    public void setReportingInterval(int seconds) {
    	m_interval = seconds;
    }

	public boolean isAsync() {
		return m_async;
	}

	public boolean isTransactional() {
		return m_useTransaction;
	}

	public boolean isShineThrough() {
		return m_shineThrough;
	}

	public double getRate() {
		return m_rate;
	}

	public double getScale() {
		return m_scale;
	}

	public int getBlockSize() {
		return m_blockSize;
	}

	public int getMessageDepth() {
		return m_msgDepth;
	}

	public String getThrottleColumn() {
		return m_throttleColumn;
	}

	/**
	 * Holds the last failure message. Successful calls never clear it, so it can describe an
	 * earlier error.
	 */
	public String getErrorMessage() {
		return m_errorMessage;
	}

	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> getEvents() throws XmlRpcException, IOException {
		Vector<Object> params = new Vector<Object>();

		Map<String, Object> result = (Map<String, Object>)rpc.execute("Playback.getStatus", params);
		Integer status = (Integer)result.get("status");
		if (status.intValue() != 0) { //error
			Object error = result.get("error");
			if (null != error) {
				if (error instanceof java.lang.String) {
					m_errorMessage = (String)error;
				} else if (error instanceof java.util.Vector) {
					m_errorMessage = ((Vector<String>)error).elementAt(0);
				}
			}
			return null;
		}

		Object[] eventsArray = (Object[])result.get("events");
		List<Map<String,Object>> events = new Vector<Map<String,Object>>();
		for (Object aEvent : eventsArray) {
			events.add((Map<String,Object>)aEvent);
		}
		return events;
	}
}
