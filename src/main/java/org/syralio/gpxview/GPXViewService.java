/*
 * Runs in the background, listening to GPS fixes and a one-second clock, and reports track state
 * to bound clients over Messenger. Clients register through IncomingHandler, then send
 * MSG_SET_INT_VALUE codes to start or stop recording, save the recorded points as a GPX file, or
 * stop the service. Each fix is stored as a semicolon-separated string in mCoords while recording
 * is started, and distance and speed figures are recomputed from these strings on every send.
 * onLocationChanged, the handler and the timer task all lock the service instance because the
 * timer runs on its own thread.
 */
package org.syralio.gpxview;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.cyvelia.gpxview.R;

public class GPXViewService extends Service implements LocationListener
{
    private static final String TAG = GPXViewService.class.getSimpleName();

    /** Keeps track of all current registered clients. */
    private ArrayList<Messenger> mClients = new ArrayList<Messenger>();
    /**
     * Codes for msg.what; MSG_SET_INT_VALUE carries a command in arg1 from clients, and
     * MSG_SET_STRING_VALUE carries the state line to clients.
     */
    public static final int MSG_REGISTER_CLIENT = 1;
    public static final int MSG_UNREGISTER_CLIENT = 2;
    public static final int MSG_SET_INT_VALUE = 3;
    public static final int MSG_SET_STRING_VALUE = 4;

    /** Target we publish for clients to send messages to IncomingHandler. */
    private final Messenger mMessenger = new Messenger(new IncomingHandler());

    private LocationManager lm;

    /**
     * Writes fix times into mCoords and parses them back in lastSpeed and avgSpeed, so both sides
     * rely on this one pattern.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    private Timer clockTimer = null;
    /**
     * Seconds counted by clockTask while started; cleared only by a successful save.
     */
    private long time = 0;
    private boolean started = false;
    private String startTime;

    /**
     * Clock ticks since the last fix; onLocationChanged resets it and sendLine zeroes the speeds
     * once it passes 3.
     */
    private int speedCnt = 0;
    /**
     * The five most recent lastSpeed values, newest at index 0, averaged by getSpeed.
     */
    private float[] lastSpeeds = new float[5];
    /**
     * Provider speed in km/h.
     */
    private float locSpeed = 0;
    private double mLat = 0;
    private double mLon = 0;
    private double mAlt = 0;

    /**
     * Static so an activity can check it without binding.
     */
    private static boolean isRunning = false;

    /**
     * One "lat;lon;alt;time;speed" string per fix recorded while started, split on ";" wherever it
     * is read.
     */
    private ArrayList<String> mCoords = new ArrayList<String>();
    /**
     * Fixed points that clockTask cycles through when test is set, filled by testData.
     */
    private List<PointF> coords = new ArrayList<PointF>();

    private int testCnt = 0;
    private boolean test = false;

    private NotificationManager notMan;

    /** Handler of incoming messages from clients. */
    class IncomingHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            // The clock's thread reads the same points, clients and date format.
            synchronized (GPXViewService.this)
            {
                switch (msg.what)
                {
                    case MSG_REGISTER_CLIENT:
                        mClients.add(msg.replyTo);
                        // When points exist, a new client gets the current state at once instead
                        // of waiting for the next tick.
                        if(mCoords.size() > 0) sendLine();
                        break;
                    case MSG_UNREGISTER_CLIENT:
                        mClients.remove(msg.replyTo);
                        break;
                    case MSG_SET_INT_VALUE:
                        switch(msg.arg1)
                        {
                            case 1:
                                // Starting again after a stop keeps the recorded points and only
                                // replaces startTime.
                                started = true;
                                Date date = new Date();
                                startTime = dateFormat.format(date);
                                break;
                            case 2:
                                started = false;
                                break;
                            case 3:
                                // save gpx file
                                // Clearing after a save starts a fresh track, and the elapsed
                                // seconds restart. A failed save keeps both for the next save.
                                if(saveGPX())
                                {
                                    mCoords.clear();
                                    time = 0;
                                }
                                break;
                            // Code 1000 ends the service, which then runs onDestroy.
                            case 1000:
                                stopSelf();
                                break;
                        }
                        break;
                    case MSG_SET_STRING_VALUE:
                        break;
                    default:
                        super.handleMessage(msg);
                }
            }
        }
    }

    @Override
    public synchronized void onLocationChanged(Location loc)
    {
        // Computed from the two newest stored points before this fix is added, and pushed into the
        // speed history, so the speed stored with a fix describes the previous pair: with A and B
        // stored, C is stored with the A-to-B speed.
        float lastSpeed = lastSpeed();
        updSpeed(lastSpeed);

        StringBuilder sLoc = new StringBuilder();
        sLoc.append(loc.getLatitude());
        sLoc.append(";");
        sLoc.append(loc.getLongitude());
        sLoc.append(";");
        sLoc.append(loc.getAltitude());
        sLoc.append(";");
        sLoc.append(dateFormat.format(loc.getTime()));
        sLoc.append(";");
        sLoc.append(lastSpeed);
        // Unrecorded fixes still update position and speed for the UI below.
        if(started) mCoords.add(sLoc.toString());
        speedCnt = 0;
        // Provider speed is in m/s; 10 m/s becomes 36 km/h.
        locSpeed = loc.getSpeed() * 3.6f;
        mLat = loc.getLatitude();
        mLon = loc.getLongitude();
        mAlt = loc.getAltitude();
        sendLine();
    }

    @Override
    public void onProviderDisabled(String provider)
    {
    }

    @Override
    public void onProviderEnabled(String provider)
    {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
        switch(status)
        {
            case LocationProvider.OUT_OF_SERVICE:
                break;
            case LocationProvider.AVAILABLE:
                break;
            case LocationProvider.TEMPORARILY_UNAVAILABLE:
                break;
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Asks for GPS fixes with a minimum interval of 100 ms and a minimum distance of 1 m.
        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 100, 1, this);

        showNotification();

        clockTimer = new Timer();
        // Fires every second from now on, on the Timer's own thread, hence the locking in
        // clockTask.
        clockTimer.scheduleAtFixedRate(new clockTask(), 0, 1000);

        if(test) testData();

        isRunning = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // START_STICKY lets the system restart the service after killing it.
        return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Uses the same id passed to notify in showNotification.
        notMan.cancel(R.string.service_started);

        Log.i(TAG, "onDestroy");

        if(clockTimer != null) clockTimer.cancel();
        lm.removeUpdates(this);
        isRunning = false;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Clients reach IncomingHandler only through this Messenger's binder.
        return mMessenger.getBinder();
    }

    public static boolean isRunning()
    {
        return isRunning;
    }

    /**
     * Walks clients from the end so removing a dead one at i doesn't skip the next. An id of -1
     * sends no int message and an empty string sends no string message.
     */
    private void sendMessageToUI(int id, String sState)
    {
        for (int i = mClients.size() - 1; i >= 0; i--)
        {
            try
            {
                // Send data as an Integer
                if(id != -1) mClients.get(i).send(Message.obtain(null, MSG_SET_INT_VALUE, id, 0));

                if(!sState.equals(""))
                {
                    // Send data as a String
                    Bundle b = new Bundle();
                    b.putString("state", sState);
                    Message msg = Message.obtain(null, MSG_SET_STRING_VALUE);
                    msg.setData(b);
                    mClients.get(i).send(msg);
                }
            }
            catch (RemoteException e)
            {
                Log.i(TAG, "" + e);
                mClients.remove(i);
            }
        }
    }

    private void showNotification()
    {
        notMan = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        CharSequence text = getText(R.string.service_started);

        Notification notification = new Notification(R.drawable.icon, text, System.currentTimeMillis());

        // Tapping the notification opens GPXViewActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, GPXViewActivity.class), 0);
        notification.setLatestEventInfo(this, getText(R.string.app_name), text, contentIntent);

        notMan.notify(R.string.service_started, notification);
    }

    private boolean saveGPX()
    {
        // Nothing recorded means no file is written. Returns false only when a save fails.
        if(mCoords.size() == 0) return true;

        String sFile;
        StringBuilder text;

        // External storage root plus GPXTracks, created below when missing.
        String docPath = Environment.getExternalStorageDirectory() + "/GPXTracks";
        File tmpDir = new File(docPath);
        if (!tmpDir.exists())
        {
            try
            {
                // The directory is created only when external storage is writable. Otherwise the
                // FileWriter below fails, the error is logged and false returned.
                if(Environment.getExternalStorageDirectory().canWrite()) tmpDir.mkdirs();
            }
            catch (Exception e)
            {
                Log.i(TAG, "Cannot create directory: " + docPath);
                return false;
            }
        }

        // Names the file by the current local time, kk being the 1 to 24 hour; a second save
        // within the same second overwrites the first file.
        String date = (String) DateFormat.format("yyyyMMdd_kkmmss", new Date());
        sFile = docPath + "/" + date + ".gpx";

        try (FileWriter fstream = new FileWriter(sFile);
             BufferedWriter out = new BufferedWriter(fstream))
        {
            text = new StringBuilder();
            text.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            text.append("<gpx version=\"1.0\">\n");
            text.append("\t<trk>\n");
            text.append("\t\t<name>Ker\u0102\u00a9kp\u0102\u02c7r \u0102\u015ftvonal</name>\n");
            text.append("\t\t<trkseg>\n");

            for(String s: mCoords)
            {
                // Fields 0 to 3 become lat, lon, ele and time; the speed in field 4 is not
                // written. Times keep the yyyy-MM-dd HH:mm:ss.SSS form, the first one GPXParse
                // tries when reading.
                String[] aLine = s.split(";");
                text.append("\t\t\t<trkpt lat=\"" + aLine[0] + "\" lon=\"" + aLine[1] + "\">");
                text.append("<ele>" + aLine[2] + "</ele>");
                text.append("<time>" + aLine[3] + "</time>");
                text.append("</trkpt>\n");
            }

           text.append(
                   "\t\t</trkseg>\n" +
                   "\t</trk>\n" +
                   "</gpx>\n");

            out.write(text.toString());
        }
        catch (Exception e)
        {
            Log.i(TAG, "Error in save!");
            return false;
        }
        return true;
    }

    /**
     * Sums leg lengths in metres over all recorded points; type 1 uses distFrom, anything else
     * Location.distanceBetween. Fewer than two points give 0.
     */
    private float calcDist(int type)
    {
        float fRet = 0;
        if(mCoords.size() > 1)
        {
            String[] sList = mCoords.get(0).split(";");
            float lat1 = Float.parseFloat(sList[0]);
            float lon1 = Float.parseFloat(sList[1]);
            float lat2, lon2;
            float[] dist = new float[3];
            // Starting at 0 pairs the first point with itself, adding 0, so every later point is
            // paired with its predecessor.
            for(int i = 0; i < mCoords.size(); i++)
            {
                String[] sList1 = mCoords.get(i).split(";");
                lat2 = lat1;
                lon2 = lon1;
                lat1 = Float.parseFloat(sList1[0]);
                lon1 = Float.parseFloat(sList1[1]);
                Location.distanceBetween(lat1, lon1, lat2, lon2, dist);

                if(type == 1) fRet += distFrom(lat1, lon1, lat2, lon2);
                else fRet += dist[0];
            }
        }
        return fRet;
    }

    /**
     * Haversine great-circle distance in miles, radius 3958.75, times 1609 metres per mile. A
     * latitude step of 0.001 degrees is about 1.745e-5 rad, 0.0691 miles, about 111.2 m.
     */
    public static float distFrom(float lat1, float lng1, float lat2, float lng2)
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

        return (float)(dist * meterConversion);
    }

    /**
     * Speed in km/h between the two newest points, from distFrom and their stored times; a time
     * that fails to parse counts as 0.
     */
    private float lastSpeed()
    {
        float fRet = 0;
        if(mCoords.size() > 1)
        {
            String line = mCoords.get(mCoords.size() - 2);
            String[] sList = line.split(";");
            float lat1 = Float.parseFloat(sList[0]);
            float lon1 = Float.parseFloat(sList[1]);
            long time1 = 0;
            try {
                time1 = dateFormat.parse(sList[3]).getTime();
            } catch(ParseException e)
            { }

            line = mCoords.get(mCoords.size() - 1);
            sList = line.split(";");
            float lat2 = Float.parseFloat(sList[0]);
            float lon2 = Float.parseFloat(sList[1]);
            long time2 = 0;
            try {
                time2 = dateFormat.parse(sList[3]).getTime();
            } catch(ParseException e)
            { }

            float mps = 0;
            float dist = distFrom(lat1, lon1, lat2, lon2);
            // Integer division drops milliseconds before conversion: 1500 ms gives 1 s, and under
            // 1000 ms gives 0, which leaves the speed at 0. For example 10 m in 2 s is 5 m/s, then
            // 18 km/h.
            float sec = (time2 - time1) / 1000;
            if(sec > 0) mps = dist / sec;
            float kmpo = mps * 3.6f;
            fRet = kmpo;
        }
        return fRet;
    }

    private void updSpeed(float speed)
    {
        // shift the history back by one, newest value goes first
        for(int i = lastSpeeds.length - 1; i > 0; i--)
        {
            lastSpeeds[i] = lastSpeeds[i - 1];
        }
        lastSpeeds[0] = speed;
    }

    /**
     * Averages only nonzero history entries: 10, 0, 20, 0, 0 gives 15; all zeros give 0.
     */
    private float getSpeed()
    {
        float fRet = 0;
        float j = 0;
        for(int i = 0; i < lastSpeeds.length; i ++)
        {
            if(lastSpeeds[i] != 0)
            {
                fRet += lastSpeeds[i];
                j++;
            }
        }
        if(j > 0) fRet = fRet / j;
        return fRet;
    }

    /**
     * Whole-track average in km/h: haversine distance over the whole seconds between the first and
     * last stored times.
     */
    private float avgSpeed()
    {
        float fRet = 0;
        if(mCoords.size() > 1)
        {
            String line = mCoords.get(0);
            String[] sList = line.split(";");
            long time1 = 0;
            try {
                time1 = dateFormat.parse(sList[3]).getTime();
            } catch(ParseException e)
            { }
            line = mCoords.get(mCoords.size() - 1);
            sList = line.split(";");
            long time2 = 0;
            try {
                time2 = dateFormat.parse(sList[3]).getTime();
            } catch(ParseException e)
            { }
            float sec = (time2 - time1) / 1000;
            float dist = calcDist(1);
            float mps = 0;
            if(sec > 0)  mps = dist / sec;
            float kmpo = mps * 3.6f;
            fRet = kmpo;
        }
        return fRet;
    }

    /**
     * Builds the state line sent to every client on each fix, clock tick and registration.
     */
    private void sendLine()
    {
        float lastSpeed = lastSpeed();
        float roundSpeed = getSpeed();

        // More than 3 ticks without a fix shows all speeds as 0; locSpeed stays 0 until the next
        // fix sets it.
        if(speedCnt > 3)
        {
            lastSpeed = 0;
            roundSpeed = 0;
            locSpeed = 0;
        }

        // Field order: elapsed seconds, distance in metres, provider speed, average, last, rolling
        // speed, start time, lat, lon, alt. Before any start, startTime is null and appears as
        // "null".
        sendMessageToUI(-1, time + ";" + calcDist(1) + ";" + locSpeed + ";" +
                avgSpeed() + ";" + lastSpeed + ";" + roundSpeed + ";" + startTime +
                ";" + mLat + ";" + mLon + ";" + mAlt);
    }

    private void testData()
    {
        coords.add(new PointF(47.538105f, 19.077255f));
        coords.add(new PointF(47.538130f, 19.077152f));
        coords.add(new PointF(47.538160f, 19.077057f));
        coords.add(new PointF(47.538197f, 19.076946f));
        coords.add(new PointF(47.538223f, 19.076850f));
        coords.add(new PointF(47.538258f, 19.076805f));
        coords.add(new PointF(47.538296f, 19.076738f));
        coords.add(new PointF(47.538334f, 19.076693f));
        coords.add(new PointF(47.538372f, 19.076668f));
        coords.add(new PointF(47.538425f, 19.076618f));
        coords.add(new PointF(47.538520f, 19.076553f));
    }

    /**
     * Runs once a second: while started it counts time and, in test mode, records the next test
     * point as if it were a fix; it always sends the state line and counts one more tick without a
     * fix.
     */
    class clockTask extends TimerTask
    {
        @Override
        public void run()
        {
            synchronized (GPXViewService.this)
            {
                if(started)
                {
                    if(test)
                    {
                        mAlt = 160.8999938964843750;
                        mLat = coords.get(testCnt).x;
                        mLon = coords.get(testCnt).y;
                        String sLoc = mLat + ";" + mLon + ";" + mAlt + ";" + dateFormat.format(
                                new Date()) + ";" + lastSpeed();
                        mCoords.add(sLoc);
                        updSpeed(lastSpeed());
                        locSpeed = getSpeed();
                        // Wraps back to the first test point after the last.
                        if(testCnt < coords.size() - 1) testCnt ++;
                        else testCnt = 0;
                    }
                    time++;
                }

                sendLine();

                speedCnt ++;
            }
        }
    }
}
