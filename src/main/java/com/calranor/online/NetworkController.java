/*
 * Runs HTTP requests on background threads and reports each outcome to native code, through
 * loadComplete with the body bytes or loadError with the last response code. getServerData reads
 * from a URL with caller-supplied headers, and setServerData also writes a request body. Both
 * share static fields for the connection, the last body and the response code, so each new call
 * overwrites what the previous one left, and cancel disconnects whichever connection was opened
 * last. readBinary gathers the body of each successful response.
 */
package com.calranor.online;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.util.ByteArrayBuffer;

public class NetworkController {

	/**
	 * Body of the most recent successful request, or null after a failure; it is set from the
	 * worker thread.
	 */
	public static byte[] m_bytecontent = null;
	private static HttpURLConnection m_urlConnection;
	private static Thread m_thread;
	/**
	 * Last HTTP status: 0 when none was obtained, or 101 for the one exception that
	 * sendDataToServer maps. It is passed to loadError.
	 */
	private static int responseCode = 0;
	private static final String TAG = "NetworkCoreAndroid";

	public static void getServerData(final String url_, final String key[], final String value[], final String requestMethod_) {
		Log.d(TAG, "getServerData " + url_ );

		m_thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Null means a status outside the accepted range or an exception, and in either
				// case the native side receives loadError with responseCode.
				m_bytecontent = requestDataFromServer(url_, key, value, requestMethod_);
				if (m_bytecontent == null) {
					loadError(responseCode);
				} else {
					loadComplete(m_bytecontent, m_bytecontent.length);
				}
			}
		});

		m_thread.start();
	}

	public static void setServerData(final String url_, final String data_, final String key[], final String value[], final String requestMethod_) {
		m_thread = new Thread(new Runnable() {
			@Override
			public void run() {
				m_bytecontent = sendDataToServer(url_, data_, key, value, requestMethod_);
				if (m_bytecontent == null) {
					Log.d(TAG, "m_bytecontent is null ");
					loadError(responseCode);
				} else {
					Log.d(TAG, "setServerData " + m_bytecontent.length);
					loadComplete(m_bytecontent, m_bytecontent.length);
				}
			}
		});
		m_thread.start();
	}

	private static byte[] requestDataFromServer(String url_, String key_[], String value_[], String requestMethod_) {

		Log.d(TAG, "setServerData url_=" + url_);

		for (int i = 0; i < key_.length; i++) {
			Log.d(TAG, "KEY : " + key_[i]);
		}

		for (int i = 0; i < value_.length; i++) {
			Log.d(TAG, "VALUE : " + value_[i]);
		}

		Log.d(TAG, "setServerData requestMethod_=" + requestMethod_);

		InputStream in_ = null;
		try {

			URL url = new URL(url_);

			m_urlConnection = (HttpURLConnection) url.openConnection();

			// Milliseconds (60*1000 => 1 minute)
			m_urlConnection.setReadTimeout(60 * 1000);
			m_urlConnection.setConnectTimeout(60 * 1000);

			m_urlConnection.setRequestMethod(requestMethod_);

			m_urlConnection.setDoInput(true);

			// key_ and value_ are paired by index, so value_ must be at least as long as key_ or
			// the indexing throws; addRequestProperty adds a value even when the key is already
			// present.
			for(int i=0; i < key_.length; i++){
				Log.d(TAG, "KEY : "+key_[i] + "  Value:"+ value_[i]);
				m_urlConnection.addRequestProperty(key_[i], value_[i]);
			}

			m_urlConnection.connect();

			responseCode = m_urlConnection.getResponseCode();
			Log.d(TAG , "The response code is: " + responseCode);

			// Only statuses 200 to 203 count as success. For example, 204 or 404 returns null and
			// leads to loadError with that code.
			if(responseCode >= HttpURLConnection.HTTP_OK && responseCode <= HttpURLConnection.HTTP_NOT_AUTHORITATIVE)
			{
				Log.d(TAG, "The response is OK : " + m_urlConnection.getResponseMessage());

				in_ = m_urlConnection.getInputStream();
				byte[] rgb = readBinary(in_);
				in_.close();
				m_urlConnection.disconnect();

				return rgb;
			}
			else
			{
				Log.d(TAG , "The response message is: " + m_urlConnection.getResponseMessage());
				m_urlConnection.disconnect();
				return null;
			}

		}
		catch(Exception e)
		{
			// Any failure, such as a malformed URL or a timeout, disconnects and returns null.
			Log.d(TAG, "==== INSIDE EXCEPTION <<" + e.toString());
			if (m_urlConnection != null) {
				m_urlConnection.disconnect();
			}
			return null;
		}
	}

	/**
	 * This method will send data to the server Depending on the parameters, it
	 * will accept different types of form post methods
	 * 
	 * @param url_
	 *            => url to the server
	 * @param content
	 *            => data sent to server
	 * @param key_
	 *            => 1 by parameter
	 * @param value_
	 *            => 1 by parameter
	 * @param requestMethod_
	 *            => "POST" "GET" "CONNECT"...
	 * @return response body, or null on failure
	 */
	public static byte[] sendDataToServer(String url_, String content, String key_[], String value_[],
			String requestMethod_) {

		InputStream in_ = null;

		try {
			
			// re init error code
			responseCode = 0;
			
			URL url = new URL(url_);

			m_urlConnection = (HttpURLConnection) url.openConnection();

			// Milliseconds (60*1000 => 1 minute)
			m_urlConnection.setReadTimeout(60 * 1000);
			m_urlConnection.setConnectTimeout(60 * 1000);

			m_urlConnection.setRequestMethod(requestMethod_);

			m_urlConnection.setDoInput(true);
			m_urlConnection.setDoOutput(true);

			// The declared length and the written bytes both come from content.getBytes() with the
			// platform default charset, so they match.
			m_urlConnection.setFixedLengthStreamingMode(content.getBytes().length);

			for(int i=0; i < key_.length; i++){
				Log.d(TAG, "KEY : "+key_[i] + "  Value:"+ value_[i]);
				m_urlConnection.addRequestProperty(key_[i], value_[i]);
			}

			OutputStream os = m_urlConnection.getOutputStream();
			os.write(content.getBytes());
			os.flush();
			os.close();

			responseCode = m_urlConnection.getResponseCode();

			Log.d(TAG , "The response code is: " + responseCode);

			if(responseCode >= HttpURLConnection.HTTP_OK && responseCode <= HttpURLConnection.HTTP_NOT_AUTHORITATIVE)
			{
				Log.d(TAG, "The response is OK : " + m_urlConnection.getResponseMessage());

				in_ = m_urlConnection.getInputStream();
				byte[] rgb = readBinary(in_);
				in_.close();
				m_urlConnection.disconnect();

				return rgb;
			}
			else
			{
				Log.d(TAG , "The response message: " + m_urlConnection.getResponseMessage());
				m_urlConnection.disconnect();
				return null;
			}
		} catch (Exception e) {

			// This specific failure is reported as response code 101
			if (e.toString().equals( "java.io.IOException: No authentication challenges found")){
				// Other exceptions leave responseCode at the 0 set above, unless the status had
				// already been read.
				responseCode = 101;
			}

			Log.d(TAG, "==== INSIDE EXCEPTION >>" + e.toString());
			if (m_urlConnection != null) {
				m_urlConnection.disconnect();
			}
			return null;
		}

	}

	/**
	 * Implemented in native code and called from the worker thread, not the caller's thread.
	 */
	public static native void loadComplete(byte[] bc, int length_);

	public static native void loadError(int responseCode_);

	/*
	 * This method can be used to stop a download
	 */
	public static void cancel() {
		Log.d(TAG, "canceling network requests");
		if (m_urlConnection != null) {
			m_urlConnection.disconnect();
		}
		// The error is reported even when no connection was open, using whatever responseCode the
		// last request left.
		loadError(responseCode);
	}

	/**
	 * Reads the stream to its end in reads of up to 2048 bytes and returns every byte read.
	 */
	private static byte[] readBinary(InputStream is) throws IOException, UnsupportedEncodingException {
		ByteArrayBuffer baf = null;
		int current = 0;
		int offset = 0;
		int count = 2048;
		byte[] buf = new byte[count];
		int totalRead = 0;

		do {
			current = is.read(buf);
			if (current == -1) {
				break;
			}
			totalRead += current;

			ByteArrayBuffer tempbaf = baf;
			// Each chunk rebuilds the buffer at the new total size and copies the old bytes in.
			// Example: a 5000-byte body might arrive as reads of 2048, 2048 and 904 bytes, growing
			// the buffer to 2048, 4096 and then 5000.
			baf = new ByteArrayBuffer(totalRead);
			if (tempbaf != null) {
				baf.append(tempbaf.toByteArray(), 0, tempbaf.length());
			}
			baf.append(buf, offset, current);
		} while (current != -1);

		return baf.toByteArray();
	}

}
