/*
 * Runs one round of position reporting each time it is started, normally by
 * GpsTrackerAlarmReceiver. startTracking builds and connects a GoogleApiClient; onConnected asks
 * the fused provider for high-accuracy updates; the first fix more accurate than 100 m disconnects
 * the client, stores latitud and longitud for ActualizarPosicionTask to send, and posts another
 * startTracking 15 minutes later on a Handler. Those coordinates are the state shared between the
 * location callback and the task.
 */
package com.selsatec.usuario.selsatec;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.util.Pair;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import org.json.JSONObject;

public class LocationService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener{
	private static final String TAG="DEPU";
	private boolean currentlyProcessingLocation = false;
	private LocationRequest locationRequest;
	private GoogleApiClient googleApiClient;
	private ActualizarPosicionTask actualizarPosicionTask = null;
	private double longitud;
	private double latitud;
	private Handler handler;

	/**
	 * Created in turnOnScreen and released in turnOffScreen, so turnOnScreen has to run first.
	 */
	PowerManager.WakeLock mWakeLock;
	
	@Override
	public void onCreate() {
		super.onCreate();	
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startTracking();		
		// This releases the wake lock the receiver holds for this start; START_NOT_STICKY keeps
		// the system from restarting the service on its own if it is killed.
		GpsTrackerAlarmReceiver.completeWakefulIntent(intent);
		return START_NOT_STICKY; 
	}
	
	private void startTracking() {
		// Without Google Play services nothing is connected and only an error is logged; no retry
		// is scheduled from here.
		int resp = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resp == ConnectionResult.SUCCESS) {
			// A client or restart of an earlier start is let go, so only one cycle runs.
			stopLocationUpdates();
			if (handler != null) handler.removeCallbacksAndMessages(null);
			googleApiClient = new GoogleApiClient.Builder(this)
			.addApi(LocationServices.API)
			.addConnectionCallbacks(this)
			.addOnConnectionFailedListener(this).build();
			
			if (!googleApiClient.isConnected() || !googleApiClient.isConnecting() ) {
				googleApiClient.connect();
			}
		}
		else {
			Log.e(TAG, "unable to connect to google play services.");			
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
		
	@Override
	public void onDestroy() {		
		// The client and the pending restart end with the service.
		stopLocationUpdates();
		if (handler != null) handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	@Override
	public void onLocationChanged(Location location) {
		if (location != null) {			
			// Fixes with an accuracy of 100 m or worse are ignored, and updates keep arriving at
			// the request's 10-second rate until a better one comes in.
			if(location.getAccuracy() < 100){
				stopLocationUpdates();
				this.longitud = location.getLongitude();
				this.latitud = location.getLatitude();
				actualizarPosicionTask = new ActualizarPosicionTask();
				actualizarPosicionTask.execute((Void) null);				
				
				// 60*15*1000 = 900,000 ms, i.e. 15 minutes; the next startTracking removes this
				// handler's pending callbacks before it connects again.
				handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						startTracking();
					}
				}, 60*15*1000);
			}			
		}
	}
	
	private void stopLocationUpdates() {
		if (googleApiClient != null && googleApiClient.isConnected()) {
			googleApiClient.disconnect();
		}
	}
	
	public void turnOnScreen(){
	    // turn on screen
	    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
	    mWakeLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP |
	            PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "tag");
	    mWakeLock.acquire();
	}
	
	public void turnOffScreen(){
	    mWakeLock.release();
	}

	@Override
	public void onConnected(Bundle arg0) {		
		locationRequest = LocationRequest.create();
		// Updates are requested every 10,000 ms and accepted as often as every 5,000 ms.
		locationRequest.setInterval(10 * 1000);
		locationRequest.setFastestInterval(5 * 1000);
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);		
		
		// Without both fine and coarse permission the client stays connected but no updates are
		// requested, so this round sends nothing.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
		turnOnScreen();
		turnOffScreen();
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// A failed connection ends the service, and no restart has been posted at that point.
		stopLocationUpdates();
		stopSelf();
	}

	@Override
	public void onConnectionSuspended(int arg0) {
		
	}
	
	public class ActualizarPosicionTask extends
    AsyncTask<Void, Void, Pair<Respuesta, JSONObject>> {
		
	@Override
	protected Pair<Respuesta, JSONObject> doInBackground(Void... params) {
		// Runs on a worker thread with the fields set just before execute; latitude 40.4 and
		// longitude -3.7 give the body "latitud=40.4&longitud=-3.7".
		return Peticiones.PeticionPOST("/app/actualizar-posicion","latitud="+latitud+"&longitud="+longitud,getApplicationContext());
	}	
	}

}
