/*
 * Java-WebSocket client that passes each connection event to native code, keyed by the index given
 * at construction. When the connection closes, it removes itself through ALAndroid.RemoveWebSocket
 * before telling native code.
 */
package jp.co.welletro;

import java.net.URI;
import java.nio.ByteBuffer;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class ALWebSocketClient extends WebSocketClient {
	protected int _Index;
	public ALWebSocketClient(int index,URI serverUri) {
		super(serverUri);
		_Index = index;
	}

	public void onMessage(String message) {
		ALWebSocketOnStringMessage(_Index,message);
	}

	public void onMessage(ByteBuffer bytes) {
		// Passes the buffer's whole backing array.
		ALWebSocketOnByteMessage(_Index,bytes.array());
	}

	public void onOpen(ServerHandshake handshake) {
		ALWebSocketOnOpen(_Index);
	}

	public void onClose(int code, String reason, boolean remote) {
		// Removed from the registry before native code hears of the close.
		ALAndroid.RemoveWebSocket(this);
		ALWebSocketOnClose(_Index);
	}

	public void onError(Exception ex) {
		ALWebSocketOnError(_Index);
	}

	public int GetIndex(){
		return _Index;
	}
	public native void ALWebSocketOnByteMessage(int index,byte[] bytes);
	public native void ALWebSocketOnStringMessage(int index,String message);
	public native void ALWebSocketOnOpen(int index);
	public native void ALWebSocketOnError(int index);
	public native void ALWebSocketOnClose(int index);
}
