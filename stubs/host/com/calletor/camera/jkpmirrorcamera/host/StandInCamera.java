// Stand-in for the phone's camera device (android.hardware.Camera) on the Robolectric host.
// Robolectric's ShadowCamera hands takePicture an empty array and never produces a preview
// frame; this shadow keeps its open/info/parameter bookkeeping and makes the pictures and frames
// a phone's camera would: JPEG pictures and NV21 preview frames of a scene picture.
package com.calletor.camera.jkpmirrorcamera.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The phone's camera (android.hardware.Camera, API 1) as far as the app calls it.
 *
 * <p>The camera looks at a <em>scene</em>: a picture in sensor coordinates (landscape, before any
 * display rotation or mirroring), set with {@link #setScene(Bitmap)}; without one, left half red,
 * right half blue, with a white square in the upper-left quarter. Every picture and frame is the
 * scene centre-cropped to the asked size's aspect ratio, cropped further by the zoom ratio, and
 * scaled to the size. A camera already open can't be opened again. {@code getParameters()}
 * returns a copy; {@code setParameters} keeps one. {@code takePicture} stops the preview and
 * delivers its callbacks, the JPEG turned by the Parameters rotation, on the opening thread's
 * looper; {@code setOneShotPreviewCallback} delivers one NV21 frame at the preview size once
 * preview runs. A test idles the main looper (Host.idle / Host.waitUntil) to receive them. Needs
 * Robolectric's NATIVE graphics mode.
 */
@Implements(Camera.class)
public class StandInCamera extends ShadowCamera
{
    private static volatile Bitmap scene;
    private static Bitmap defaultScene;
    private static final List<StandInCamera> openCameras = new ArrayList<StandInCamera>();

    @RealObject
    private Camera realCamera;

    private int cameraId;
    private boolean released;
    private boolean previewing;
    private Camera.Parameters current;
    private Handler eventHandler;
    private Camera.PreviewCallback oneShotCallback;
    private SurfaceTexture previewTexture;
    private int displayOrientation;
    private int picturesTaken;
    private int framesDelivered;
    private final Object token = new Object();

    // ---------------------------------------------------------------- test / host API

    /** Sets the picture the camera sees, in sensor coordinates. Null brings back the default. */
    public static void setScene(Bitmap bitmap)
    {
        scene = bitmap;
    }

    /** The picture the camera sees now (the default scene when none was set). */
    public static synchronized Bitmap getScene()
    {
        Bitmap s = scene;
        if (s != null)
            return s;
        if (defaultScene == null)
            defaultScene = makeDefaultScene(1280,960);
        return defaultScene;
    }

    /** Forgets the scene and open cameras (a new phone). Host.prepare calls it. */
    public static synchronized void reset()
    {
        scene = null;
        defaultScene = null;
        synchronized (openCameras)
        {
            openCameras.clear();
        }
    }

    /** The cameras opened and not yet released. */
    public static List<StandInCamera> openCameras()
    {
        synchronized (openCameras)
        {
            return Collections.unmodifiableList(new ArrayList<StandInCamera>(openCameras));
        }
    }

    /** The stand-in behind a Camera object. */
    public static StandInCamera of(Camera camera)
    {
        Object shadow = Shadow.extract(camera);
        if (!(shadow instanceof StandInCamera))
            throw new IllegalStateException("StandInCamera is not the Camera shadow: list "
                + StandInCamera.class.getName() + " in robolectric.properties shadows=");
        return (StandInCamera) shadow;
    }

    public int getCameraId()
    {
        return cameraId;
    }

    public SurfaceTexture getPreviewTexture()
    {
        return previewTexture;
    }

    public int getPicturesTaken()
    {
        return picturesTaken;
    }

    public int getFramesDelivered()
    {
        return framesDelivered;
    }

    /**
     * What the preview stream shows on its surface now, as a phone composes it: the scene at the
     * preview size, mirrored for a front camera, then turned by the display orientation. Null when
     * preview is not running or no preview texture was given.
     */
    public Bitmap renderPreviewImage()
    {
        if (released || !previewing || previewTexture == null)
            return null;
        Camera.Size size = current.getPreviewSize();
        Bitmap frame = renderScene(size.width,size.height,zoomRatio(current));
        Matrix matrix = new Matrix();
        if (facing(cameraId) == Camera.CameraInfo.CAMERA_FACING_FRONT)
            matrix.postScale(-1,1);
        matrix.postRotate(displayOrientation);
        return Bitmap.createBitmap(frame,0,0,frame.getWidth(),frame.getHeight(),matrix,true);
    }

    // ---------------------------------------------------------------- Camera

    @Implementation
    protected static Camera open(int cameraId)
    {
        // A camera already open (as by another app) can't be had: the app's busy-camera branch.
        synchronized (openCameras)
        {
            for (StandInCamera c : openCameras)
            {
                if (c.cameraId == cameraId)
                    throw new RuntimeException("Fail to connect to camera service");
            }
        }
        // Any cameraId gets a camera here, unlike android.hardware.Camera, whose open throws
        // RuntimeException for an id outside 0 to getNumberOfCameras() - 1; only a camera id that
        // is already open is refused, at the loop above.
        Camera camera = Shadow.newInstanceOf(Camera.class);
        StandInCamera standIn = of(camera);
        standIn.cameraId = cameraId;
        standIn.current = standIn.newParameters();
        standIn.current.unflatten(defaultParameters());
        Looper looper = Looper.myLooper();
        standIn.eventHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
        ReflectionHelpers.setStaticField(ShadowCamera.class,"lastOpenedCameraId",cameraId);
        synchronized (openCameras)
        {
            openCameras.add(standIn);
        }
        return camera;
    }

    @Implementation
    @Override
    protected Camera.Parameters getParameters()
    {
        return copy(current);
    }

    @Implementation
    @Override
    protected void setParameters(Camera.Parameters params)
    {
        // Any values are kept here without a check, unlike android.hardware.Camera, whose
        // setParameters throws RuntimeException when the camera rejects a value, such as a preview
        // size that is not in preview-size-values.
        current = copy(params);
    }

    @Implementation
    protected void setPreviewTexture(SurfaceTexture surfaceTexture)
    {
        previewTexture = surfaceTexture;
    }

    @Implementation
    @Override
    protected void startPreview()
    {
        super.startPreview();
        previewing = true;
        if (oneShotCallback != null)
            scheduleFrame();
    }

    @Implementation
    @Override
    protected void stopPreview()
    {
        super.stopPreview();
        previewing = false;
        // A phone drops the picture callbacks still pending when preview stops.
        eventHandler.removeCallbacksAndMessages(token);
    }

    @Implementation
    @Override
    protected void release()
    {
        super.release();
        if (released)
            return;
        released = true;
        previewing = false;
        oneShotCallback = null;
        previewTexture = null;
        eventHandler.removeCallbacksAndMessages(token);
        eventHandler.removeCallbacksAndMessages(frameToken);
        synchronized (openCameras)
        {
            openCameras.remove(this);
        }
    }

    @Implementation
    @Override
    protected void setOneShotPreviewCallback(Camera.PreviewCallback cb)
    {
        oneShotCallback = cb;
        eventHandler.removeCallbacksAndMessages(frameToken);
        if (cb != null && previewing)
            scheduleFrame();
    }

    @Implementation
    @Override
    protected void setDisplayOrientation(int degrees)
    {
        // Any angle is stored here, unlike android.hardware.Camera, whose setDisplayOrientation
        // accepts only 0, 90, 180 and 270 and throws RuntimeException for other values.
        displayOrientation = degrees;
    }

    @Override
    public int getDisplayOrientation()
    {
        return displayOrientation;
    }

    @Override
    public boolean isPreviewing()
    {
        return previewing;
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter,Camera.PictureCallback raw,Camera.PictureCallback jpeg)
    {
        takePicture(shutter,raw,null,jpeg);
    }

    /**
     * A picture is taken here even when preview is not running, unlike android.hardware.Camera,
     * whose takePicture throws RuntimeException unless startPreview has been called first.
     */
    @Implementation
    protected void takePicture(final Camera.ShutterCallback shutter,final Camera.PictureCallback raw,
        final Camera.PictureCallback postview,final Camera.PictureCallback jpeg)
    {
        // The picture is taken now; the preview stops until the app starts it again.
        final byte[] jpegBytes = jpeg != null ? encodePicture(current) : null;
        super.stopPreview();
        previewing = false;
        picturesTaken++;
        final Camera camera = realCamera;
        post(token,new Runnable()
        {
            @Override
            public void run()
            {
                if (shutter != null)
                    shutter.onShutter();
                if (raw != null)
                    raw.onPictureTaken(null,camera);
                if (postview != null)
                    postview.onPictureTaken(null,camera);
                if (jpeg != null)
                    jpeg.onPictureTaken(jpegBytes,camera);
            }
        });
    }

    // ---------------------------------------------------------------- frames and pictures

    private final Object frameToken = new Object();

    private void scheduleFrame()
    {
        post(frameToken,new Runnable()
        {
            @Override
            public void run()
            {
                Camera.PreviewCallback cb = oneShotCallback;
                if (cb == null || released || !previewing)
                    return;
                oneShotCallback = null;
                Camera.Size size = current.getPreviewSize();
                // The frame is always NV21, whatever preview-format holds, unlike a phone's
                // camera, which delivers frames in the set preview format, such as YV12 for
                // yuv420p.
                byte[] frame = encodeNv21(renderScene(size.width,size.height,zoomRatio(current)));
                framesDelivered++;
                cb.onPreviewFrame(frame,realCamera);
            }
        });
    }

    private void post(Object what,Runnable r)
    {
        eventHandler.postAtTime(r,what,android.os.SystemClock.uptimeMillis());
    }

    private static byte[] encodePicture(Camera.Parameters p)
    {
        Camera.Size size = p.getPictureSize();
        Bitmap picture = renderScene(size.width,size.height,zoomRatio(p));
        String rotationValue = p.get("rotation");
        int rotation = rotationValue == null ? 0 : Integer.parseInt(rotationValue);
        if (rotation != 0)
        {
            Matrix m = new Matrix();
            m.postRotate(rotation);
            picture = Bitmap.createBitmap(picture,0,0,picture.getWidth(),picture.getHeight(),m,true);
        }
        String qualityValue = p.get("jpeg-quality");
        int quality = qualityValue == null ? 95 : Integer.parseInt(qualityValue);
        if (quality <= 0 || quality > 100)
            quality = 95;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!picture.compress(Bitmap.CompressFormat.JPEG,quality,out) || out.size() < 4)
            throw new IllegalStateException("Bitmap.compress made no JPEG: run Robolectric with graphicsMode=NATIVE");
        return out.toByteArray();
    }

    /** The scene as the sensor gives it at width x height, zoomed by ratio (1 = no zoom). */
    public static Bitmap renderScene(int width,int height,float ratio)
    {
        Bitmap src = getScene();
        int sw = src.getWidth();
        int sh = src.getHeight();
        // Centre crop to the asked aspect ratio, then narrow by the zoom ratio.
        float cropW = sw;
        float cropH = sw * (float) height / width;
        if (cropH > sh)
        {
            cropH = sh;
            cropW = sh * (float) width / height;
        }
        if (ratio > 1)
        {
            cropW /= ratio;
            cropH /= ratio;
        }
        float left = (sw - cropW) / 2f;
        float top = (sh - cropH) / 2f;
        Bitmap out = Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        Rect srcRect = new Rect(Math.round(left),Math.round(top),Math.round(left + cropW),Math.round(top + cropH));
        canvas.drawBitmap(src,srcRect,new RectF(0,0,width,height),paint);
        return out;
    }

    /** Converts a picture to NV21 (full-range Y plane, then interleaved V/U at half resolution, BT.601). */
    public static byte[] encodeNv21(Bitmap bitmap)
    {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] argb = new int[w * h];
        bitmap.getPixels(argb,0,w,0,0,w,h);
        int cw = (w + 1) / 2;
        int ch = (h + 1) / 2;
        byte[] nv21 = new byte[w * h + cw * ch * 2];
        for (int y = 0; y < h; y++)
        {
            for (int x = 0; x < w; x++)
            {
                int c = argb[y * w + x];
                int r = (c >> 16) & 0xff;
                int g = (c >> 8) & 0xff;
                int b = c & 0xff;
                nv21[y * w + x] = (byte) clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
            }
        }
        int uv = w * h;
        for (int y = 0; y < h; y += 2)
        {
            for (int x = 0; x < w; x += 2)
            {
                int r = 0, g = 0, b = 0, n = 0;
                for (int dy = 0; dy < 2 && y + dy < h; dy++)
                {
                    for (int dx = 0; dx < 2 && x + dx < w; dx++)
                    {
                        int c = argb[(y + dy) * w + x + dx];
                        r += (c >> 16) & 0xff;
                        g += (c >> 8) & 0xff;
                        b += c & 0xff;
                        n++;
                    }
                }
                r /= n;
                g /= n;
                b /= n;
                int u = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                int v = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
                nv21[uv++] = (byte) clamp(v);
                nv21[uv++] = (byte) clamp(u);
            }
        }
        return nv21;
    }

    private static int clamp(int v)
    {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }

    /** Left half red, right half blue, a white square in the upper-left quarter. */
    public static Bitmap makeDefaultScene(int width,int height)
    {
        Bitmap b = Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        Paint paint = new Paint();
        paint.setColor(Color.rgb(220,40,40));
        canvas.drawRect(0,0,width / 2f,height,paint);
        paint.setColor(Color.rgb(30,90,220));
        canvas.drawRect(width / 2f,0,width,height,paint);
        paint.setColor(Color.WHITE);
        float side = Math.min(width,height) / 5f;
        canvas.drawRect(width / 4f - side / 2,height / 3f - side / 2,width / 4f + side / 2,height / 3f + side / 2,paint);
        return b;
    }

    // ---------------------------------------------------------------- parameters

    private static String defaultParameters()
    {
        LinkedHashMap<String,String> p = new LinkedHashMap<String,String>();
        p.put("preview-size","640x480");
        p.put("preview-size-values","1920x1080,1280x960,1280x720,960x720,800x600,720x480,640x480,352x288,320x240");
        p.put("preview-format","yuv420sp");
        p.put("preview-format-values","yuv420sp,yuv420p");
        p.put("picture-size","2592x1944");
        p.put("picture-size-values","2592x1944,2560x1440,2048x1536,1920x1080,1600x1200,1280x960,1280x720,640x480");
        p.put("picture-format","jpeg");
        p.put("picture-format-values","jpeg");
        p.put("jpeg-quality","95");
        p.put("exposure-compensation","0");
        p.put("min-exposure-compensation","-6");
        p.put("max-exposure-compensation","6");
        p.put("exposure-compensation-step","0.5");
        p.put("zoom-supported","true");
        p.put("zoom","0");
        p.put("max-zoom","10");
        p.put("zoom-ratios","100,120,140,160,180,200,220,240,260,280,300");
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String,String> e : p.entrySet())
        {
            if (sb.length() > 0)
                sb.append(';');
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }

    private static float zoomRatio(Camera.Parameters p)
    {
        if (!p.isZoomSupported())
            return 1f;
        List<Integer> ratios = p.getZoomRatios();
        int zoom = p.getZoom();
        if (ratios == null || zoom < 0 || zoom >= ratios.size())
            return 1f;
        return ratios.get(zoom) / 100f;
    }

    private Camera.Parameters newParameters()
    {
        return ReflectionHelpers.callConstructor(Camera.Parameters.class,ClassParameter.from(Camera.class,realCamera));
    }

    private Camera.Parameters copy(Camera.Parameters p)
    {
        Camera.Parameters c = newParameters();
        c.unflatten(p.flatten());
        return c;
    }

    @SuppressWarnings("unchecked")
    private static Map<Integer,Camera.CameraInfo> cameraInfos()
    {
        return (Map<Integer,Camera.CameraInfo>) ReflectionHelpers.getStaticField(ShadowCamera.class,"cameras");
    }

    private static int facing(int cameraId)
    {
        Camera.CameraInfo info = cameraInfos().get(cameraId);
        return info == null ? Camera.CameraInfo.CAMERA_FACING_BACK : info.facing;
    }
}
