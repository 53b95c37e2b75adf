/*
 * The stand-in TV: a UPnP media renderer (a DLNA TV), which these machines lack, for the app's play on
 * TV. It answers SSDP searches for a media renderer (M-SEARCH to 239.255.255.250:1900, heard through
 * the default interface) with the LOCATION of its device description, served with its AVTransport
 * control by a small HTTP server on that interface's address. It keeps what it is told
 * (SetAVTransportURI, Play, Pause, Stop): uri() and state() read it back; name() is its friendly name.
 */
package stubserver;

import java.io.ByteArrayInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import com.sun.net.httpserver.HttpServer;

public final class StubTv {

	private static final String RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1";
	private static final String UDN = "uuid:" + UUID.randomUUID();

	private static String name;
	private static volatile String uri;
	private static volatile String state = "NO_MEDIA_PRESENT";

	/** its friendly name, with its port: one TV for each JVM that runs the replacement server */
	public static String name() {
		return name;
	}

	/** the video it holds (CurrentURI) */
	public static String uri() {
		return uri;
	}

	/** its TransportState: NO_MEDIA_PRESENT, STOPPED, PLAYING or PAUSED_PLAYBACK */
	public static String state() {
		return state;
	}

	static void start() throws Exception {
		InetAddress group = InetAddress.getByName("239.255.255.250");
		// the default interface's address: where a datagram to the group leaves from
		DatagramSocket probe = new DatagramSocket();
		probe.connect(group, 1900);
		InetAddress host = probe.getLocalAddress();
		probe.close();

		HttpServer http = HttpServer.create(new InetSocketAddress(host, 0), 10);
		name = "客厅电视 (" + http.getAddress().getPort() + ")";
		http.createContext("/description.xml", exchange -> {
			String xml = ("<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
					+ "<specVersion><major>1</major><minor>0</minor></specVersion><device><deviceType>" + RENDERER
					+ "</deviceType><friendlyName>" + name + "</friendlyName><UDN>" + UDN + "</UDN><serviceList><service>"
					+ "<serviceType>urn:schemas-upnp-org:service:AVTransport:1</serviceType>"
					+ "<serviceId>urn:upnp-org:serviceId:AVTransport</serviceId><controlURL>/AVTransport/control</controlURL>"
					+ "</service></serviceList></device></root>");
			new Request(exchange).reply(200, "text/xml", xml);
			exchange.close();
		});
		http.createContext("/AVTransport/control", exchange -> {
			Request request = new Request(exchange);
			String action = String.valueOf(exchange.getRequestHeaders().getFirst("SOAPACTION")).replaceAll(".*#|\"", "");
			try {
				// Any other action, such as GetTransportInfo, gets an empty success response,
				// whereas a UPnP renderer returns values or a SOAP fault.
				if (action.equals("SetAVTransportURI")) {
					uri = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(request.body))
							.getElementsByTagName("CurrentURI").item(0).getTextContent();
					state = "STOPPED";
				} else if (action.equals("Play")) {
					state = "PLAYING";
				} else if (action.equals("Pause")) {
					state = "PAUSED_PLAYBACK";
				} else if (action.equals("Stop")) {
					state = "STOPPED";
				}
			} catch (Exception e) {
				throw new java.io.IOException(e);
			}
			request.reply(200, "text/xml", "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
					+ "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + action
					+ "Response xmlns:u=\"urn:schemas-upnp-org:service:AVTransport:1\"/></s:Body></s:Envelope>");
			exchange.close();
		});
		http.start();

		// Only searches are answered here; a UPnP device also multicasts ssdp:alive NOTIFY
		// announcements on start and at intervals.
		final MulticastSocket ssdp = new MulticastSocket(1900);
		ssdp.joinGroup(new InetSocketAddress(group, 1900), NetworkInterface.getByInetAddress(host));
		final String answer = "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: http://"
				+ host.getHostAddress() + ":" + http.getAddress().getPort() + "/description.xml\r\nSERVER: Linux/1 UPnP/1.0 StubTv/1\r\nST: "
				+ RENDERER + "\r\nUSN: " + UDN + "::" + RENDERER + "\r\n\r\n";
		Thread listener = new Thread(() -> {
			byte[] buffer = new byte[2048];
			while (true) {
				try {
					DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
					ssdp.receive(packet);
					String search = new String(buffer, 0, packet.getLength(), StandardCharsets.US_ASCII);
					// Only ssdp:all and the MediaRenderer type get a reply, and just one; a UPnP
					// device also answers upnp:rootdevice, its uuid and its service types, and
					// sends one reply per type for ssdp:all.
					if (search.startsWith("M-SEARCH") && search.matches("(?is).*\r\nST: *(ssdp:all|" + RENDERER + ") *\r\n.*")) {
						byte[] reply = answer.getBytes(StandardCharsets.US_ASCII);
						ssdp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, "StubTv");
		listener.setDaemon(true);
		listener.start();
	}
}
