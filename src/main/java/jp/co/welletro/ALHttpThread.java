/*
 * Worker thread, one per index, that makes one HTTP request each time StartGet or StartPost
 * releases its semaphore. The caller sets the URL and optionally the header and body, then calls
 * Start. The thread reports to native code under _Index: first the status code, then the size,
 * then the body in chunks, and finally a zero-length chunk for completion. Any failure goes to
 * ALRaiseError instead.
 */
package jp.co.welletro;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

public class ALHttpThread extends Thread {
	protected String _Url;
	protected int _Index;
	protected boolean _UsePost;
	/**
	 * Read only at the top of the loop, so Terminate takes effect after the current request; a
	 * thread blocked in acquire keeps waiting until the next Start call.
	 */
	protected boolean _TerminateFlag;
	protected byte[] _Header = null;
	protected byte[] _Body = null;
	/**
	 * Starts with no permits, so the thread started in the constructor waits for the first Start
	 * call.
	 */
	protected final Semaphore _Sema = new Semaphore(0);
	
	public ALHttpThread(int index){
		_Index = index;
		start();
	}
	public void SetUrl(String url){
		_Url = url;
	}
	public String GetUrl(){
		return _Url;
	}
	public void SetBody(byte[] body){
		_Body = body;
	}
	public void SetHeader(byte[] header){
		_Header = header;
	}
	public void SetPost(boolean post){
		_UsePost = post;
	}
	public void Terminate(){
		_TerminateFlag = true;
	}
	public void StartGet(){
		SetPost(false);
		// Each release allows exactly one pass of the request loop.
		_Sema.release();
	}
	public void StartPost(){
		SetPost(true);
		_Sema.release();
	}
	/**
	 * Reads in 1 KB pieces until read returns -1 and returns everything as one array.
	 */
	public byte[] readAll(InputStream inputStream) throws IOException{
	    ByteArrayOutputStream bout = new ByteArrayOutputStream();
	    byte[] buf = new byte[1024];
	    while (true) {
	        int n = inputStream.read(buf);
	        if (n < 0) {
	            break;
	        }
	        bout.write(buf, 0, n);
	    }
	    return bout.toByteArray();
	}
	public void run(){
		int BUFFER_SIZE = 16384;
		byte[] buf = new byte[BUFFER_SIZE];
		while(!_TerminateFlag){
			try {
				_Sema.acquire();
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			HttpURLConnection con = null;
			try
			{
				URL url = new URL(_Url);
				
				con = (HttpURLConnection)url.openConnection();
				if(_UsePost == true){
					// Only a request with a body streams it; a GET in streaming mode fails on
					// Java's HttpURLConnection.
					con.setChunkedStreamingMode(0);
					con.setRequestMethod("POST");
					con.setDoOutput(true);

					if(_Header!=null){
						String headerstr = new String(_Header,"UTF-8");
						// The header blob is UTF-8 lines split on CRLF, each split at the first ":
						// ". For example "A: 1\r\nB: x: y" sets A=1 and B="x: y". A line without
						// ": " throws, and that ends up as -10.
						String[] headerar = headerstr.split("\r\n");
						for(int i=0;i<headerar.length;i++){
							String[] ss = headerar[i].split(": ", 2);
							con.setRequestProperty(ss[0], ss[1]);
						}
					}
					
					if(_Body!=null){
						con.setDoOutput(true);
						OutputStream os = con.getOutputStream();
						os.write(_Body);
					}
				}

				con.connect();
				// For status codes of 400 and above, HttpURLConnection throws here, so those reach
				// the native side as -10 through the catch; other codes that are not 200 reach
				// ALRaiseError with the code itself.
				InputStream is = con.getInputStream();
				int rcode = con.getResponseCode();
				ALSetStatusCode(_Index, rcode);
				if(rcode==HttpURLConnection.HTTP_OK)
				{
					int totalsize = 0;
					int len = -1;
					
					// The value of this one response header, when present, overrides
					// Content-Length as the expected size.
					Map<String, List<String>> headers = con.getHeaderFields();
					for(Map.Entry<String, List<String>> e:headers.entrySet())
					{
						if(e.getKey()!=null)
						{
							if(e.getKey().equals("x-amz-meta-dragondisk-content-length"))
							{
								len = Integer.parseInt(e.getValue().get(0));
							}
						}
					}
					if(len==-1)
					{
						len = con.getContentLength();
					}
					// With a known size, the body is streamed in 16 KB chunks as it arrives.
					if(len!=-1){
						ALGetSize(_Index, len);
						while(true){
							int size = is.read(buf);
							if(size>0){
								ALReadBody(_Index, buf, size);
								totalsize += size;
							}
							else{
								break;
							}
						}
					}else{
						// With an unknown size, everything is read first and reported as one
						// chunk, so the size check below always passes.
						byte[] data;
						data = readAll(is);
						ALGetSize(_Index, data.length);
						ALReadBody(_Index, data, data.length);
						totalsize = data.length;
						len = totalsize;
					}
					is.close();
					// A short or long read fails with -1; for example, an expected 1000 bytes with
					// 900 read. Otherwise a length of 0 tells native code the body is complete.
					if(totalsize!=len)
					{
						ALRaiseError(_Index, -1);
					}else{
						ALReadBody(_Index, buf, 0);
					}
				}else{
					ALRaiseError(_Index,rcode);
				}
			} catch (Exception e) {
				Log.e("Welletro", "ALHttpThreadError", e);
				// Any exception, including a malformed URL or header, is reported as -10.
				ALRaiseError(_Index, -10);
			} finally {
				// Whatever the outcome, the connection and its streams are let go.
				if (con != null) con.disconnect();
			}
		}
	}
	
	//受信したデータを渡す。長さ0で受信完了を通知する
	public native void ALReadBody(int index, byte[] buf, int len);	
	//HTTPステータスコード(200,404…など)を設定する
	public native void ALSetStatusCode(int index,int statuscode); 
	//ファイルサイズ設定
	public native void ALGetSize(int index,int size);
	//失敗を通知する。「-1」はファイルサイズ不一致、「-10」は例外発生、それ以外はHTTPステータスコード
	public native void ALRaiseError(int index,int statuscode);


}
