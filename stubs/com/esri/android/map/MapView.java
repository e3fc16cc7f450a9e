/* Stand-in for the map SDK: no registry serves it, so this plain replacement holds only what GPX View calls. */
package com.esri.android.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import com.esri.android.map.event.OnPinchListener;
import com.esri.android.map.event.OnSingleTapListener;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.MultiPath;
import com.esri.core.geometry.Point;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.SimpleLineSymbol;
import com.esri.core.symbol.SimpleMarkerSymbol;

/**
 * Shows the extent's centre at the view's centre, the extent fitted to the view, turned
 * counterclockwise by the rotation angle. Graphics are drawn on a plain background under the
 * views added to the map, which sit at its top-left with the sizes of their layout params.
 */
public class MapView extends ViewGroup
{
    private final List<Layer> layers = new ArrayList<Layer>();
    private final Callout callout = new Callout(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Envelope extent = new Envelope(-1, -1, 1, 1);
    private double angle = 0;
    private boolean initialized = false;
    private OnStatusChangedListener statusListener;
    OnSingleTapListener singleTapListener;
    OnPinchListener pinchListener;
    boolean allowRotationByPinch = false;

    public MapView(Context context)
    {
        super(context);
        setBackgroundColor(Color.rgb(0xE8, 0xE4, 0xD8));
    }

    public void addLayer(Layer layer)
    {
        layers.add(layer);
        invalidate();
    }

    public void setOnStatusChangedListener(OnStatusChangedListener listener)
    {
        statusListener = listener;
    }

    public void setOnSingleTapListener(OnSingleTapListener listener)
    {
        singleTapListener = listener;
    }

    public void setOnPinchListener(OnPinchListener listener)
    {
        pinchListener = listener;
    }

    public void setAllowRotationByPinch(boolean allow)
    {
        allowRotationByPinch = allow;
    }

    public void setExtent(Envelope envelope)
    {
        extent = envelope;
        invalidate();
    }

    /**
     * The animated flag is ignored in this stub and the extent jumps at once, unlike the SDK's
     * MapView, which pans with an animation when the flag is true.
     */
    public void centerAt(Point point, boolean animated)
    {
        double halfW = (extent.getXMax() - extent.getXMin()) / 2;
        double halfH = (extent.getYMax() - extent.getYMin()) / 2;
        extent = new Envelope(point.getX() - halfW, point.getY() - halfH, point.getX() + halfW, point.getY() + halfH);
        invalidate();
    }

    public void setRotationAngle(double degrees)
    {
        angle = ((degrees % 360) + 360) % 360;
        invalidate();
    }

    /** Turns the map about the pivot, which keeps its place on the screen. */
    public void setRotationAngle(double degrees, Point pivot, boolean animated)
    {
        PointF screen = toScreenPoint(pivot);
        setRotationAngle(degrees);
        Point moved = toMapPoint(screen.x, screen.y);
        Point center = center();
        centerAt(new Point(center.getX() + pivot.getX() - moved.getX(), center.getY() + pivot.getY() - moved.getY()), animated);
    }

    public double getRotationAngle()
    {
        return angle;
    }

    public Callout getCallout()
    {
        return callout;
    }

    private Point center()
    {
        return new Point((extent.getXMin() + extent.getXMax()) / 2, (extent.getYMin() + extent.getYMax()) / 2);
    }

    /** Map units a screen pixel stands for, so that the whole extent fits the view. */
    private double resolution()
    {
        double w = Math.max(getWidth(), 1), h = Math.max(getHeight(), 1);
        return Math.max((extent.getXMax() - extent.getXMin()) / w, (extent.getYMax() - extent.getYMin()) / h);
    }

    public Point toMapPoint(float screenX, float screenY)
    {
        double rad = Math.toRadians(angle), res = resolution();
        double dx = screenX - getWidth() / 2.0, dy = getHeight() / 2.0 - screenY;
        double mx = dx * Math.cos(rad) + dy * Math.sin(rad);
        double my = -dx * Math.sin(rad) + dy * Math.cos(rad);
        Point center = center();
        return new Point(center.getX() + mx * res, center.getY() + my * res);
    }

    PointF toScreenPoint(Point point)
    {
        double rad = Math.toRadians(angle), res = resolution();
        Point center = center();
        double mx = (point.getX() - center.getX()) / res;
        double my = (point.getY() - center.getY()) / res;
        double dx = mx * Math.cos(rad) - my * Math.sin(rad);
        double dy = mx * Math.sin(rad) + my * Math.cos(rad);
        return new PointF((float) (getWidth() / 2.0 + dx), (float) (getHeight() / 2.0 - dy));
    }

    /** A renderer would stop and restart its drawing here; this one draws only when asked. */
    public void pause()
    {
    }

    public void unpause()
    {
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        measureChildren(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);
            child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
        }
        if (!initialized && statusListener != null && !layers.isEmpty())
        {
            initialized = true;
            statusListener.onStatusChanged(this, OnStatusChangedListener.STATUS.INITIALIZED);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        for (Layer layer : layers)
        {
            // Only graphics layers are drawn in this stub, on a plain colour; the SDK's MapView
            // also draws its tiled and dynamic service layers, such as a basemap.
            if (!(layer instanceof GraphicsLayer)) continue;
            for (Graphic graphic : ((GraphicsLayer) layer).getGraphics())
            {
                paint.setColor(graphic.getSymbol().getColor());
                if (graphic.getGeometry() instanceof MultiPath)
                {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(((SimpleLineSymbol) graphic.getSymbol()).getWidth());
                    Path path = new Path();
                    for (List<Point> points : ((MultiPath) graphic.getGeometry()).getPaths())
                    {
                        for (int i = 0; i < points.size(); i++)
                        {
                            PointF p = toScreenPoint(points.get(i));
                            if (i == 0) path.moveTo(p.x, p.y);
                            else path.lineTo(p.x, p.y);
                        }
                    }
                    canvas.drawPath(path, paint);
                }
                else if (graphic.getGeometry() instanceof Point)
                {
                    paint.setStyle(Paint.Style.FILL);
                    PointF p = toScreenPoint((Point) graphic.getGeometry());
                    canvas.drawCircle(p.x, p.y, ((SimpleMarkerSymbol) graphic.getSymbol()).getSize() / 2f, paint);
                }
            }
        }
        super.dispatchDraw(canvas);
    }
}
