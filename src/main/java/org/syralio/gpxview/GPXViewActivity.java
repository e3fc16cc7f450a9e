/*
 * Shows a map built on OpenStreetMap tiles, with sliding drawers for live track figures, a file
 * browser and a gallery of charts, and exchanges messages with a bound location service. The
 * service posts a semicolon-separated state string to IncomingHandler, which updates the figures
 * and feeds addTrack. addTrack stores points while recording, draws the growing line, moves the
 * position marker and turns map and compass along the heading. The start button toggles recording
 * by sending command codes, and stopping renders four chart bitmaps from the shared mPoints and
 * mTimes lists. Picking a .gpx file replaces those lists through loadGPX and sets trackLoaded,
 * which freezes the live figures, and the last browsed folder is kept in shared preferences across
 * pause and resume.
 */
package org.syralio.gpxview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.MapOnTouchListener;
import com.esri.android.map.MapView;
import com.esri.android.map.event.OnPinchListener;
import com.esri.android.map.event.OnSingleTapListener;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.android.map.osm.OpenStreetMapLayer;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.MultiPath;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polyline;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.SimpleLineSymbol;
import com.esri.core.symbol.SimpleMarkerSymbol;

import java.io.File;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.cyvelia.gpxview.R;

public class GPXViewActivity extends Activity
{
	private static final String TAG = "GPXViewActivity";

	private MapView mapView;
	private Compass compass;

	/**
	 * Pattern for textual times in showTime; it is used only when no numeric seconds value is
	 * passed.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	private fileListAdapter fileAdapter;
	/**
	 * Entries are "sortKey\tdisplayName\tfullPath"; getDir builds them, and both changeDir and
	 * fileListAdapter split them on the tab.
	 */
	private List<String> filePath = null;
	private ListView fileListView;
	/**
	 * Folder listed on resume; loadPreferences overwrites it first, and changeDir replaces it when
	 * a file is opened.
	 */
	private String lastDir = "/GPXTracks";
	private SlidingDrawer topView, leftView, bottomView;
	private TextView timeVal, trackVal, speedVal, avgSpeedVal;
	private GraphicsLayer graphicsLayer, graphicsLayerEditingLine, graphicsLayerEditingMark;
	/**
	 * Screen size is captured once in onCreate; every drawer and chart size is a fraction of it.
	 */
	private int displayWidth, displayHeight;
	private TouchListener touchListener = null;
	private boolean mapIsReady = false;
	/**
	 * Latest and previous fixes from the service. mLastLat starting at 0 is how the handler skips
	 * the first fix.
	 */
	private double mLastSpeed = 0, mLastLat = 0, mLastLon = 0, mLastAlt = 0, mSpeed = 0, mLat = 0, mLon = 0, mAlt = 0;
	private String mLastTime, mTime;
	private Gallery gallery = null;
	private ArrayList<Bitmap> mBitmaps = new ArrayList<Bitmap>();
	private imageListAdapter imageAdapter;
	/**
	 * Recorded or loaded track as (latitude, longitude, altitude) in degrees, not projected; index
	 * i pairs with the entry at index i of mTimes.
	 */
	private ArrayList<Point> mPoints = new ArrayList<Point>();
	private List<Date> mTimes = new ArrayList<Date>();
	private ImageView stButton;
	/**
	 * mStarted is true while recording. trackLoaded keeps live figures from overwriting a finished
	 * or loaded track and stops auto-centering. bFirst lets only the first addTrack call set a
	 * zoom extent, and bIPOk is set by IpTask.
	 */
	private boolean mStarted = false, bIPOk = false, bFirst = true, trackLoaded = false;
	private DrawerClass drawClass = new DrawerClass();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Display display = getWindowManager().getDefaultDisplay();
		displayWidth = display.getWidth();
		displayHeight = display.getHeight();

		mapView = new MapView(this);

		// A tap resets the map rotation to 0 and copies the angle to the compass so both stay in
		// step.
		mapView.setOnSingleTapListener(new OnSingleTapListener()
		{
			private static final long serialVersionUID = 1L;

			@Override
			public void onSingleTap(float x, float y) 
			{
				mapView.setRotationAngle(0);
				compass.setRotationAngle(mapView.getRotationAngle());
				compass.postInvalidate();
			}
		});

		mapView.setAllowRotationByPinch(true);
		// Only prePointersMove does work; it keeps the compass needle matched to the map while a
		// pinch rotates it.
		mapView.setOnPinchListener(new OnPinchListener()
		{
			private static final long serialVersionUID = 1L;

			@Override
			public void prePointersUp(float x1, float y1, float x2, float y2, double sessionAngle) {}
					
			@Override
			public void prePointersMove(float x1, float y1, float x2,
				float y2, double sessionAngle) 
			{
				compass.setRotationAngle(mapView.getRotationAngle());
				compass.postInvalidate();
			}
					
			@Override
			public void prePointersDown(float x1, float y1, float x2,
				float y2, double sessionAngle) {}
					
			@Override
			public void postPointersUp(float x1, float y1, float x2, float y2, double sessionAngle) {}
					
			@Override
			public void postPointersMove(float x1, float y1, float x2, float y2, double sessionAngle) {}
					
			@Override
			public void postPointersDown(float x1, float y1, float x2, float y2, double sessionAngle) {}
		});

		compass = new Compass(this, null);
		compass.setTranslationX(10);
		compass.setTranslationY(10);
		mapView.addView(compass);

		final String[] OPEN_STREET_MAP_URLS = { "http://a.tile.openstreetmap.org/", "http://b.tile.openstreetmap.org/", "http://c.tile.openstreetmap.org/" };
		OpenStreetMapLayer osmLayer = new OpenStreetMapLayer(
				OPEN_STREET_MAP_URLS, 
				4,
				20, 
				"", true);

		mapView.addLayer(osmLayer);

		// TouchListener shows a callout with figures for the track point nearest to a tap.
		touchListener = new TouchListener(this, mapView);
		mapView.setOnTouchListener(touchListener);

		mapView.setExtent(new Envelope(1.790317E06, 5.621676E06, 2.565701E06, 6.219707E06));

		LayoutInflater inflater = getLayoutInflater(); 

		// Drawers are added as children of the map view so they float over it; the findViewById
		// calls below rely on setContentView having run after this.
		mapView.addView(getTopView(inflater));
		mapView.addView(getLeftView(inflater));
		mapView.addView(getBottomView(inflater));

		setContentView(mapView);

		fileListView = (ListView) findViewById(R.id.fileList);
		fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Clicks carry the whole encoded entry; changeDir extracts the path from it.
				String sText = filePath.get(position);
				changeDir(sText);
			}
		});

		mapView.setOnStatusChangedListener(new OnStatusChangedListener()
		{
			private static final long serialVersionUID = 1L;

			@Override
			public void onStatusChanged(Object source, STATUS status)
			{
				// The graphics layers exist only after the map reports INITIALIZED. Before that,
				// track points are still kept but nothing is drawn or cleared.
				if (status == OnStatusChangedListener.STATUS.INITIALIZED)
				{
					mapIsReady = true;

					if (source instanceof MapView)
					{
						graphicsLayer = new GraphicsLayer();
						mapView.addLayer(graphicsLayer);

						graphicsLayerEditingLine = new GraphicsLayer();
						mapView.addLayer(graphicsLayerEditingLine);

						graphicsLayerEditingMark = new GraphicsLayer();
						mapView.addLayer(graphicsLayerEditingMark);
					}
				}
			}
		});

		// The "on" image marks the idle state, and its size places the button at the right edge
		// just above mid-height.
		Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.on);
		stButton = new ImageView(this);
		stButton.setImageBitmap(bm);
		stButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View view)
			{
				// Preloaded as the image for the recording state; the stop branch swaps it back to
				// "on".
				Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.off);

				if(!mStarted)
				{
					// Starting clears the previous track and its line, sends code 1, and resets
					// trackLoaded so the service figures show live again.
					mPoints.clear();
					mTimes.clear();
					if(graphicsLayerEditingLine != null) graphicsLayerEditingLine.removeAll();

					sendMessageToService(1);
					mStarted = true;
					if(!topView.isOpened()) 
						topView.animateOpen();
					trackLoaded = false;
				}
				else
				if(mStarted)
				{
					// Stopping sends codes 2 then 3, builds charts from the points recorded since
					// start, and sets trackLoaded so the figures stay frozen.
					sendMessageToService(2);
					sendMessageToService(3);

					createDiagrams();

					mStarted = false;
					trackLoaded = true;
					bm = BitmapFactory.decodeResource(getResources(), R.drawable.on);
				}
				stButton.setImageBitmap(bm);
			}
		});
		stButton.setTranslationX(displayWidth - bm.getWidth() - 10);
		stButton.setTranslationY(displayHeight/2 - bm.getHeight());
		mapView.addView(stButton);

		timeVal = (TextView) findViewById(R.id.time_val);
		trackVal = (TextView) findViewById(R.id.track_val);
		speedVal = (TextView) findViewById(R.id.speed_val);
		avgSpeedVal = (TextView) findViewById(R.id.avgspeed_val);

		imageAdapter = new imageListAdapter(this);

		gallery = (Gallery) findViewById(R.id.gallery);
		gallery.setAdapter(imageAdapter);
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
			}
		});

		// May open the system location settings when GPS is off; the activity goes on without
		// waiting.
		checkLocationService();

		// start service here
		doBindService();

		// Runs isConnected off the main thread; its only effect is setting bIPOk.
		new IpTask().execute("");
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
		mapView.pause();

		// Stores lastDir so onResume can reopen the same folder after a restart.
		savePreferences();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		mapView.unpause();

		// Runs after onCreate, so fileListView exists when getDir fills it.
		loadPreferences();
		getDir(lastDir);
	}

    @Override
    public void onDestroy() 
    {
        super.onDestroy();

        try
        {
			// Any failure while unbinding during teardown is only logged.
			doUnbindService();
		}
        catch (Throwable t)
		{
			Log.e("MainActivity", "Failed to unbind from the service", t);
		}
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean bResult;
		
		switch (item.getItemId())
		{

			case R.id.action_exit:
				// Code 1000 goes to the service before finishing; unlike back, an active recording
				// is not first stopped with 2 and 3.
				sendMessageToService(1000);

				finish();
				bResult = true;
				break;

			default:
				bResult = super.onOptionsItemSelected(item);
				break;
		}

		return bResult;
	}

	@Override  
	public void onBackPressed()
	{
	    // handle back button's click listener
		if(mStarted)
		{
			// An active recording is stopped with the same 2 then 3 sequence as the button, before
			// the final 1000.
			sendMessageToService(2);
			sendMessageToService(3);
		}

		sendMessageToService(1000);

		finish();
	}

	/**
	 * Top drawer is three quarters of the screen width and a quarter of its height, shifted right
	 * by a quarter width less 10 px. Its child at index 1 is cast to LinearLayout and gets a
	 * background that DrawerClass renders at exactly that size.
	 */
	private View getTopView(LayoutInflater inflater)
    {
        int w = displayWidth * 6 / 8;
        int h = displayHeight / 4;

        ViewGroup view = (ViewGroup)inflater.inflate(R.layout.topview, null);
        topView = (SlidingDrawer)view;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w, h);
        topView.setLayoutParams(params);
        topView.setTranslationX(displayWidth / 4 - 10);

        Bitmap back = BitmapFactory.decodeResource(getResources(), R.drawable.drawerbg);
        Bitmap bitmap = drawClass.drawTopBack(w, h, back);
        BitmapDrawable drawable = new BitmapDrawable(bitmap);
        drawable.setBounds(0, 0, w, h);

        LinearLayout ll = (LinearLayout) view.getChildAt(1);
        ll.setBackgroundDrawable(drawable);

        return topView;
    }
    /**
     * Left drawer is five eighths of the width and three quarters of the height, starting a
     * quarter down so it sits below the top drawer; it is built the same way as getTopView.
     */
    private View getLeftView(LayoutInflater inflater)
    {
        int w = displayWidth * 5 / 8;
        int h = displayHeight * 6/8;

        ViewGroup view = (ViewGroup)inflater.inflate(R.layout.leftview, null);
        leftView = (SlidingDrawer)view;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w, h);
        leftView.setLayoutParams(params);
        leftView.setTranslationY(displayHeight / 4);

        Bitmap back = BitmapFactory.decodeResource(getResources(), R.drawable.drawerbg);
        Bitmap bitmap = drawClass.drawLeftBack(w, h, back);
        BitmapDrawable drawable = new BitmapDrawable(bitmap);
        drawable.setBounds(0, 0, w, h);

        LinearLayout ll = (LinearLayout) view.getChildAt(1);
        ll.setBackgroundDrawable(drawable);

        return leftView;
    }
    /**
     * Bottom drawer spans the full width less a 10 px margin on each side and covers the lower
     * third of the screen.
     */
    private View getBottomView(LayoutInflater inflater)
    {
        int w = displayWidth - 20;
        int h = displayHeight / 3;

        ViewGroup view = (ViewGroup)inflater.inflate(R.layout.bottomview, null);
        bottomView = (SlidingDrawer)view;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w, h);
        bottomView.setLayoutParams(params);
        bottomView.setTranslationX(10);
        bottomView.setTranslationY(displayHeight * 2/3);

        Bitmap back = BitmapFactory.decodeResource(getResources(), R.drawable.drawerbg);
        Bitmap bitmap = drawClass.drawBottomBack(w, h, back);
        BitmapDrawable drawable = new BitmapDrawable(bitmap);
        drawable.setBounds(0, 0, w, h);

        LinearLayout ll = (LinearLayout) view.getChildAt(1);
        ll.setBackgroundDrawable(drawable);

        return bottomView;
    }

	/**
	 * Resolves a clicked entry: readable folders are listed and unreadable ones raise an alert.
	 * Anything else goes to loadGPX, which ignores names not ending in .gpx.
	 */
	private void changeDir(String sText)
	{
		// Field 2 of the entry is the full path. A non-directory is opened as a track, and its
		// folder is remembered as lastDir.
		String s = sText.split("\t")[2];

		File file = new File(s);

		if(file.isDirectory())
		{
			if (file.canRead())
				getDir(s);
			else
			    new AlertDialog.Builder(this)
					.setIcon(R.drawable.private_folder)
					.setTitle("[" + file.getName() + "] folder can't be read!")
					.setPositiveButton("OK", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which) {}
					}).show();
		}
		else
		{
			lastDir = file.getParent();
			loadGPX(file.getPath());
		}
	}

	/**
	 * Lists a folder into the file view. When listFiles returns null, as for a missing or
	 * unreadable path, it lists the root instead.
	 */
	private void getDir(String dirPath)
	{
		filePath = new ArrayList<String>();

		File f = new File(dirPath);
		File[] files = f.listFiles();

		if (files == null)
		{
			dirPath = "/";
			f = new File(dirPath);
			files = f.listFiles();
		}

		// Outside the root, two extra entries lead to the root and to the parent; their sort keys
		// start with two spaces so they sort ahead of everything.
		if (!dirPath.equals("/"))
		{
			filePath.add("  /\t  /\t/");
			filePath.add("  ../\t  ../\t" + f.getParent());
		}

		for (int i = 0; i < files.length; i++)
		{
			File file = files[i];

			// A leading space in the sort key puts folders before files, since a space sorts below
			// letters and digits; the same space in the display field tells fileListAdapter to
			// show a folder icon. Keys are lower-cased so sorting ignores case.
			if (file.isDirectory())
				filePath.add(" " + file.getName().toLowerCase() + "\t " + file.getName() + "\t" + file.getPath());
			else
				filePath.add(file.getName().toLowerCase() + "\t" + file.getName() + "\t" + file.getPath());
		}

		Collections.sort(filePath);

		fileAdapter = new fileListAdapter(this, (ArrayList<String>) filePath);
		fileListView.setAdapter(fileAdapter);
	}

	/**
	 * With bLastOnly only the newest segment is added as a separate graphic, so live recording
	 * appends short lines. Otherwise the layer is cleared and one polyline through all points
	 * replaces it. Nothing is drawn before the map is initialized or with fewer than two points.
	 */
	private void drawPolyline(boolean bLastOnly)
	{
		if(mPoints.size() > 1 && graphicsLayerEditingLine != null)
		{
			MultiPath multipath = new Polyline();
			Graphic graphic;

			if(bLastOnly)
			{
				multipath.startPath(webMercatorLocation(mPoints.get(mPoints.size() - 2)));
				multipath.lineTo(webMercatorLocation(mPoints.get(mPoints.size() - 1)));
			}
			else
			{
				graphicsLayerEditingLine.removeAll();

				multipath.startPath(webMercatorLocation(mPoints.get(0)));

				// Path
				for (int i=1; i < mPoints.size(); i++)
					multipath.lineTo(webMercatorLocation(mPoints.get(i)));
			}

			graphic = new Graphic(multipath, new SimpleLineSymbol(Color.GREEN, 4f));

			graphicsLayerEditingLine.addGraphic(graphic);
		}
	}

	/**
	 * Projects a point holding latitude in X and longitude in Y with the spherical Mercator
	 * formula, y_coeff acting as the radius. Example: latitude 0 and longitude 1 give x =
	 * 2·6378130·π/360 ≈ 111319 and y = 0. Both results are cast to float.
	 */
	public Point webMercatorLocation(Point loc)
	{
		double y_coeff = 6378130;
		double x_coeff = 2 * y_coeff * Math.PI / 360;

		double x = x_coeff * loc.getY();
		double y = y_coeff * Math.log(Math.tan((Math.PI / 4) + (Math.PI * loc.getX() / 180 / 2)));

		return new Point((float) x, (float) y);
   	}

	//check if user enabled gps, if not ask to turn it on
	private void checkLocationService()
	{
		// If GPS is disabled the location settings screen is opened; exceptions from the manager
		// are swallowed.
		LocationManager lm = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

		try
		{
			if(!lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
			{
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(intent);
			}
		}
		catch(Exception ex) {}

		try
		{
			lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		}
		catch(Exception ex) {}
	}

    /**
     * True only after bindService succeeded; mService also needs onServiceConnected, so senders
     * check both.
     */
    private boolean mIsBound;

    private Messenger mService = null;

    void doBindService()
    {
		// Starting the service as well as binding it keeps it running after the activity unbinds,
		// until it is stopped.
		if(bindService(new Intent(this, GPXViewService.class), mConnection, Context.BIND_AUTO_CREATE))
		{
			mIsBound = true;
			startService(new Intent(this, GPXViewService.class));
		}
    }

    void doUnbindService()
    {
        if (mIsBound)
		{
			// If we have received the service, and hence registered with it, then now is the time to unregister.
			if (mService != null)
			{
				try
				{
					// This activity unregisters before the connection is dropped.
					Message msg = Message.obtain(null, GPXViewService.MSG_UNREGISTER_CLIENT);
					msg.replyTo = mMessenger;
					mService.send(msg);
				}
				catch (RemoteException e)
				{
					// There is nothing special we need to do if the service has crashed.
					Log.e(TAG, "" + e);
				}
			}

			// Detach our existing connection.
			unbindService(mConnection);
			mIsBound = false;
		}
    }

    /**
     * Registers mMessenger with the service once connected; onServiceDisconnected clears mService
     * so that sendMessageToService drops commands.
     */
    private ServiceConnection mConnection = new ServiceConnection()
	{
        @Override 
        public void onServiceConnected(ComponentName className, IBinder service)
		{
			// This is called when the connection with the service has been established.
			mService = new Messenger(service);
			// Register this activity as a client of the service.
			try
			{
				// replyTo lets the service post state messages back to IncomingHandler.
				Message msg = Message.obtain(null, GPXViewService.MSG_REGISTER_CLIENT);
				msg.replyTo = mMessenger;
				mService.send(msg);
			}
			catch (RemoteException e)
			{
				// In this case the service has crashed before we could even do anything with it; we can count on soon being disconnected so there is no need to do anything here.
				Log.e(TAG, "" + e);
			}
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
		{
			// This is called when the connection with the service has been unexpectedly disconnected -- this happens if the process hosting the service has crashed.
			mService = null;
        }
    };


	// Handler of incoming messages from the service.
	class IncomingHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			String sState;
			String[] sList;

			switch (msg.what)
			{
				// The fields read from the state string are 0 elapsed seconds, 1 distance, 2
				// speed, 3 average speed, 7 latitude, 8 longitude and 9 altitude; fields 4 to 6
				// are not read.
				case GPXViewService.MSG_SET_STRING_VALUE:
					sState = msg.getData().getString("state");
					if(sState != null)
					{
						sList = sState.split(";");

						// if track not loaded refresh time, length and speed
						if(!trackLoaded)
						{
							timeVal.setText(showTime("", Long.parseLong(sList[0])));
							trackVal.setText(showDist(sList[1]));
							showSpeed(sList[2]);
							showAvgSpeed(sList[3]);
						}
						// current values
						mTime = sList[0];
						mSpeed = Double.parseDouble(sList[2]);
						mLat = Double.parseDouble(sList[7]);
						mLon = Double.parseDouble(sList[8]);
						mAlt = Double.parseDouble(sList[9]);

						// if moved
						if(mLastLat != mLat || mLastLon != mLon)
						{
							// A point is added only when the position changed and an earlier fix
							// exists; mLastLat is 0 before the first fix, so that fix only primes
							// the last values.
							if(mLastLat != 0) 
								addTrack(mLat, mLon, mAlt);
						}

						mLastLat = mLat;
						mLastLon =  mLon;
						mLastAlt = mAlt;
						mLastSpeed = mSpeed;
						mLastTime = mTime;
					}
					break;
				// Integer messages from the service are accepted and ignored.
				case GPXViewService.MSG_SET_INT_VALUE:
					break;
				default:
					super.handleMessage(msg);
			}
		}
	}

	/**
	 * Target we publish for the service to send messages to IncomingHandler.
	 */
	private Messenger mMessenger = new Messenger(new IncomingHandler());

	/**
	 * Needs both mIsBound and a connected mService; a RemoteException is ignored, so a command
	 * sent to a crashed service is lost.
	 */
	private void sendMessageToService(int iMess)
	{
		if (mIsBound)
		{
			if (mService != null)
			{
				try
				{
					// Every command goes as MSG_SET_INT_VALUE with the code in arg1. Codes are 1
					// on start, 2 then 3 on stop, and 1000 before finishing. Commands are silently
					// dropped until the service connection is established.
					mService.send(Message.obtain(null, GPXViewService.MSG_SET_INT_VALUE, iMess, 0));
				}
				catch (RemoteException e)
				{
				}
			}
		}
	}

	private class IpTask extends AsyncTask<String, Integer, Long>
	{
		// Do the long-running work in here
		@Override
		protected Long doInBackground(String... sParams)
		{
			bIPOk = isConnected(GPXViewActivity.this);

			return 0L;
		}
	}

	/**
	 * True when Wi-Fi or mobile is connected or connecting. Both are checked, so a null entry for
	 * one type does not end the test, and an exception stops the checks while keeping what was
	 * found so far.
	 */
	private boolean isConnected(Context context)
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		boolean bOK = false;
		NetworkInfo networkInfo;

		if (connectivityManager != null )
		{
			try
			{
				// wifi
				networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if (networkInfo != null && networkInfo.isConnectedOrConnecting())
					bOK = true;

				// mobile
				networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				if (networkInfo != null && networkInfo.isConnectedOrConnecting())
					bOK = true;
	        }
			catch (Exception e)
	        {
	            Log.e(TAG, "getNetworkInfo");
	        }
		}

		return bOK;
	}

	/**
	 * Formats seconds as hh:mm:ss. A non-zero lTime is used directly; with zero, time is parsed
	 * with dateFormat instead, and a parse failure leaves 0, giving 00:00:00. Example: 3725 gives
	 * 1 h with 125 left, then 2 min and 5 s, so "01:02:05". Hours do not wrap, so 100000 gives
	 * "27:46:40".
	 */
	private String showTime(String time, long lTime)
	{
		long ti = 0;

		if(lTime != 0)
			ti = lTime;
		else
		{
			try 
			{
				ti = dateFormat.parse(time).getTime();
			} 
			catch (ParseException e) 
			{
				Log.i(TAG, "Wrong Date1: " + time);
			}
		}

		long hr = 0, mi = 0, se = 0;
		String tm;
		
		if(ti >= 3600)
		{
			hr = ti / 3600;
			ti = ti - hr * 3600;
		}
		if(ti >= 60)
		{
			mi = ti / 60;
			ti = ti - mi * 60;
		}
		se = ti;
		
		tm = new DecimalFormat("00").format(hr) + ":" + new DecimalFormat("00").format(mi) + ":" + new DecimalFormat("00").format(se);
		
		return tm;
	}
	/**
	 * Splits metres into whole kilometres and the remaining whole metres. Example: "2345.6" gives
	 * km 2 and fl 345.6, so "02 Km 345 m". Text that is not a number throws NumberFormatException.
	 */
	private String showDist(String dist)
	{
		float fl = Float.parseFloat(dist);
		long m, km;
		String ds;

		km = 0;
		if(fl >= 1000)
		{
			km = (long) (fl / 1000);
			fl -= km * 1000;
		}
		m = (long) fl;
		
		ds = new DecimalFormat("00").format(km) + " Km " + m + " m";
		
		return ds;
	}
	/**
	 * Speed text with at least two integer digits and one decimal; for example 7.26 becomes "07.3
	 * Km/h".
	 */
	private void showSpeed(String speed)
	{
		float fl = Float.parseFloat(speed);
		String sp;

		sp = new DecimalFormat("00.0").format(fl) + " Km/h";
		
		speedVal.setText("" + sp);
	}

	/**
	 * Same format as showSpeed, written to the average speed field.
	 */
	private void showAvgSpeed(String speed)
	{
		float fl = Float.parseFloat(speed);
		String sp;

		sp = new DecimalFormat("00.0").format(fl) + " Km/h";
		
		avgSpeedVal.setText("" + sp);
	}

	/**
	 * Reads lastdir from the same preferences file that savePreferences writes; the value replaces
	 * the field default.
	 */
	private void loadPreferences()
	{
		// Restore preferences
		SharedPreferences settings = getSharedPreferences("org.syralio.gpxview_preferences", 0);

		String s = settings.getString("lastdir", "");
		lastDir = s;
	}

	private void savePreferences()
	{
		// Save user preferences. We need an Editor object to make preference changes.
		SharedPreferences settings = getSharedPreferences("org.syralio.gpxview_preferences", 0);
		SharedPreferences.Editor editor = settings.edit();

		editor.putString("lastdir", lastDir);

		// commit writes synchronously, so the folder is stored before onPause returns.
		editor.commit();
	}

	/**
	 * Takes a fix as x latitude, y longitude and z altitude. It stores the fix only while
	 * recording but always moves the single blue marker, and it skips centering once a track is
	 * loaded so the view of that track is kept.
	 */
	private void addTrack(double x, double y, double z)
	{
		Point pnt = new Point(x, y, z);
		Point wmp = webMercatorLocation(pnt);

		if(mStarted)
		{
			mPoints.add(pnt);
			drawPolyline(true);
			mTimes.add(new Date());
		}

		Graphic graphic = new Graphic(wmp, new SimpleMarkerSymbol(Color.BLUE, 20, SimpleMarkerSymbol.STYLE.CIRCLE));

		if(graphicsLayerEditingMark != null)
		{
			graphicsLayerEditingMark.removeAll();
			graphicsLayerEditingMark.addGraphic(graphic);
		}

		if(!trackLoaded)
			mapView.centerAt(wmp, true);

		// Turns the map along the last segment: getViewAngDist gives the direction
		// counterclockwise from +x, and 450 minus that angle is applied. Example: moving due north
		// gives 90, so 360; due east gives 0, so 450.
		if(mPoints.size() > 1 && mStarted)
		{
			Point p1 = webMercatorLocation(mPoints.get(mPoints.size() - 2));
			float x1 = (float) p1.getX();
			float y1 = (float) p1.getY();

			Point p2 = webMercatorLocation(mPoints.get(mPoints.size() - 1));
			float x2 = (float) p2.getX();
			float y2 = (float) p2.getY();

			float degree = getViewAngDist(x1, y1, x2, y2, true);

			mapView.setRotationAngle(450 - degree, wmp, true);

			compass.setRotationAngle(mapView.getRotationAngle());
			compass.postInvalidate();
		}

		// Only the first addTrack call sets an extent, a square reaching 1000 map units on each
		// side of the position; later fixes only pan.
		if(bFirst)
		{
			double stX = wmp.getX(), stY = wmp.getY();
			double edX = wmp.getX(), edY = wmp.getY();

			stX -= 1000;
			stY -= 1000;
			edX += 1000;
			edY += 1000;

			mapView.setExtent(new Envelope(stX, stY, edX, edY));

			bFirst = false;
		}
	}

	/**
	 * Needs at least two points with matching times. Builds per-segment lists of distance in
	 * metres from distFrom, time difference in seconds and speed in km/h. Altitude has one entry
	 * per point, so that list is one longer than the others.
	 */
	private void createDiagrams()
	{
		if (mPoints.size() >= 2)
		{
			// build diagram lists
			List<Double> speed = new ArrayList<Double>();
			List<Double> distance = new ArrayList<Double>();
			List<Double> timediff = new ArrayList<Double>();
			List<Double> altitude = new ArrayList<Double>();

			Point pnt1, pnt2;
			Date tm1, tm2;
			double diff, maxSpeed = 0, minSpeed = Float.MAX_VALUE, dist;
			double kmpo, fullDistance = 0, fullTime = 0, maxTime = 0, minTime = Float.MAX_VALUE;

			for (int i = 0; i < mPoints.size() - 1; i++)
			{
				pnt1 = mPoints.get(i);
				pnt2 = mPoints.get(i + 1);

				// WGS84
				dist = distFrom(pnt1.getX(), pnt1.getY(), pnt2.getX(), pnt2.getY());
				distance.add(dist);
				fullDistance += dist;

				tm1 = mTimes.get(i);
				tm2 = mTimes.get(i + 1);
				diff = tm2.getTime() - tm1.getTime();
				timediff.add(diff / 1000);
				fullTime += diff;
				if (maxTime < diff)
					maxTime = diff;
				if (minTime > diff)
					minTime = diff;

				// if sec != 0
				kmpo = dist / (diff / 1000) * 3.6f;

				// When two fixes share a timestamp and lie apart, the division gives infinity,
				// which drawDiag leaves out of both the scale and the path.
				speed.add(kmpo);
				if (maxSpeed < kmpo)
					maxSpeed = kmpo;
				if (minSpeed > kmpo)
					minSpeed = kmpo;
			}

			for (Point pnt : mPoints)
			{
				altitude.add(pnt.getZ());
			}

			fullTime /= 1000;

			// creating diagrams
			mBitmaps.clear();
			Bitmap bitmap;
			String title;

			// Each chart is a quarter of the screen high and four fifths of it wide; mBitmaps is
			// replaced and the gallery adapter notified so it rebuilds from the new list.
			float h = displayHeight / 4;
			float w = displayWidth - displayWidth/5;

			title = getResources().getString(R.string.diag1);
			// Charts show speed over elapsed time, speed over distance, distance over time, and
			// altitude over point index, the last with no X list.
			bitmap = drawDiag(w, h, speed, timediff, Color.RED, title);
			mBitmaps.add(bitmap);

			title = getResources().getString(R.string.diag2);
			bitmap = drawDiag(w, h, speed, distance, Color.GREEN, title);
			mBitmaps.add(bitmap);

			title = getResources().getString(R.string.diag3);
			bitmap = drawDiag(w, h, distance, timediff, Color.YELLOW, title);
			mBitmaps.add(bitmap);

			title = getResources().getString(R.string.diag4);
			bitmap = drawDiag(w, h, altitude, null, Color.BLUE, title);
			mBitmaps.add(bitmap);

			imageAdapter.notifyDataSetChanged();
		}
		else
			BitmapFactory.decodeResource(getResources(), R.drawable.icon);
	}

	/**
	 * Draws list1 against a cumulative X axis into a new bitmap. With list2, X for the k-th
	 * plotted value is the running sum of list2 up to k, scaled so the full sum spans the plot
	 * width; without it, X is the index scaled over list1.size(). Example: list2 of 1, 1, 2 gives
	 * maxX 4 and points at w/4, w/2 and w.
	 */
	private Bitmap drawDiag(float width, float height, List<Double> list1, List<Double> list2, int color, String title)
	{
		Bitmap bitmap = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(bitmap);

		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);

		// The 30 px margins leave room for the title above and the axis labels below and to the
		// left; the plot area is w by h after the translation.
		int offX = 30, offY = 30;
		canvas.translate(offX, offY);

		float w = width - offX, h = height - 2*offY;
		paint.setStrokeWidth(3);
		Rect rect = new Rect(0, 0, (int)w-3, (int)h);
		canvas.drawRect(rect, paint);

		float grid = 10;

		paint.setStrokeWidth(1);
		int i;
		// Ten lines each way, at tenths of the plot; the far edges come from the frame rectangle.
		for(i = 0; i < grid; i++)
		{
			canvas.drawLine(0, i*h/grid, w, i*h/grid, paint);
			canvas.drawLine(i*w/grid, 0, i*w/grid, h, paint);
		}
		
		paint.setColor(color);
		paint.setStrokeWidth(3);
	
		// Infinite values are ignored when finding the Y range; maxY starts at 0, so a list of
		// only negative values keeps 0 as its top.
		double len, maxX, maxY = 0, minY = Float.MAX_VALUE;
		for(double val: list1)
		{
			if(val != Double.POSITIVE_INFINITY && val != Double.NEGATIVE_INFINITY)
			{
				if(maxY < val)
					maxY = val;
				if(minY > val)
					minY = val;
			}
		}

		maxX = 0;
		if(list2 != null)
			for(double val: list2)
			{
				len = val;
				maxX += len;
			}
		else
			maxX = list1.size();

		i = 0;
		// Y is scaled to the range of finite list1 values, and the curve is measured from minY.
		double stepX = w/maxX, stepY = h/(maxY - minY);
		double val;
		float nextX = 0, nextY;
		Path path = new Path();
		// The path opens at X 0 with the first value of list1, so list1 must not be empty; the
		// loop then plots every finite value from its own X.
		path.moveTo(0, (float) (h - (list1.get(0)-minY)*stepY));
		
		for(Double d: list1)
		{
			val = d;
			if(val != Double.POSITIVE_INFINITY && val != Double.NEGATIVE_INFINITY)
			{
				if(list2 != null)
				{
					nextX += (float) (list2.get(i) * stepX);
					nextY = (float) (h - (val - minY)*stepY);
					path.lineTo(nextX, nextY);
				}
				else
				{
					nextX = (float) (i * stepX);
					nextY = (float) (h - (val - minY)*stepY);
					path.lineTo(nextX, nextY);
				}
				
				i++;
			}
		}
		canvas.drawPath(path, paint);

		// Labels use unshifted bitmap coordinates: the title centred at the top, maxY and minY at
		// the left, and 0 and maxX under the ends of the X axis, all as whole numbers.
		canvas.translate(-offX, -offY);

		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(0);
		paint.setTextSize(16);
		
		float mes = paint.measureText(title);
		canvas.drawText(title, (width - mes)/2, 16, paint);

		String txt = new DecimalFormat("0").format(maxY);
		canvas.drawText(txt, 0, offY + 16, paint);

		txt = new DecimalFormat("0").format(minY);
		canvas.drawText(txt, 0, height - offY, paint);

		txt = new DecimalFormat("0").format(0);
		canvas.drawText(txt, offX, height - offY + offY*2/3, paint);

		txt = new DecimalFormat("0").format(maxX);
		canvas.drawText(txt, width - offX, height - offY + offY*2/3, paint);

		return bitmap;
	}

	/**
	 * Haversine great-circle distance between two latitude and longitude pairs in degrees.
	 * earthRadius times the central angle c gives a distance in the radius unit, and the 1609
	 * factor turns it into the metres the activity uses elsewhere. Example: points one degree of
	 * latitude apart give c = π/180, about 69.09 × 1609 ≈ 111171 m.
	 */
	public double distFrom(double lat1, double lng1, double lat2, double lng2) 
	{
	    double earthRadius = 3958.75;
	    double dLat = Math.toRadians(lat2-lat1);
	    double dLng = Math.toRadians(lng2-lng1);
	    double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
	               Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
	               Math.sin(dLng/2) * Math.sin(dLng/2);
	    double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
	    double dist = earthRadius * c;

	    int meterConversion = 1609;

	    return (dist * meterConversion);
	}

	private void loadGPX(String fileName)
	{
		// Only names ending in ".gpx", in any case, are opened. Any other file is ignored.
		if(fileName.toLowerCase().endsWith(".gpx"))
		{
			// Closes the file drawer before parsing; a file with fewer than two times changes
			// nothing else.
			leftView.animateClose();
			DateFormat df = android.text.format.DateFormat.getDateFormat(getApplicationContext());
			GPXParse gpxParser = new GPXParse(fileName, df);
			if(gpxParser.times.size() > 1)
			{
				Point wp, mapPnt;
				double stX, edX, stY, edY;

				// Bounds start inverted so the first projected point sets all four; the box is
				// then padded by 1000 map units on each side.
				stX = Double.MAX_VALUE;
				stY = Double.MAX_VALUE;
				edX = -Double.MAX_VALUE;
				edY = -Double.MAX_VALUE;

				mTimes.clear();
				for(Date dt: gpxParser.times)
					mTimes.add(dt);

				mPoints.clear();
				// The parser's xList, yList and zList are read as latitude, longitude and
				// altitude, paired by index with its times.
				for(int i = 0; i < gpxParser.xList.size(); i++)
				{
					mapPnt = new Point(gpxParser.xList.get(i), gpxParser.yList.get(i), gpxParser.zList.get(i));
					mPoints.add(mapPnt);

					wp = webMercatorLocation(mapPnt);

					if(wp.getX() < stX)
						stX = wp.getX();
					if(wp.getY() < stY)
						stY = wp.getY();
					if(wp.getX() > edX)
						edX = wp.getX();
					if(wp.getY() > edY)
						edY = wp.getY();
				}

				stX -= 1000;
				stY -= 1000;
				edX += 1000;
				edY += 1000;

				// The full polyline is redrawn and replaces any previous line; charts and figures
				// then show the loaded file rather than live data.
				drawPolyline(false);

				mapView.setExtent(new Envelope(stX, stY, edX, edY));

				createDiagrams();

				float dist = calcFullDist(gpxParser, 1);
				trackVal.setText(showDist("" + dist));
				timeVal.setText(showTime("", calcFullTime(gpxParser)));
				showAvgSpeed("" + avgSpeed(dist, gpxParser));

				if(!topView.isOpened()) 
					topView.animateOpen();

				// Setting trackLoaded stops the handler from overwriting these figures and stops
				// addTrack from recentering until recording starts again.
				trackLoaded = true;
			}
		}
	}

	/**
	 * Sums distances between consecutive points; since the loop starts at 0, the first step
	 * measures point 0 against itself and adds nothing. type 1 uses distFrom on float-cast
	 * coordinates, and any other type uses the first entry filled by Location.distanceBetween,
	 * which is computed on every step.
	 */
	private float calcFullDist(GPXParse gpxParser, int type)
	{
		float fRet = 0;
		double lat1, lon1, lat2, lon2;

		if(gpxParser.xList.size() > 1)
		{
			lat1 = gpxParser.xList.get(0);
			lon1 = gpxParser.yList.get(0);

			float [] dist = new float[3];

			for(int i = 0; i < gpxParser.xList.size(); i++)
			{
				lat2 = lat1;
				lon2 = lon1;
				lat1 = gpxParser.xList.get(i);
				lon1 = gpxParser.yList.get(i);

				Location.distanceBetween(lat1, lon1, lat2, lon2, dist);
				if(type == 1) // own distFrom
					fRet += distFrom((float) lat1, (float) lon1, (float) lat2, (float) lon2);
				else
					fRet += dist[0];
			}
		}
		return fRet;
	}

	/**
	 * Whole seconds between the first and the last timestamp, or 0 with fewer than two times.
	 */
	private long calcFullTime(GPXParse gpxParser)
	{
		long fRet = 0;
		Date tm1, tm2;

		if(gpxParser.times.size() > 1)
		{
			tm1 = gpxParser.times.get(0);
			tm2 = gpxParser.times.get(gpxParser.times.size() - 1);
			fRet = (tm2.getTime() - tm1.getTime())/1000;
		}

		return fRet;
	}

	/**
	 * Average speed in km/h, as metres per second times 3.6; the millisecond difference is
	 * integer-divided to whole seconds first. Example: 5000 m over 1800 s is about 2.78 m/s, so 10
	 * km/h. Zero seconds gives 0.
	 */
	private float avgSpeed(float dist, GPXParse gpxParser)
	{
		float fRet = 0;
		Date time1, time2;

		if(gpxParser.times.size() > 1)
		{
			time1 = gpxParser.times.get(0);
			time2 = gpxParser.times.get(gpxParser.times.size() - 1);
			
			float sec = (time2.getTime() - time1.getTime()) / 1000;
			float mps = 0;
			if(sec > 0)
				mps = dist / sec;
			float kmpo = mps * 3.6f;
			
			fRet = kmpo;
		}

		return fRet;
	}

	/**
	 * With bMode it returns the direction of the vector from (x1, y1) to (x2, y2) in degrees,
	 * counterclockwise from +x and within [0, 360); without it, the length. Positive dx with dy ≥
	 * 0 uses atan alone, negative dx adds 180, positive dx with negative dy adds 360, and dx 0
	 * gives 90 or 270, or 0 when both are 0. Example: dx -1 and dy 1 give 180 - 45 = 135.
	 */
	private float getViewAngDist(float x1, float y1, float x2, float y2, boolean bMode)
	{
		float nDe;
		float nDelX = x2 - x1;
		float nDelY = y2 - y1;
		
		nDe = 0;
		if (bMode)
		{
			if (nDelX != 0)
			{
				nDe = (float) (Math.PI * 2);
				nDe += (float) Math.atan(nDelY / nDelX);

				if (nDelX <= 0)
				{
					nDe = (float) Math.PI;
					nDe += (float) Math.atan(nDelY / nDelX);
				}
				else if (nDelY >= 0)
				{
					nDe = 0;
					nDe += (float) Math.atan(nDelY / nDelX);
				}
			}
			else
			{
				if (nDelY == 0)
					nDe = 0;
				else
				{
					if (nDelY < 0)
						nDe = (float) Math.PI;

					nDe += (float) (Math.PI / 2);
				}
			}
			nDe = nDe / (float) Math.PI * 180;
		}
		else nDe = (float)Math.sqrt(nDelY*nDelY + nDelX*nDelX);

		return nDe;
	}

	/**
	 * Inverts the Mercator projection back to longitude and latitude in degrees, with 6378137 as
	 * radius; 57.295779513082323 is 180/π. Input that already looks like degrees, or lies beyond
	 * ±20037508.3427892, returns the Point as constructed without setXY. Longitude is wrapped by
	 * whole turns into [-180, 180).
	 */
	private Point toLonLat(double mercatorX_lon, double mercatorY_lat)
	{
		Point res = new Point();

		if ((Math.abs(mercatorX_lon) < 180 && Math.abs(mercatorY_lat) < 90) ||
			(Math.abs(mercatorX_lon) > 20037508.3427892) || (Math.abs(mercatorY_lat) > 20037508.3427892))
			;
		else
		{
			double lonRadians = mercatorX_lon / 6378137.0;
			double lonDegrees = lonRadians * 57.295779513082323;
			double turns = Math.floor((lonDegrees + 180.0) / 360.0);
			double lon = lonDegrees - (turns * 360.0);
			double latRadians = Math.PI / 2 - (2.0 * Math.atan(Math.exp((-1.0 * mercatorY_lat) / 6378137.0)));
			res.setXY(lon, latRadians * 57.295779513082323);
		}

		return res;
	}
	
	 //creates callout content
	private ViewGroup createCalloutContent(String sLabel)
	{
		// A padded LinearLayout holding one TextView with the callout text from selInfo.
		LinearLayout ll = new LinearLayout(this);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT);
		ll.setLayoutParams(lp);
		ll.setPadding(5, 5, 5, 5);
		
		TextView textLabel = new TextView(this);
		textLabel.setPadding(5,5, 5,5);
		textLabel.setVerticalScrollBarEnabled(true);

		textLabel.setText(sLabel);
		ll.addView (textLabel);
		            
		return ll;
	}
	//OnTouchListener that detects single taps
	class TouchListener extends MapOnTouchListener
	{

		public TouchListener(Context context, MapView view)
		{
			super(context, view);
		}

		/**
		 * Maps the tap to longitude and latitude and searches mPoints for the nearest point closer
		 * than 1000 m; the swapped arguments to distFrom match points stored as (latitude,
		 * longitude). If one is found, a callout with figures up to that point opens there;
		 * otherwise any open callout is hidden. The tap is always consumed.
		 */
		@Override
		public boolean onSingleTap(MotionEvent e)
		{
			if (mapIsReady)
			{
				Point identifyPoint = GPXViewActivity.this.mapView.toMapPoint(e.getX(), e.getY());

				if (graphicsLayer != null)
				{
					float mindist = 1000;
					Point resPnt = null;
					Point pnt, mapPnt = toLonLat(identifyPoint.getX(), identifyPoint.getY());
					int cnt = 0, lastCnt = 0;
					float dist;

					for(Point pnt2: mPoints)
					{
						dist = (float) distFrom(mapPnt.getY(), mapPnt.getX(), pnt2.getX(), pnt2.getY());
						if(mindist > dist)
						{
							pnt = pnt2;
							resPnt = webMercatorLocation(pnt);
							mindist = dist;
							lastCnt = cnt;
						}
						cnt++;
					}

					// lastCnt stays 0 when no point is near, so selInfo still runs, but its text
					// is shown only when resPnt is set.
					String sText = selInfo(lastCnt, mPoints, mTimes);

					if (resPnt != null)
						mapView.getCallout().show(resPnt, createCalloutContent(sText));
					else
						if (mapView.getCallout().isShowing())
							mapView.getCallout().hide();

					return true;
				}
			}
			return true;
		}
	}

	/**
	 * Builds the callout text: time, distance and speed from the start up to point idx. idx must
	 * be below coords.size(), and times needs at least as many entries. Example: idx 2 sums the
	 * segments 0 to 1 and 1 to 2.
	 */
	private String selInfo(int idx, List<Point> coords, List<Date> times)
	{
		StringBuilder sRet = new StringBuilder();
		
		Point pnt1, pnt2;
		Date tm1, tm2;
		double diff, dist;
		double kmpo = 0;
		float fullDistance = 0;
		long fullTime = 0;

		// Sums segments from the first point up to point idx. kmpo ends as the speed of the last
		// summed segment, and stays 0 when idx is 0.
		for (int i = 0; i < idx; i++)
		{
			pnt1 = coords.get(i);
			pnt2 = coords.get(i + 1);

			// WGS84
			dist = distFrom(pnt1.getX(), pnt1.getY(), pnt2.getX(), pnt2.getY());
			fullDistance += dist;

			tm1 = times.get(i);
			tm2 = times.get(i + 1);
			diff = tm2.getTime() - tm1.getTime();
			fullTime += diff;

			// if sec != 0
			kmpo = dist / (diff / 1000) * 3.6f;
		}

		String time_label = getResources().getString(R.string.time_label);
		sRet.append(time_label);
		// fullTime is in milliseconds, so it is divided to seconds for showTime.
		sRet.append(showTime("", fullTime/1000));
		sRet.append("\n");

		String track_label = getResources().getString(R.string.track_label);
		sRet.append(track_label);
		sRet.append(showDist("" + fullDistance));
		sRet.append("\n");

		String speed_label = getResources().getString(R.string.speed_label);
		sRet.append(speed_label);
		String sp = new DecimalFormat("00.0").format(kmpo) + " Km/h";
		sRet.append(sp);

		return sRet.toString();
	}

	/**
	 * Shows field 1 of each encoded entry: a folder icon when it starts with a space, which is
	 * then removed; a .gpx icon for that extension in any case; a generic icon otherwise. The view
	 * fields are overwritten on every call, and only the returned view matters. An
	 * OutOfMemoryError is logged and followed by a garbage collection hint.
	 */
	private class fileListAdapter extends ArrayAdapter<String>
	{
		private ArrayList<String> values;
		private LayoutInflater inflater;
		private View rowView;
		private TextView textView;
		private ImageView imageView;

		public fileListAdapter(Context context, ArrayList<String> values)
		{
			super(context, R.layout.row, values);

			this.values = values;

			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			try
			{
				rowView = convertView;
				if (rowView == null)
					rowView = inflater.inflate(R.layout.row, parent, false);

				textView = (TextView) rowView.findViewById(R.id.label);
				imageView = (ImageView) rowView.findViewById(R.id.icon);

				String sExt = "";
				String sText = values.get(position).split("\t")[1];

				if (sText.indexOf(" ") == 0)
				{
					imageView.setImageResource(R.drawable.normal_folder);
					sText = sText.substring(1);
				}
				else
				{
					if (sText.lastIndexOf(".") != -1)
						sExt = sText.substring(sText.lastIndexOf("."));

					if (sExt.toLowerCase().equals(".gpx"))
						imageView.setImageResource(R.drawable.gpx_file);
					else
						imageView.setImageResource(R.drawable.other_file);
				}

				textView.setText(sText);

			}
			catch (OutOfMemoryError e)
			{
				Log.e(TAG, "Out of memory error in fileListAdapter!");
				System.gc();
			}

			return rowView;
		}
	}

	/**
	 * Feeds mBitmaps to the gallery; the count follows the list, so the notifyDataSetChanged call
	 * after createDiagrams refreshes it. getView creates a new ImageView on each call and does not
	 * reuse convertView.
	 */
	public class imageListAdapter extends BaseAdapter
	{
		private Context context;

		public imageListAdapter(Context c)
		{
			context = c;
		}

		@Override
		public int getCount()
		{
			return mBitmaps.size();
		}

		@Override
		public Object getItem(int position)
		{
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ImageView iv = null;

			if (mBitmaps == null)
				iv = null;
			else
			{
				iv = new ImageView(context);
				try
				{
					Bitmap bitmap = mBitmaps.get(position);
					iv.setImageBitmap(bitmap);
				}
				catch (OutOfMemoryError e)
				{
					Log.e(TAG, "Out of memory error in imageListAdapter!");
					System.gc();
				}
				catch (Exception e)
				{
					Log.e(TAG, e.toString());
				}

				iv.setAdjustViewBounds(true);
				iv.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			return iv;
		}
	}
}
