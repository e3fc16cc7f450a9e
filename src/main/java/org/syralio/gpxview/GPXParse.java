/*
 * Reads a GPX file as one string and pulls each track point's latitude, longitude, elevation and
 * time into four parallel public lists by plain text search rather than an XML parser. The
 * constructor does all the work, so the lists are filled once the object is built. Each loop pass
 * finds a "<trkpt", then the next "<ele>" and "<time>" after it, and stops as soon as any of these
 * is missing.
 */
package org.syralio.gpxview;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GPXParse
{
    private static final String TAG = "GPXParse";

    public List<Double> xList = new ArrayList<Double>();
    public List<Double> yList = new ArrayList<Double>();
    public List<Double> zList = new ArrayList<Double>();

    public List<Date> times= new ArrayList<Date>();

    public GPXParse(String fileName, DateFormat localFormat)
    {
        parseXML(fileName, localFormat);
    }

    /**
     * Sizes the buffer from the file's byte length and reads once; any exception or memory error
     * yields an empty string, which leaves all lists empty.
     */
    private String loadTxt(String sFileName)
    {
        String s;
        try
        {
            BufferedReader input = new BufferedReader(new FileReader(sFileName));

            File file = new File(sFileName);
            long length = file.length();

            char[] charBuff = new char[(int) length];

            input.read(charBuff);
            input.close();

            s = new String(charBuff);
        }
        catch(OutOfMemoryError e) { s = ""; }
        catch(Exception e) { s = ""; }
            return s;
    }

    private void parseXML(String title, DateFormat localFormat)
    {
        String sXML = loadTxt(title);
        // remove some characters
        sXML = sXML.replaceAll("\t", "");
        sXML = sXML.replaceAll("\r", "");
        sXML = sXML.replaceAll("\n", "");

        int end = 0;
        int beg = 0;
        String line = "";
        String[] params;
        String lat = "";
        String lon = "";
        double x;
        double y;
        double z;
        while(beg != -1)
        {
            end = beg;
            beg = sXML.indexOf("<trkpt", beg + 1);
            // indexOf returns -1 when the tag is absent, which is below end, so the loop ends
            // here.
            if(beg < end) break;

            if(beg != -1)
            {
                end = sXML.indexOf(">", beg);
                // Skips the six characters of "<trkpt" and drops the closing quote; for <trkpt
                // lat="47.5" lon="19.0"> the split gives " lat", "", "47.5", " lon", "", "19.0",
                // so each value sits two entries after its name.
                line = sXML.substring(beg + 6, end - 1);
                params = line.split("[=\"]");
                for(int i = 0; i < params.length; i ++)
                {
                    if(params[i].indexOf("lat") != -1) lat = params[i + 2];
                    if(params[i].indexOf("lon") != -1) lon = params[i + 2];
                }
                x = Double.parseDouble(lat);
                xList.add(x);
                y = Double.parseDouble(lon);
                yList.add(y);
            }

            end = beg;
            beg = sXML.indexOf("<ele>", beg + 1);
            if(beg < end) break;

            if(beg != -1)
            {
                end = sXML.indexOf("<", beg + 5);
                line = sXML.substring(beg + 5, end);
                z = Double.parseDouble(line);
                zList.add(z);
                // Moving beg to the value's end makes the next search start after it.
                beg = end;
            }

            end = beg;
            beg = sXML.indexOf("<time>", beg + 1);
            if(beg < end) break;

            if(beg != -1)
            {
                end = sXML.indexOf("<", beg + 6);
                line = sXML.substring(beg + 6, end);

                Date date = null;
                // Tries three patterns in turn, the caller's format last; if all fail, null is
                // still added, so a failed time keeps its place in the list.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                try
                {
                    date = dateFormat.parse(line);
                }
                catch(ParseException e)
                {
                    Log.i(TAG, "yyyy-MM-dd HH:mm:ss.SSS " + line);
                }
                if(date == null)
                {
                    SimpleDateFormat dateFormat1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    try
                    {
                        date = dateFormat1.parse(line);
                    }
                    catch(ParseException e)
                    {
                        Log.i(TAG, "yyyy-MM-dd HH:mm:ss " + line);
                    }
                }
                if(date == null)
                {
                    try
                    {
                        date = localFormat.parse(line);
                    }
                    catch(ParseException e)
                    {
                        Log.i(TAG, localFormat + " " + line);
                    }
                }
                times.add(date);
                beg = end;
            }
        }
    }
}
