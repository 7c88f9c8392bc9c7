/*
 * Runs a receiver whose audio work lives in two native libraries, and shows its state on one
 * screen. A static block loads the libraries and starts the native threads, plus a thread that
 * keeps a Paho MQTT client connected and subscribed to a broker on port 1883 of the local device.
 * Messages arrive through messageArrived and are dispatched by topic on the UI thread, where they
 * update text, cover art, colors, progress bars and a MediaSession. User actions, media keys and
 * headphone unplug are sent back as plain commands published on /sps/remote. On resume the screen
 * advertises a RAOP service over NSD, resolves DACP services and passes their id and port to
 * native code, and rechecks in-app purchases, whose result switches the pro flag and the native
 * set value.
 */
package com.belmelia.airplay;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.palette.graphics.Palette;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.common.collect.ImmutableList;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import org.eclipse.paho.client.mqttv3.IMqttClient;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MainActivity extends AppCompatActivity   implements MqttCallback
{

	/**
	 * Native entry point, started on its own thread from the static block with an empty first
	 * argument and the upper-case device name.
	 */
	native static void nativestart(String p,String deviceName);
	/**
	 * Native entry point started on a separate thread in the static block; the Java client below
	 * keeps retrying every five seconds until its connection succeeds.
	 */
	native static void nativestartmqtt();
	/**
	 * Receives a 16-character id and the port of each resolved DACP service whose name carries the
	 * control prefix; see the parsing in nsd.
	 */
	native static void nativeSetPort(String id, int port);
	
	/**
	 * Called with 0 and 1 from the two side buttons, with 100 from the main button and from pro(),
	 * and with 1 from unpro().
	 */
	native static void set(int p);
	native static void remove();
	
	/**
	 * Its result, joined with '@' and the device name, forms the advertised service name.
	 */
	native String getap1id();
	
	static {
		
		// Both libraries load before any thread is started, because the native methods called in
		// those threads resolve only once their library is loaded.
		try {	
		  System.loadLibrary("support");
          System.loadLibrary("airplay");
		}
		 catch (Exception t) {Toast.makeText(new Application(), "Platform not supported!!!", Toast.LENGTH_LONG).show();}

	
		
	// Each native start runs on its own thread, so the class initializer does not wait on it.
	new Thread() 
	{public void run() {nativestart("",getDeviceName());}}.start();
	
	new Thread() {public void run() {nativestartmqtt();}}.start();
		
	// keeps the local MQTT client connected
	new Thread() 	{public void run() { while (true) {jni_init();}}}.start();

	}

	
	
	/**
	 * Minimum AudioTrack buffer size in bytes for 44100 Hz, 16-bit, stereo PCM. The size is
	 * computed twice, once for the log and once for the return, and a negative platform error code
	 * is passed through unchanged.
	 */
	static int get_buffer_size()
	{
		
		 Log.e("airplay", "buffer_size="+AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO,
                 AudioFormat.ENCODING_PCM_16BIT));
		return AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO,
				  AudioFormat.ENCODING_PCM_16BIT);
	}
	
	/**
	 * Runs forever from the watchdog thread. Each pass waits five seconds, then reconnects and
	 * resubscribes only when a client exists and reports itself disconnected.
	 */
	static void jni_init() {
		try {
			Thread.sleep(5000);
			// The static threads start before onCreate builds the client, so early passes find
			// null and simply wait again.
			if (mqttClient != null) {
				if (!mqttClient.isConnected()) {
					 MqttConnectOptions options = new MqttConnectOptions();
			            // A clean session keeps no subscriptions on the broker across connections,
			            // which is why subscribe() follows every reconnect.
			            options.setCleanSession(true);  
					
			            mqttClient.connect(options);
					
			            subscribe();
				}
			}
		
		} catch (Exception e) {	}
	}
	
	/**
	 * These are the topics the native side publishes, and each one is matched by substring in
	 * message_received. Outgoing commands use /sps/remote instead, which is not subscribed here.
	 */
	static void subscribe() throws MqttException {
	      mqttClient.subscribe("/sps/cover");
		  mqttClient.subscribe("/sps/album");
		  mqttClient.subscribe("/sps/title");
		  mqttClient.subscribe("/sps/artist");
		  mqttClient.subscribe("/sps/volume");
		  mqttClient.subscribe("/sps/time");
		  mqttClient.subscribe("/sps/progress");
		  mqttClient.subscribe("/sps/frame_position_and_time");
		  mqttClient.subscribe("/sps/play_start");
		  mqttClient.subscribe("/sps/play_end");
		  mqttClient.subscribe("/sps/play_resume");
		  mqttClient.subscribe("/sps/play_pause");
		  mqttClient.subscribe("/sps/active_start");
		  mqttClient.subscribe("/sps/active_end");
		 mqttClient.subscribe("/sps/songalbum");
		 mqttClient.subscribe("/sps/message");
		 
	}
	
	/**
	 * Static, and shared by the watchdog thread, the UI and the callbacks; onCreate closes any
	 * earlier instance before replacing it.
	 */
	static IMqttClient mqttClient;
	  
	/**
	 * Upper-cases with Locale.ROOT so the result does not change with the device language. The
	 * name is shown on screen, passed to nativestart and used in the NSD service name.
	 */
	static String getDeviceName() {
		return (
		android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL).toUpperCase(Locale.ROOT);
	}
	
	
	/**
	 * Advertises the receiver over NSD and starts looking for DACP services. It is called from
	 * onResume and does nothing unless Globals.registered is 0.
	 */
	void nsd() {
		if (Globals.registered==0) {
			
			
			NsdManager nsd=(NsdManager) getSystemService(Context.NSD_SERVICE);
		   
			// Set before the asynchronous registration finishes, so a second onResume in the
			// meantime does not register twice; the failure callbacks reset it to 0 so the next
			// onResume retries.
			Globals.registered=1;
			NsdServiceInfo m = new NsdServiceInfo();
			   
			m.setServiceName(getap1id()+"@"+getDeviceName());
			// Port 5000 is advertised, and the TXT attributes below are sent as they stand.
			m.setPort(5000);
		   
			m.setServiceType("_raop._tcp");
			m.setAttribute("sf", "0x4");
			m.setAttribute("am", "APA");
			m.setAttribute("vs", "105.1");
			m.setAttribute("tp", "TCP,UDP");
			m.setAttribute("vn", "65537");
			m.setAttribute("md", "0,1,2");
			m.setAttribute("ss", "16");
			m.setAttribute("sr", "44100");
			m.setAttribute("da", "true");
			m.setAttribute("sv", "false");
			m.setAttribute("et", "0,1");
			m.setAttribute("ek", "1");
			m.setAttribute("cn", "0,1");
			m.setAttribute("ch", "2");
			m.setAttribute("txtvers", "1");
			m.setAttribute("pw", "false");

			// Registration is asynchronous; the listener only updates Globals.registered and logs.
			nsd.registerService(m, NsdManager.PROTOCOL_DNS_SD, new NsdManager.RegistrationListener(){
				public void onRegistrationFailed(NsdServiceInfo m, int errorCode) {Globals.registered=0;}
				public void onUnregistrationFailed(NsdServiceInfo m, int errorCode) {Globals.registered=0;}
			   
				public void onServiceRegistered(NsdServiceInfo m){  Log.e("airplay", "onServiceRegistered"); Globals.registered=1; } 
				
				public void onServiceUnregistered(NsdServiceInfo m){ Log.e("airplay", "onServiceUnRegistered"); Globals.registered=0;}
			});
		   
		   // find the DACP remote control service of the connected client
		   nsd.discoverServices("_dacp._tcp", NsdManager.PROTOCOL_DNS_SD, new NsdManager.DiscoveryListener(){
		   public void onStartDiscoveryFailed(String serviceType, int errorCode) {}
		   public void onStopDiscoveryFailed(String serviceType, int errorCode) {}
		   public void onDiscoveryStarted(String serviceType) {}
		   public void onDiscoveryStopped(String serviceType) {}
		   // Each found service is resolved to learn its port; resolution failures are ignored.
		   public void onServiceFound(NsdServiceInfo m) {
		   nsd.resolveService(m, new NsdManager.ResolveListener() {
		   public void onResolveFailed(NsdServiceInfo serviceInfo,int errorCode) {}
		   public void onServiceResolved(NsdServiceInfo info) 
		   {if (info.getServiceName().startsWith("iTunes_Ctrl_")) 
		       try {
		    	   // The name is the 12-character prefix followed by an id. A 28-character name
		    	   // yields the 16 characters after the prefix, and a 27-character name yields 15
		    	   // characters that get a leading '0' to reach 16; names of other lengths are
		    	   // skipped.
		    	   if (info.getServiceName().length() ==28)nativeSetPort(info.getServiceName().substring(12, 28),info.getPort());
		    	   else if (info.getServiceName().length() ==27)nativeSetPort("0"+info.getServiceName().substring(12, 27),info.getPort());
		       } catch (Exception t) {}
		   }});
		   
				   
		   }public void onServiceLost(NsdServiceInfo serviceInfo) {}});

		}
		
	}
	
	
	/**
	 * Created in onCreate and released in onDestroy; the title and play state from MQTT are
	 * mirrored into it for the system media controls.
	 */
	private MediaSession mMediaSession;
	/**
	 * Registered in onCreate and unregistered in onDestroy; these references let the same
	 * instances be removed.
	 */
	private BroadcastReceiver noisyReceiver, broadcastReceiver;
	
	
	/**
	 * Inverts each RGB channel and drops alpha; for example, 0xFF203040 gives rgb(223, 207, 191).
	 */
	int getOpposite(int color)
	{
		return Color.rgb(255-Color.red(color),
						 255-Color.green(color),
						 255-Color.blue(color));
	}
	
	/**
	 * Runs on the Paho callback thread through messageArrived, so all view work is posted to the
	 * UI thread. Topics are checked by substring in order, and the first match wins. A malformed
	 * payload throws inside the Runnable and is swallowed by the final catch, which leaves the
	 * rest of that update undone.
	 */
	void message_received(String topic,MqttMessage msg)
	{
	  runOnUiThread(new Runnable(){
		public void run() {
		 try {
		 	if (topic.contains("/cover")) {
			   // Payloads of 16 bytes or less are ignored, so they leave the current art and
			   // colors in place.
			   if (msg.getPayload().length>16) {
				   // decodeByteArray returns null when it cannot decode the bytes, and the image
				   // view is then cleared.
				   Bitmap bmp = BitmapFactory.decodeByteArray(msg.getPayload(), 0, msg.getPayload().length);
				   ImageView iv=findViewById(R.id.iv);
				   iv.setImageBitmap(bmp);
				   
				   Palette palette = Palette.from(bmp).generate();
					
				   // getDominantSwatch can return null. The resulting exception ends this branch
				   // through the outer catch after the image is already set, which leaves the old
				   // colors.
				   int rgb=palette.getDominantSwatch().getRgb();
				   
				   int textcolor=palette.getDominantSwatch().getBodyTextColor();
				   
				   int titleTextColor= palette.getDominantSwatch().getTitleTextColor();
				   
				   RelativeLayout mainLayout = findViewById(R.id.main_layout);
				   
				   mainLayout.setBackgroundColor(rgb);
				   
				   ((TextView)findViewById(R.id.album)).setTextColor(textcolor);
				   
				   ((TextView)findViewById(R.id.artist)).setTextColor(textcolor);
				   ((TextView)findViewById(R.id.title)).setTextColor(textcolor);
				   ((TextView)findViewById(R.id.tvprog)).setTextColor(textcolor);
				   ((TextView)findViewById(R.id.tvduration)).setTextColor(textcolor);
				   
				   // One tint list serves all five buttons, so they share the body text color.
				   ColorStateList csl = ColorStateList.valueOf(textcolor);
				   ((ImageButton)findViewById(R.id.ib_playpause)).setImageTintList(csl);
				   ((ImageButton)findViewById(R.id.ib_prev)).setImageTintList(csl);
				   ((ImageButton)findViewById(R.id.ib_next)).setImageTintList(csl);
				   
				   ((ImageButton)findViewById(R.id.plus)).setImageTintList(csl);
				   ((ImageButton)findViewById(R.id.minus)).setImageTintList(csl);
				   
				   LinearProgressIndicator progressBar = findViewById(R.id.seekprg);
				   
				   // Both bars use the inverse of the text color for the indicator and the swatch
				   // title color for the track.
				   progressBar.setIndicatorColor(getOpposite(textcolor));
				   progressBar.setTrackColor(titleTextColor);
				   
				   
				   LinearProgressIndicator volumeBar =findViewById(R.id.seek);
				   
				   volumeBar.setIndicatorColor(getOpposite(textcolor));
				   volumeBar.setTrackColor(titleTextColor);
				   
				   
				   ((TextView)findViewById(R.id.status)).setTextColor(textcolor);
				   
				}		   
	        }             
	        								else if (topic.contains("/title")) {
				((TextView)findViewById(R.id.title)).setText(msg.toString());
				// Metadata is rebuilt with only the title, so setMetadata replaces whatever the
				// session held before.
				MediaMetadata metadata =new MediaMetadata.Builder()
               .putString(MediaMetadata.METADATA_KEY_TITLE, msg.toString())
               .build();
				mMediaSession.setMetadata(metadata);
				
								}
								else if (topic.contains("/artist"))
				((TextView)findViewById(R.id.artist)).setText(msg.toString());
								else if (topic.contains("/album"))
				((TextView)findViewById(R.id.album)).setText(msg.toString());
								
								else if (topic.contains("/volume")) {
									// Only the first comma-separated field is used, read as dB.
									// For example, -15 gives (30 - 15) * 3.33 = 49.95, which is
									// truncated to 49 on the 0..100 bar.
									String s=( new StringTokenizer(msg.toString(),",")).nextToken();
									float db=Float.parseFloat(s);
									
									// volume in dB (-30..0) mapped to 0..100
									int i=(int)((30f+db)*3.33);
									LinearProgressIndicator lp = findViewById(R.id.seek);
									lp.setMax(100);
									 lp.setProgress(i);
				   ((TextView)findViewById(R.id.status)).setText("");
								} else if (topic.contains("/time")) 
				 ((TextView)findViewById(R.id.status)).setText("");
								else if (topic.contains("/progress")) {
									// The payload is start/current/end in audio frames; the values
									// are kept in Globals for later frame updates.
									StringTokenizer tokens = new StringTokenizer(msg.toString(),"/");
									
									Globals.progressStart=Long.parseLong(tokens.nextToken());
				  Globals.progressCurrent=Long.parseLong(tokens.nextToken());
				  // For the duration, frames divided by 44.1 gives milliseconds at 44100 frames
				  // per second. For example, end minus start of 13,230,000 gives 300,000 ms, shown
				  // as 05:00.
				  Globals.progressEnd=Long.parseLong(tokens.nextToken());
				  
				  ((TextView)findViewById(R.id.tvduration)).
				  setText( String.format("%02d:%02d", ((int)((Globals.progressEnd-Globals.progressStart)/44.1))/1000/60,
						  ((int)((Globals.progressEnd-Globals.progressStart)/44.1))/1000%60));
				 
				  
								} 

								else if (topic.contains("/frame_position_and_time")) {
				  ((TextView)findViewById(R.id.status)).setText("");
				
				  
				  // A start of 0 means no /progress has arrived since the last pause or end, so
				  // position updates are ignored until one arrives; this return leaves only the
				  // Runnable.
				  if (Globals.progressStart==0L) return;
				  
				  // Only the first '/'-separated field, the frame number, is used.
				  long frame=Long.parseLong( new StringTokenizer(msg.toString(),"/").nextToken());
				  
				  // A frame before the start would give a negative position, so it is skipped.
				  if (frame<Globals.progressStart) return ;
				  
				  LinearProgressIndicator lp = findViewById(R.id.seekprg);

				  // Gives the percentage of the track played. For example, start 1,000,000, end
				  // 14,230,000 and frame 7,615,000 give 50, and the elapsed 6,615,000 frames are
				  // shown as 02:30.
				  lp.setProgress((int)((float)(frame-Globals.progressStart)/(Globals.progressEnd-Globals.progressStart)*100f) );
				  
				 
				  ((TextView)findViewById(R.id.tvprog)).
				  setText( String.format("%02d:%02d", ((int)((frame-Globals.progressStart)/44.1))/1000/60,
						   ((int)((frame-Globals.progressStart)/44.1))/1000%60));
				} 							
				
								else if (topic.contains("/play_end")|| 
										 topic.contains("/play_pause")) {
					// Clearing the bounds stops frame updates from moving the bar until the next
					// /progress message.
					Globals.progressEnd=0L;
           			Globals.progressCurrent=0L;
           			Globals.progressStart=0L;
				((ImageButton)findViewById(R.id.ib_playpause)).setImageDrawable(getDrawable(R.drawable.play));

				// The session reports paused at position 0 and speed 0; no real position is passed
				// to it.
				PlaybackState state = new PlaybackState.Builder()
				.setState(PlaybackState.STATE_PAUSED, 0, 0)
				.build();
				mMediaSession.setPlaybackState(state);

				}
								else if (topic.contains("/play_start")||
										 topic.contains("/play_resume")) 
				{
			 
				((ImageButton)findViewById(R.id.ib_playpause)).setImageDrawable(getDrawable(R.drawable.pause));
				
				PlaybackState state = new PlaybackState.Builder()
				.setState(PlaybackState.STATE_PLAYING, 0, 0)
				.build();
				mMediaSession.setPlaybackState(state);
				
				}
								else if (topic.contains("/message"))
				{
					// The payload is command,code, and an unknown code leaves the text empty so
					// only the command shows. For example, 'volumeup,200' shows 'VOLUMEUP
					// Success'.
					String code="";
				StringTokenizer stk = new StringTokenizer(msg.toString(),",");
					
					String command=stk.nextToken().toUpperCase(Locale.ROOT);
					// A missing or non-numeric second field throws, and the status is then left
					// unchanged.
					int result=Integer.parseInt(stk.nextToken());
					switch (result)
					{
					case 200:code="Success";break;
					case 498:code="Bad Address information for the DACP server";break;
					case 497:code="Can't establish a socket to the DACP server";break;
					case 496:code="Can't connect to the DACP server";break;
					case 495:code="Error receiving response";break;
					case 494:code="This client is already busy";break;
					case 493:code="Client failed to send a message";break;
					case 492:code="Argument out of range";break;
					case 491:code="Client refused connection";break;
					case 490:code="No port specified";break;
				
					}
				  
				  
				  ((TextView)findViewById(R.id.status)).setText(command+" "+code);
				}
				else if (topic.contains("/active_start")) 
					((TextView)findViewById(R.id.status)).setText("Client connected!!!");
				else 	
					if (topic.contains("/active_end"))
						((TextView)findViewById(R.id.status)).setText("Client disconnected!!!");

							
      }catch (Exception t) {}
      
	  }
	  });
	}
		
	/**
	 * Inflates the action-bar menu; returning true lets it show.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Exit stops the foreground service, finishes every activity in the task and then ends the
        // process with System.exit, which also stops the threads started in the static block.
        if (id == R.id.action_exit) 
        {
        	Intent serviceIntent = new Intent(this, ForegroundService.class);
        	stopService(serviceIntent);
        	finishAffinity();
        	finishAndRemoveTask();
        	System.exit(0);
        }
        // Shows a chooser so the user picks the app that sends the share text.
        if (id == R.id.action_share) {
        	
        	 
        	
            startActivity(Intent.createChooser(getSharingIntent(), "Select Share Option"));
            
            
            
        }

        if (id == R.id.action_rate) {
            rateApp();
       }

        // Every item, including those handled above, falls through to the superclass result.
        return super.onOptionsItemSelected(item);
    }


    /**
     * Builds a plain-text ACTION_SEND intent carrying a subject, an HTML variant with a link, and
     * the plain text; receiving apps use whichever extra they support.
     */
    private static Intent getSharingIntent() {

        Intent intent = new Intent(Intent.ACTION_SEND);

        intent.setType("text/plain");

        String subject = "AirSpeaker for Android";

        String text = "Use Android phone as Airplay Speaker. " +
                "Download from Google Play Store at "+
                "https://play.google.com/store/apps/details?id=com.belmelia.airplay";

        intent.putExtra(Intent.EXTRA_SUBJECT, subject);

        intent.putExtra(Intent.EXTRA_HTML_TEXT,

                "<a href=https://play.google.com/store/apps/details?id=com.belmelia.airplay>Download APK from PlayStore</a>");

        intent.putExtra(Intent.EXTRA_TEXT, text);

        return intent;

    }


    /**
     * Opens the store page for this package. It tries the https form first and falls back to the
     * market scheme when no activity handles it; an ActivityNotFoundException from the fallback
     * propagates.
     */
    public void rateApp() {
        try {
            Intent rateIntent = rateIntentForUrl("https://play.google.com/store/apps/details");
            startActivity(rateIntent);
        } catch (ActivityNotFoundException e) {
            Intent rateIntent = rateIntentForUrl("market://details");
            startActivity(rateIntent);
        }
    }

    /**
     * Appends this package name as the id query parameter, giving url?id= followed by
     * getPackageName().
     */
    private Intent rateIntentForUrl(String url) {
        Uri uri = Uri.parse(String.format("%s?id=%s", url, getPackageName()));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // No-history keeps the store page off the back stack, and multiple-task plus new-document
        // on API 21 and up opens it as its own task; older releases use clear-when-task-reset
        // instead.
        int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
        flags |= Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? Intent.FLAG_ACTIVITY_NEW_DOCUMENT : Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET;
        intent.addFlags(flags);
        return intent;
    }
	
	/**
	 * Publishes the command to /sps/remote without waiting for a reply and drops every exception,
	 * including those from a null or disconnected client, so presses made during a reconnect are
	 * lost.
	 */
	void send_command(String command) {
		try {
   
			mqttClient.publish("/sps/remote", new MqttMessage(command.getBytes()));
		}  catch (Exception t) {}
	}
	
		
	      /**
	       * Returns 1 for pro. Otherwise it starts a purchase flow and returns 0 at once, before
	       * the purchase can finish.
	       */
	      int check_license() {
	         if (Globals.pro==0) {
	        	 new InAppPurchase();
	        	 return 0;
	         }
	         return 1;
	      }
	    
		/**
		 * Reads the whole log file into a buffer sized by available() and shows it in a WebView
		 * dialog; if the file cannot be opened or read, nothing is shown.
		 */
		public void show_logs() {
	        
		    Dialog dialog=new Dialog(MainActivity.this);
		    WebView wv = new WebView(MainActivity.this);
			try (InputStream in = new FileInputStream("/data/data/com.belmelia.airplay/log.txt")) {
				int size = in.available();
	            byte[] buffer = new byte[size];
	            in.read(buffer);
	           
	            // loadData uses the text as the page body, with the given MIME type and encoding.
	            wv.loadData(new String(buffer), "text", "utf-8");
	           
	           
	           dialog.setContentView(wv);
	           dialog.show();
	            
			} catch (Exception e) {}
		}
		
		
	/**
	 * Wires the UI listeners, replaces the shared MQTT client, creates the media session and
	 * registers the two receivers. The client is not connected here; the watchdog thread connects
	 * it on its next five-second pass.
	 */
	@Override
     protected void onCreate(Bundle savedInstanceState) {
        
	  super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_main);
           ImageView iv=findViewById(R.id.iv);
	       iv.setOnClickListener(new View.OnClickListener(){
	    	   
	    	   public void onClick(View v){
	    		   // Tapping the cover toggles between fit and crop and also tries to start the
	    		   // foreground service.
	    		   if (iv.getScaleType()==ImageView.ScaleType.FIT_CENTER)
	    		   iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
	    		   else iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
	    		   startService();
	    	   }});
	       
	       findViewById(R.id.button).setOnClickListener(new View.OnClickListener(){
	    	   public void onClick(View v){
	    		   // Non-pro users get the purchase flow instead of the native call.
	    		   if (Globals.pro==0) {new InAppPurchase();}
	    		   else 
	    		   set(100);
	    			
	    	   }});
	       
	       findViewById(R.id.buttonl).setOnClickListener(new View.OnClickListener(){
	    	   
	    	   public void onClick(View v){
	    		  
	    		   set(0);
	    		   
	    	   }});
	       findViewById(R.id.buttonr).setOnClickListener(new View.OnClickListener(){
	    	   
	    	   public void onClick(View v){
	    		  
	    		   set(1);
	    	   }});
	    	   
	       ((TextView)findViewById(R.id.title)).setText("Device name:   "+getDeviceName());
	       ((TextView)findViewById(R.id.album)).setText("Select '"+getDeviceName()+"' on Apple device in airplay section to receive audio");
	       
	       // A previous client, such as one left by an earlier activity instance, is disconnected
	       // and closed before the static field is replaced.
	       try {
	    	   if (mqttClient != null) { if (mqttClient.isConnected()) mqttClient.disconnect(); mqttClient.close(); }
	       } catch (Exception e) {}
	       try {
	    	   
	    	  // Uses a fixed client id and in-memory persistence, so nothing is kept across
	    	  // restarts; the constructor does not connect.
	    	  mqttClient = new MqttClient("tcp://localhost:1883","AirPlay", new MemoryPersistence());
	       
	    	   // This activity receives every subscribed message through messageArrived.
	    	   mqttClient.setCallback(this);
	       } catch (Exception e) {}
	       
	       
	       mMediaSession = new MediaSession(this, "Airplay for Android");
	        // Transport controls from the system are mapped to commands on /sps/remote.
	        mMediaSession.setCallback(new MediaSession.Callback() {
	            @Override
	            public void onPlay() {
	            	 try {
	        			   
	            			mqttClient.publish("/sps/remote", new MqttMessage("play".getBytes()));
	            		   
	            	 } catch (MqttException e) {}
	            }

	            @Override
	            public void onPause() {
	            	 try {
	         			   
	             			mqttClient.publish("/sps/remote", new MqttMessage("pause".getBytes()));
	           
	            	 } catch (MqttException e) {}
	            }

	            @Override
	            public void onStop() {
	            	try {
	         			   
	            		mqttClient.publish("/sps/remote", new MqttMessage("stop".getBytes()));
	        		   
	            	} catch (MqttException e) {}
	            }

	           
	            // Only key-down events send a command, so one press sends once. Every event,
	            // including unknown keys and key-up, is reported as handled.
	            @Override
	            public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
	                KeyEvent event = mediaButtonEvent
	                        .getParcelableExtra(Intent.EXTRA_KEY_EVENT);
	                if (event.getAction() == KeyEvent.ACTION_DOWN) {
	                    switch (event.getKeyCode()) {
	                        case KeyEvent.KEYCODE_MEDIA_PLAY:
	                             send_command("play");                                                        
	                            break;
	                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
	                             send_command("pause");
	                            break;
	                        case KeyEvent.KEYCODE_MEDIA_NEXT:
	                             send_command("nextitem"); 
	                           break;
	                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
	                             send_command("previtem");
	                        	break;
	                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
	                             send_command("playpause");
	                        	break;
	                    }
	                }
	                // Return true to indicate that we have handled this event.
	                return true;
	            }
	            
	        });
	        
	        // The session must be active to receive media buttons and transport controls.
	        mMediaSession.setActive(true);
	       
	         
	       
	       
	       // Asks for notification permission up front with request code 10; startService checks
	       // the permission again on its own.
	       if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) 
	          if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.POST_NOTIFICATIONS)==PackageManager.PERMISSION_DENIED)
	        	  ApiHelper.requestPermissions(MainActivity.this, new String[] {Manifest.permission.POST_NOTIFICATIONS}, 10);
	       
	       IntentFilter noisyFilter=new IntentFilter();
	       noisyFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
	       // Audio becoming noisy, as when headphones are unplugged, sends the pause command.
	       noisyReceiver=new BroadcastReceiver(){
	          public void onReceive(Context context, Intent intent) {
        	 if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
	          send_command("pause");
         }};
         registerReceiver(noisyReceiver, noisyFilter);
	       
         // When the screen turns off, the foreground service is started for pro users.
         broadcastReceiver= new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
        	      
                	if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
                	{
                		try {
    				if (Globals.pro==1) startService();
        	          
                	}catch (Exception t) {}
                }
                	if (intent.getAction().equals(Intent.ACTION_SCREEN_ON))
                	{ 	
                	
                		try {
                			MainActivity.this.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
                		} catch (Exception t) {}
                	}
        	   
                }
            };
        	  IntentFilter broadcastFilter = new IntentFilter();
        	  broadcastFilter.addAction(Intent.ACTION_SCREEN_OFF);
        	  broadcastFilter.addAction(Intent.ACTION_SCREEN_ON);
        	 
        	  registerReceiver(broadcastReceiver, broadcastFilter);
        	     
        	
        	// The transport buttons only send commands; the screen changes only when the resulting
        	// MQTT messages arrive.
        	findViewById(R.id.ib_prev).setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v) 
        	{
        		send_command("previtem");
        	}});
        	
        	findViewById(R.id.ib_next).setOnClickListener(new View.OnClickListener(){
            	public void onClick(View v) 
            	{
            		send_command("nextitem");
            	}});
        	
        	findViewById(R.id.ib_playpause).setOnClickListener(new View.OnClickListener(){
            	public void onClick(View v) 
            	{
            		send_command("playpause");
            	}});
        	
        	
        	findViewById(R.id.minus).setOnClickListener(new View.OnClickListener(){
            	public void onClick(View v) 
            	{
            		send_command("volumedown");
            	}});
        	
        	findViewById(R.id.plus).setOnClickListener(new View.OnClickListener(){
            	public void onClick(View v) 
            	{
            		send_command("volumeup");
            	}});
            
        }
 	
      /**
       * Releases the session and receivers set up in onCreate. The static MQTT client stays open
       * for the watchdog thread until the next onCreate replaces it.
       */
      @Override
      protected void onDestroy() {
    	  super.onDestroy();
    	  mMediaSession.release();
    	  unregisterReceiver(noisyReceiver);
    	  unregisterReceiver(broadcastReceiver);
      }
      
	
		/**
		 * Each resume rechecks purchases with a fresh billing client and retries NSD registration
		 * if it is not registered.
		 */
		@Override
		protected void onResume() {

			super.onResume();
			
			new InAppPurchaseChecker();
			
			
			nsd();
		}
		
		/**
		 * Starts the foreground service only when notification permission is granted. If the
		 * permission was just requested, the check below still sees it denied and returns, so the
		 * user must trigger this again after granting.
		 */
		public void startService() {
			
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) 
		          if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.POST_NOTIFICATIONS)==PackageManager.PERMISSION_DENIED)
		        	  ApiHelper.requestPermissions(MainActivity.this, new String[] {Manifest.permission.POST_NOTIFICATIONS}, 10);
			
		          if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED) 
		        	  return;
	        
			
		Intent serviceIntent = new Intent(this, ForegroundService.class);
	    
		// Uses startForegroundService on API 26 and up and plain startService before that.
		ContextCompat.startForegroundService(this, serviceIntent);
       
		
		}

		/**
		 * Overload that delegates to Context.stopService for the foreground service.
		 */
		public void stopService() {
		Intent serviceIntent = new Intent(this, ForegroundService.class);
      	  stopService(serviceIntent);
		
		}

		/**
		 * Nothing is done here on loss; the watchdog thread sees isConnected() return false and
		 * reconnects.
		 */
		@Override
		public void connectionLost(Throwable cause) {
		}

		@Override
		public void messageArrived(String topic, MqttMessage msg) throws Exception
		{
			
			// Hands off to the UI-thread dispatcher and returns without waiting for the views to
			// update.
			message_received(topic,msg);
		}

		@Override
		public void deliveryComplete(IMqttDeliveryToken token) {
		}

		
	      /**
	       * Marks the user as pro and sends 100 to the native set; unpro sends 1 instead.
	       */
	      public void pro() {
	       Globals.pro=1; 
	       set(100);
	     }
	      public void unpro() {
	       Globals.pro=0;
	       set(1);
	     }
	      
	      /**
	       * Checks existing purchases. It connects a new billing client and, once setup reports
	       * OK, queries in-app purchases. Each PURCHASED item is acknowledged if needed and turns
	       * pro on, while an empty list turns it off.
	       */
	      public class InAppPurchaseChecker {
		        
		        private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
		            @Override
		            public void onPurchasesUpdated(BillingResult p1, List<Purchase> purchaseList) {
		              
		            	// Called by the billing client for purchase updates that arrive while this
		            	// client exists; non-OK results change nothing.
		            	if (p1.getResponseCode()==BillingClient.BillingResponseCode.OK)
		               if (purchaseList!=null) {
		                for (Purchase purchase : purchaseList) {
		                   
		                    // Pending and other non-purchased states are skipped, so a list
		                    // holding only those leaves the pro flag as it was.
		                    if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
		                        continue;
		                    // Unacknowledged purchases are acknowledged here, and the response
		                    // listener ignores the result.
		                    if (! purchase.isAcknowledged())
		                    {
		                    AcknowledgePurchaseParams acknowledgePurchaseParams =
		                            AcknowledgePurchaseParams.newBuilder()
		                                    .setPurchaseToken(purchase.getPurchaseToken())
		                                    .build();
		                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);}
		                  
		                    pro();
		                }
		                if (purchaseList.size()==0 ) unpro();
		                }
		                
		            }
		        };
		        AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {

		            @Override
		            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {}
		        };
		        
		        private BillingClient billingClient;
		        public InAppPurchaseChecker() {
		        	billingClient = BillingClient.newBuilder(MainActivity.this)
		                    .setListener(purchasesUpdatedListener)
		                    .enablePendingPurchases()
		                    .build();
		            
		            BillingClientStateListener billingClientStateListener = new BillingClientStateListener() {
		                @Override
		                public void onBillingSetupFinished(BillingResult billingResult) {
		                    // Purchases are queried only after a successful setup; after a failure
		                    // or disconnect nothing is retried until the next onResume.
		                    if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
		                        queryPurchases();
		                    }
		                }
		                @Override
		                public void onBillingServiceDisconnected() {
		                }
		            };
		            billingClient.startConnection(billingClientStateListener);
		            
		        }
		       
		         /**
		          * Queries owned in-app products asynchronously and applies the same rules as the
		          * update listener, except that the response code is not checked.
		          */
		         private void queryPurchases() {
			   PurchasesResponseListener purchasesResponseListener = new PurchasesResponseListener() {
                 public void onQueryPurchasesResponse(BillingResult p1,List<Purchase> purchaseList) {
		                
		         if (purchaseList!=null) {
		                for (Purchase purchase : purchaseList) {
		                  
		                    if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
		                        continue;
		                    if (! purchase.isAcknowledged())
		                    {
		                    AcknowledgePurchaseParams acknowledgePurchaseParams =
		                            AcknowledgePurchaseParams.newBuilder()
		                                    .setPurchaseToken(purchase.getPurchaseToken())
		                                    .build();
		                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);}
		                  
		                    pro();
		                }
		                if (purchaseList.size()==0 ) unpro();
		            
		            }
		            }};
			
		        
		    billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build(),
                purchasesResponseListener
      );
		        
		   }
		         
		    }
		        
			/**
			 * Starts a purchase. It connects a new billing client and, on an OK setup, launches
			 * the flow for the one product; the outcome comes back through
			 * purchasesUpdatedListener.
			 */
			public class InAppPurchase {
		        
		        private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
		            @Override
		            public void onPurchasesUpdated(BillingResult p1, List<Purchase> purchaseList) {
		              
		            	// The else binds to the inner null check. An OK result with no list
		            	// therefore turns pro off, while a non-OK result, such as a cancel, leaves
		            	// the flag unchanged.
		            	if (p1.getResponseCode()==BillingClient.BillingResponseCode.OK)
		               if (purchaseList!=null) {
		                for (Purchase purchase : purchaseList) {
		                   
		                    if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
		                        continue;
		                    if (! purchase.isAcknowledged())
		                    {
		                    AcknowledgePurchaseParams acknowledgePurchaseParams =
		                            AcknowledgePurchaseParams.newBuilder()
		                                    .setPurchaseToken(purchase.getPurchaseToken())
		                                    .build();
		                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);}
		                  
		                    pro();
		                }
		                if (purchaseList.size()==0 ) unpro();
		                }
		                else {
		                	unpro();
		                }
		                
		            }
		        };
		        AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {

		            @Override
		            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {}
		        };
		        
		        private BillingClient billingClient;
		        public InAppPurchase() {
		        	billingClient = BillingClient.newBuilder(MainActivity.this)
		                    .setListener(purchasesUpdatedListener)
		                    .enablePendingPurchases()
		                    .build();
		            
		            BillingClientStateListener billingClientStateListener = new BillingClientStateListener() {
		                @Override
		                public void onBillingSetupFinished(BillingResult billingResult) {
		                    if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK)
		                        purchase();
		                    
		                   
		                }
		                @Override
		                public void onBillingServiceDisconnected() {
		                }
		            };
		            billingClient.startConnection(billingClientStateListener);
		            
		        }
		       
		         /**
		          * Looks up the product id asynchronously and, in the callback, launches the
		          * billing flow over this activity for the first product returned.
		          */
		         void purchase() {
		         QueryProductDetailsParams queryProductDetailsParams =
		        QueryProductDetailsParams.newBuilder()
		        .setProductList(
		                ImmutableList.of(
		                        QueryProductDetailsParams.Product.newBuilder()
		                                .setProductId("airplay_pro_unlimited")
		                                .setProductType(BillingClient.ProductType.INAPP)
		                                .build()))
		        .build();
		        
		         ProductDetailsResponseListener productDetailsResponseListener =
		          new ProductDetailsResponseListener() 
		          {
		  
		         public void onProductDetailsResponse(BillingResult billingResult,
		                     List<ProductDetails> productDetailsList) {
			             ImmutableList productDetailsParamsList =
			                     ImmutableList.of(
			                             BillingFlowParams.ProductDetailsParams.newBuilder()
			                                     .setProductDetails(productDetailsList.get(0))
			                                     .build()
			                     );
			             
			             BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
			                     .setProductDetailsParamsList(productDetailsParamsList)
			                     .build();

			             // Launching only opens the purchase UI; its returned code is not used,
			             // and the final result arrives in onPurchasesUpdated.
			             BillingResult billingResult1 = billingClient.launchBillingFlow(MainActivity.this, billingFlowParams);
			            int p1= billingResult1.getResponseCode();
			         }};
		        
		      billingClient.queryProductDetailsAsync(queryProductDetailsParams, productDetailsResponseListener);
		   }
		         
		    }
}
