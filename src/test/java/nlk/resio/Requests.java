/*
 * Stands in for the host on the test side. start writes a settings file and starts one
 * ResourceService, fn builds Hashtable requests, and call wraps a request in a ServiceRequest with
 * credentials and a client id. The request and the reply both pass through Java serialization, so
 * only serializable values cross, and errors come back as reply objects that code reads.
 */
package nlk.resio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import nlk.base.ObjectId;
import nlk.exception.resio.ResioXcp;

/**
 * Builds requests and hands them to the service as the host does, serialized both ways.
 * Each test class runs in a JVM of its own, with a data folder of its own.
 **/
public class Requests {
	/**
	 * Shared by all helpers; each start replaces both.
	 */
	public static ResourceService service;
	public static Properties settings;

	/**
	 * the shipped settings with a new data folder and these key, value pairs; then the service's start
	 */
	public static void start(String... keysValues) throws Exception {
		File dir = Files.createTempDirectory("resio").toFile();
		settings = new Properties();
		// The path is relative to the working directory, so the tests must run from the project
		// root.
		settings.load(new FileInputStream("server.properties"));
		settings.setProperty("data.dir", new File(dir, "data").getPath());
		// This adds the local account the tests use as a non-admin user.
		settings.setProperty("account.bob", "bob,Bob Smith,bob@localhost");
		for (int i = 0; i < keysValues.length; i += 2)
			settings.setProperty(keysValues[i], keysValues[i + 1]);
		File file = new File(dir, "server.properties");
		settings.store(new FileOutputStream(file), null);
		// The service finds its settings through this system property, so it has to be set before
		// the service is built.
		System.setProperty("server.settings", file.getPath());
		service = new ResourceService();
		service.initService();
	}

	public static Hashtable fn(String functionName, Object... keysValues) {
		Hashtable param = new Hashtable();
		param.put("function.name", functionName);
		for (int i = 0; i < keysValues.length; i += 2)
			param.put(keysValues[i], keysValues[i + 1]);
		return param;
	}

	public static Object call(int version, String clientId, String login, String password, Vector accounts, Object param) throws Exception {
		ServiceRequest request = new ServiceRequest(param, version);
		if (login != null) {
			request.put("user.id", login);
			request.put("password", password);
		}
		if (accounts != null)
			request.put("accounts.list", accounts);
		request.put("client.id", new ObjectId(clientId));
		// Serializing both ways fails on any non-serializable value and gives each side its own
		// copy.
		return wire(service.requestToService((ServiceRequest) wire(request), false));
	}

	public static Object call(String login, String password, Object param) throws Exception {
		return call(6, "client", login, password, null, param);
	}

	public static Object admin(Object param) throws Exception {
		return call("admin", "admin", param);
	}

	/**
	 * Throws ClassCastException when the reply is not a ResioXcp, which fails the calling test.
	 */
	public static int code(Object reply) {
		return ((ResioXcp) reply).getCode();
	}

	public static Object wire(Object o) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(o);
		return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
	}
}
