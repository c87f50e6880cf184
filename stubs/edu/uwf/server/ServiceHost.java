// Stand-in for the host framework's start (edu.uwf.*, not served anywhere): loads the Resource
// service, listens on 127.0.0.1 at the host.port setting and, for each connection, reads
// serialized ServiceRequest objects and writes back what requestToService returns.
package edu.uwf.server;

import edu.uwf.utils.SharedInfo;

import java.io.EOFException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import nlk.resio.PrivServer;
import nlk.resio.ResourceService;

public class ServiceHost {
	public static void main(String[] args) throws Exception {
		ResourceService service = new ResourceService();
		service.initService();
		int port = Integer.parseInt(PrivServer.getAppSettings().getProperty("host.port"));
		ServerSocket serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		System.out.println("ServiceHost: " + service.getServiceName() + " listening on " + serverSocket.getLocalSocketAddress());
		while (true) {
			Socket socket = serverSocket.accept();
			new Thread(() -> serve(socket, service)).start();
		}
	}

	private static void serve(Socket socket, Service service) {
		try (Socket s = socket) {
			ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
			out.flush();
			ObjectInputStream in = new ObjectInputStream(s.getInputStream());
			while (true) {
				Serializable request = (Serializable) in.readObject();
				SharedInfo.setRequester(s.getInetAddress().getHostAddress());
				out.writeObject(service.requestToService(request, false));
				out.reset();
				out.flush();
			}
		} catch (EOFException eof) {
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
