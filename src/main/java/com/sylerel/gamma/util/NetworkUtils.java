/*
 * Reports whether the device has an active connection by mapping the active network's type to the
 * constants below.
 */
package com.sylerel.gamma.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils
{
	public static final int NETWORK_TYPE_DISCONNECTED = 0;
	public static final int NETWORK_TYPE_WIFI = 1;
	public static final int NETWORK_TYPE_MOBILE = 2;

	private static final String TAG = "k";

	public static boolean isOnline(Context context)
	{
		return (getConnectionType(context) != NETWORK_TYPE_DISCONNECTED) ? true : false;
	}

	/**
	 * Returns 0 when there is no connectivity service, no active network, or a network that is
	 * neither connected nor connecting. A connected network that is neither Wi-Fi nor mobile also
	 * stays 0, so isOnline treats it as offline.
	 */
	private static int getConnectionType(Context context)
	{
		int result = NETWORK_TYPE_DISCONNECTED; // Returns connection type. 0: none; 1: wifi; 2: mobile data

		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetwork = null;

		if ( cm != null )
			activeNetwork = cm.getActiveNetworkInfo();

		if (activeNetwork != null && activeNetwork.isConnectedOrConnecting())
		{
			if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
			{
				result = NETWORK_TYPE_WIFI;
			}
			else if(activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
            {
				result = NETWORK_TYPE_MOBILE;
			}
		}
		return result;
	}
}
