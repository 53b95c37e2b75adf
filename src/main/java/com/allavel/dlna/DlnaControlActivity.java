/*
 * onCreate wires the device list and the buttons, then starts a search thread. That thread sends
 * one multicast query and hands each new description URL to describe, which adds the device on the
 * UI thread. A tap stores that device's control URL and queues SetAVTransportURI and then Play on
 * the single command thread, and the buttons queue their actions the same way. Nothing is sent
 * before a device has been picked.
 */
package com.allavel.dlna;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Xml;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.allavel.R;
import com.allavel.common.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;

/**
 * Play on TV: a DLNA control point. It searches the local network for UPnP media renderers (SSDP
 * M-SEARCH to 239.255.255.250:1900) and lists those that answer by their friendly name; the one the
 * user picks is sent the first of the video's files (AVTransport SetAVTransportURI, then Play), and
 * the buttons play, pause and stop it. The search and the commands run off the main thread.
 */
public class DlnaControlActivity extends Activity {

	private static final String TAG = "DlnaControlActivity";
	private static final String AVTRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
	/**
	 * A case-insensitive, multi-line match of the LOCATION header line; group 1 is the description
	 * URL up to the first whitespace, so a trailing CR is left out.
	 */
	private static final Pattern LOCATION = Pattern.compile("(?im)^LOCATION:\\s*(\\S+)");

	private ArrayList<String> urls;
	/**
	 * Added to on the UI thread in step with controls, so one list position indexes both.
	 */
	private ArrayAdapter<String> devices;
	/** the AVTransport control URLs of the listed devices, in the list's order */
	private final ArrayList<String> controls = new ArrayList<String>();
	/** the chosen device's control URL */
	private String control;
	/** one thread, so that the commands reach the device in the order they were given */
	private final ExecutorService commands = Executors.newSingleThreadExecutor();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.asset_dlna_control);
		((TextView) findViewById(R.id.asset_dlna_title)).setText(getIntent().getStringExtra("assetName"));
		// Null when the intent carries no list; the loop below then shows no text.
		urls = getIntent().getStringArrayListExtra("urls");
		StringBuilder text = new StringBuilder();
		for (int i = 0; urls != null && i < urls.size(); i++) {
			text.append(urls.get(i)).append('\n');
		}
		((TextView) findViewById(R.id.asset_dlna_urls)).setText(text);

		devices = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice);
		ListView list = (ListView) findViewById(R.id.asset_dlna_devices);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setAdapter(devices);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				control = controls.get(position);
				// Assumes that at least one URL arrived, and plays only the first. The URL is
				// HTML-escaped because it sits inside XML, where an & in a query string would
				// otherwise break the envelope.
				send("SetAVTransportURI", "<CurrentURI>" + TextUtils.htmlEncode(urls.get(0)) + "</CurrentURI><CurrentURIMetaData></CurrentURIMetaData>");
				// Queued behind SetAVTransportURI on the one command thread, so the device already
				// has the URI when Play arrives.
				send("Play", "<Speed>1</Speed>");
			}
		});
		button(R.id.asset_dlna_play, "Play", "<Speed>1</Speed>");
		button(R.id.asset_dlna_pause, "Pause", "");
		button(R.id.asset_dlna_stop, "Stop", "");

		// The search blocks on the network for up to two seconds, so it runs on its own thread.
		new Thread() {
			@Override
			public void run() {
				search();
			}
		}.start();
	}

	@Override
	protected void onDestroy() {
		// Stops the executor from taking new commands; commands already queued still run.
		commands.shutdown();
		super.onDestroy();
	}

	private void button(int id, final String action, final String args) {
		findViewById(id).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send(action, args);
			}
		});
	}

	/** Asks the network for media renderers and lists each that answers within the two seconds it waits. */
	private void search() {
		try {
			DatagramSocket socket = new DatagramSocket();
			try {
				// MX: 1 asks renderers to answer within one second, which is inside the two
				// seconds spent listening; ST limits the answers to MediaRenderer devices.
				byte[] search = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\n"
						+ "ST: urn:schemas-upnp-org:device:MediaRenderer:1\r\n\r\n").getBytes("US-ASCII");
				socket.send(new DatagramPacket(search, search.length, InetAddress.getByName("239.255.255.250"), 1900));
				HashSet<String> seen = new HashSet<String>();
				byte[] buffer = new byte[2048];
				long end = System.currentTimeMillis() + 2000;
				// The timeout is recomputed from the deadline on every pass, so late answers never
				// stretch the wait. left stays above zero, which matters because a timeout of 0
				// would mean waiting forever.
				for (long left = 2000; left > 0; left = end - System.currentTimeMillis()) {
					socket.setSoTimeout((int) left);
					DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
					try {
						socket.receive(answer);
					} catch (SocketTimeoutException e) {
						break;
					}
					Matcher location = LOCATION.matcher(new String(buffer, 0, answer.getLength(), "US-ASCII"));
					// A device may answer more than once; seen limits each description URL to one
					// describe call.
					if (location.find() && seen.add(location.group(1))) {
						// Runs inline on this thread, so its time counts against the two seconds;
						// answers that arrive meanwhile wait in the socket's receive buffer.
						describe(location.group(1));
					}
				}
			} finally {
				socket.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "search: " + e);
		}
	}

	/** Reads a device's description for its friendly name and AVTransport control URL, and lists it. */
	private void describe(String location) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(location).openConnection();
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(connection.getInputStream(), null);
			// tag names the element whose text is being read and is cleared at every end tag, so
			// text is matched only to the innermost open element.
			String tag = null, type = null, name = null, url = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					tag = parser.getName();
				} else if (event == XmlPullParser.END_TAG) {
					tag = null;
				} else if (event == XmlPullParser.TEXT && "friendlyName".equals(tag) && name == null) {
					name = parser.getText().trim();
				} else if (event == XmlPullParser.TEXT && "serviceType".equals(tag)) {
					type = parser.getText().trim();
				} else if (event == XmlPullParser.TEXT && "controlURL".equals(tag) && type != null && type.startsWith("urn:schemas-upnp-org:service:AVTransport:")) {
					// A relative control path is resolved against the description URL, taking its
					// scheme, host and port; an absolute controlURL is kept as it is.
					url = new URL(new URL(location), parser.getText().trim()).toString();
				}
			}
			connection.disconnect();
			// A device that has no name or no AVTransport control URL is not listed, since it
			// could not be sent commands.
			if (name != null && url != null) {
				final String device = name, deviceControl = url;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Both lists change together on the UI thread so their positions stay
						// aligned; the first device found hides the no-device text.
						controls.add(deviceControl);
						devices.add(device);
						findViewById(R.id.asset_dlna_no_device).setVisibility(View.GONE);
					}
				});
			}
		} catch (Exception e) {
			Log.e(TAG, location + ": " + e);
		}
	}

	/** Sends the chosen device an AVTransport action (SOAP over HTTP) with its arguments after InstanceID. */
	private void send(final String action, final String args) {
		// The control URL is read when the command is given, so picking another device later does
		// not redirect commands already queued.
		final String to = control;
		if (to == null) {
			return;
		}
		commands.execute(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(to).openConnection();
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
					connection.setRequestProperty("SOAPACTION", "\"" + AVTRANSPORT + "#" + action + "\"");
					// InstanceID 0 is followed by args inside the action element; Play, for
					// example, becomes <u:Play
					// …><InstanceID>0</InstanceID><Speed>1</Speed></u:Play>.
					connection.getOutputStream().write(("<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
							+ " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + action + " xmlns:u=\"" + AVTRANSPORT
							+ "\"><InstanceID>0</InstanceID>" + args + "</u:" + action + "></s:Body></s:Envelope>").getBytes("UTF-8"));
					// getResponseCode sends the request and waits for the reply; the code is only
					// logged, so a refused command is not shown to the user.
					Log.v(TAG, action + ": " + connection.getResponseCode());
					connection.disconnect();
				} catch (Exception e) {
					Log.e(TAG, action + ": " + e);
				}
			}
		});
	}
}
