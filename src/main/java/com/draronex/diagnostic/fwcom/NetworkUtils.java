/*
 * Checks whether the device can reach the internet, either through Wi-Fi plus a plain HTTP GET or
 * through the system ping command. CheckNetwork asks the connectivity service about Wi-Fi and then
 * calls httpGet on the stored hosts in turn. ping runs on its own. Every method blocks on the
 * network.
 */
package com.draronex.diagnostic.fwcom;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

@Deprecated
public class NetworkUtils {
	public static final String lr = "www.vendor.example";
	public static final String google = "www.google.com";
	public static final String baidu = "www.baidu.com";

	public static boolean CheckNetwork(Context context) {
		ConnectivityManager conManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi_Info = conManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Only Wi-Fi counts, so mobile data alone gives false. Because of the ||, the second host
		// is tried only when the first GET fails.
		if (wifi_Info.isConnected()) {
			return (httpGet(lr) || httpGet(google));
		} else {
			return false;
		}
	}

	private static boolean httpGet(String str) {
		HttpURLConnection urlConnection = null;
		InputStream inputStream = null;
		BufferedReader reader = null;
		try {
			URL url = new URL("http://" + str);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("GET");
			// Each host may take about two seconds to connect and two more to read, so if both
			// hosts fail, CheckNetwork can block for roughly eight seconds.
			urlConnection.setReadTimeout(2000);
			urlConnection.setConnectTimeout(2000);

			// HttpURLConnection throws here on a status of 400 or above, and the catch turns that
			// into false.
			inputStream = urlConnection.getInputStream();

			reader = new BufferedReader(new InputStreamReader(inputStream));
			reader.readLine();
			inputStream.close();
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return true;
	}

	public static final boolean ping(String strIp) {
        InputStream input =null;
        BufferedReader in=null;
        String result = null;
		try {
			// Sends three echo requests under a 130-second overall deadline, and judges success
			// only by the exit status.
			Process p = Runtime.getRuntime().exec(new String[] {"ping", "-c", "3", "-w", "130", strIp});
			input = p.getInputStream();
			in = new BufferedReader(new InputStreamReader(input));
			StringBuffer stringBuffer = new StringBuffer();
			String content = "";
			// The output is read to the end before waitFor, so the child process cannot stall on a
			// full pipe. It is only logged.
			while ((content = in.readLine()) != null) {
				stringBuffer.append(content);
			}
			Log.d("------ping-----", "result content : " + stringBuffer.toString());
			
			if (p.waitFor() == 0) {
				result = "success";
				return true;
			}
			result = "failed";
			return false;
			
		} catch (IOException e) {
			result = "IOException";
			return false;
		} catch (InterruptedException e) {
			result = "InterruptedException";
			return false;
		} finally {
			Log.d("----result---", "result = " + result);
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
