/*
 * Requests fused location updates through Google Play services and delivers them as broadcasts to
 * LUBroadcast. onCreate builds and connects the client. onConnected registers the request with a
 * PendingIntent, and onDestroy removes it while connected and then disconnects. Connection
 * failures and suspensions are ignored.
 */
package com.norrarix.tire.services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;

import com.norrarix.tire.receivers.LUBroadcast;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

public class LocationWatch extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
	protected static final String TAG = "LocationWatch";
	private GoogleApiClient apiClient;
	private HandlerThread thread;
	
	/**
	 * Request code 2 and the same intent yield an equal PendingIntent on every call, so the one
	 * built in onDestroy matches the one registered in onConnected.
	 */
	private PendingIntent createUpdateIntent()
	{
		Intent intent = new Intent(this, LUBroadcast.class);
		intent.setPackage(this.getPackageName());

		return PendingIntent.getBroadcast(this, 2, intent, 0);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

@Override
	public void onConnectionFailed(ConnectionResult arg0)
	{
	}

	@Override
	public void onConnectionSuspended(int arg0)
	{}

	@Override
	public void onConnected(Bundle connectionHint)
	{
		LocationRequest locationRequest = new LocationRequest();
		// Asks for updates about every 15 minutes, only after a move of at least 500 metres, at
		// balanced power accuracy.
		locationRequest.setInterval(15 * 60000).setSmallestDisplacement(500).setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        LocationServices.FusedLocationApi.requestLocationUpdates(this.apiClient, locationRequest, this.createUpdateIntent());
	}

	@Override
	public void onCreate()
	{
        thread = new HandlerThread("LocationAware", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

		this.apiClient = new GoogleApiClient.Builder(this)
        .addApi(LocationServices.API)
        .addConnectionCallbacks(this)
        .addOnConnectionFailedListener(this)
        .build();

		this.apiClient.connect();
	}

	@Override
	public void onDestroy()
	{
		if(this.apiClient.isConnected())
		{
			LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this.createUpdateIntent());
		}
		// Also while still connecting, so a later connect registers no updates.
		this.apiClient.disconnect();
		thread.quit();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Not recreated by the system after it is killed.
		return Service.START_NOT_STICKY;
	}
}
