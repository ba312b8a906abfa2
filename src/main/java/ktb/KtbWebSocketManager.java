/*
 * Wraps a WebSocket client so callers can poll it: connect opens a socket that sends the stored
 * connect JSON once it opens, and incoming messages collect in a buffer that receive empties.
 * Every call other than connect needs connect to have run first.
 */
package ktb;

import android.util.Log;

import java.net.URI;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.handshake.ServerHandshake;

public class KtbWebSocketManager
{
	private KtbWebSocket sock;

	public void connect(String host, String connectJson) throws Exception
	{
		// A reconnect closes the previous socket and its reader thread first.
		if(sock != null) sock.close();
		sock = new KtbWebSocket(new URI(host));
		sock.connectJson = connectJson;
		sock.connect();
	}

	public String isConnect()
	{
		// Returns "1" once onOpen has run and "0" before that or after onClose; onError leaves it
		// unchanged.
		return sock.IsConnect;
	}

	public void send(String data)
	{
		sock.send(data);
	}

	public String receive()
	{
		// Holding the socket's lock keeps onMessage from appending between the read and the reset.
		synchronized(sock)
		{
			// For example, messages "a" then "b" come back as "a|b", and the next call returns ""
			// until more arrive.
			String ret = sock.receiveData.toString();
			sock.receiveData = new StringBuilder();

			return ret;
		}
	}

	class KtbWebSocket extends WebSocketClient
	{
		private String connectJson;
		public StringBuilder receiveData = new StringBuilder();
		public String IsConnect = "0";

		public KtbWebSocket(URI serverUri, Draft draft)
		{
			super(serverUri, draft);
		}

		public KtbWebSocket(URI serverURI)
		{
			super(serverURI);
		}

		@Override
		public void onOpen(ServerHandshake handshakedata)
		{
			IsConnect = "1";
			// connectJson is set before connect() starts, so it is ready when this runs.
			send(connectJson);
		}

		@Override
		public synchronized void onMessage(String message)
		{
			Log.e("UnityEnoEno", message);

			// Messages buffered until receive() are joined with '|'
			if(receiveData.length() > 0)
			{
				receiveData.append("|");
			}

			receiveData.append(message);
		}

		@Override
		public void onClose(int code, String reason, boolean remote)
		{
			IsConnect = "0";
		}

		@Override
		public void onError(Exception ex)
		{
		}
	}
}
