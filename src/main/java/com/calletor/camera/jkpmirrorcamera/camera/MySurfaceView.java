/*
 * Shows a live camera preview on a TextureView, mirrors it on screen and saves captured photos.
 * When the surface texture becomes available, startPreview opens a back or front camera through
 * openCamera as the cameraChoice setting says, then applies exposure, zoom and the preview and
 * picture sizes that updatePreviewSize chose earlier. takePhoto and requestPreviewFrame first
 * store an EXIF orientation in the shared orientation field, which the picture and preview
 * callbacks read when they mirror or rotate the image. SaveTask writes JPEGs on a background
 * thread, builds a rotated thumbnail in the activity and then asks the activity's handler to load
 * the last photo. Starting the preview and releasing the camera both lock on this view.
 */
package com.calletor.camera.jkpmirrorcamera.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.calletor.camera.jkpmirrorcamera.activity.MainActivity;
import com.calletor.camera.jkpmirrorcamera.util.BitmapSampler;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

public class MySurfaceView extends TextureView implements TextureView.SurfaceTextureListener
{
    /**
     * The open camera, or null when none is open or after releaseCamera; nearly every method here
     * checks it before touching the camera.
     */
    public Camera camera;
    /**
     * Set through setMainActivity; most methods read settings, views and the handler from it
     * without a null check.
     */
    MainActivity activity;
    /**
     * updatePreviewSize stores the preview size as long and short sides whatever the device
     * orientation, and startPreview passes them as width then height.
     */
    int previewLongSide;
    int previewShortSide;
    /**
     * Picture size matched to the preview aspect ratio; while it is 0, startPreview leaves the
     * camera's own picture size in place.
     */
    int pictureLongSide = 0;
    int pictureShortSide = 0;
    /**
     * Largest non-square picture size within the area limit, used when capturePicture is 1; 0 when
     * no size qualifies.
     */
    int maxPictureLongSide = 0;
    int maxPictureShortSide = 0;
    /**
     * Only detectCameras sets it; openCamera finds and opens its camera by its own search and does
     * not update this index.
     */
    public int cameraId = 0;
    /**
     * Last clockwise rotation passed to setDisplayOrientation; onPreviewFrame reuses it to turn
     * grabbed frames the same way as the screen preview.
     */
    int displayOrientation = 90;
    /**
     * Last grabbed preview frame, already rotated or mirrored; it is assigned while holding
     * bitmapLock.
     */
    public Bitmap latestBitmap = null;
    Object bitmapLock = new Object();
    /**
     * Set when the preview starts; releaseCamera calls stopPreview only while it is true.
     */
    boolean previewing = false;
    /**
     * Set after a preview start through the surface callbacks; onSurfaceTextureSizeChanged acts
     * only while it is true.
     */
    boolean surfaceReady = false;
    /**
     * Filled by updatePreviewSize from the activity's display metrics, long side first.
     */
    int screenLongSide;
    int screenShortSide;
    /**
     * Size the preview fits into on screen without distortion, long side in viewWidth;
     * applyTransform uses them to place the mirror pivot.
     */
    public int viewWidth;
    public int viewHeight;
    /**
     * Read once; it gates the Gingerbread camera enumeration and the Honeycomb-only mirrored save.
     */
    final int sdkVersion = Build.VERSION.SDK_INT;
    // EXIF orientation passed with the last capture or preview-frame request
    public int orientation = 1;

    /**
     * Saves one capture off the UI thread and afterwards, on the UI thread, asks the activity to
     * reload the last photo; execute takes the JPEG bytes as its only parameter.
     */
    class SaveTask extends AsyncTask<byte[],String,String>
    {
        @Override
        protected String doInBackground(byte[]... params)
        {
            boolean forceFlip = false;
            // Any mirrorMode other than 0 re-encodes a mirrored copy. Otherwise the camera's
            // JPEG bytes are written unchanged.
            if (activity.appSettings.mirrorMode != 0)
                forceFlip = true;
            // The thumbnail is built from the camera bytes before the file is written and gets the
            // same flip when forceFlip is set.
            decodeAndRotate(params[0],forceFlip);
            if (forceFlip)
                saveBitmapAsJpeg(params[0],activity.photoPath);
            else
                writeBytesToFile(params[0],activity.photoPath);

            // The tag is written only after the file exists, because ExifInterface opens the file by
            // path. This happens only when orientationMode is 1.
            if (activity.orientationMode == 1)
            {
                try
                {
                    // Any IOException while reading or rewriting the tag is only logged, and the
                    // image file stays as written.
                    ExifInterface exifData = new ExifInterface(activity.photoPath);
                    // Starts from the value takePhoto stored, so the tag follows the device
                    // orientation at the moment of capture.
                    int exifOrientation = orientation;

                    // The front camera mirrors the image, so 90 and 270 degrees trade places
                    if (Integer.valueOf(activity.appSettings.cameraChoice.value) == 1)
                    {
                        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270)
                            exifOrientation = ExifInterface.ORIENTATION_ROTATE_90;
                        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90)
                            exifOrientation = ExifInterface.ORIENTATION_ROTATE_270;
                    }

                    // Example: a front-camera capture with orientation 6 (ROTATE_90) is tagged 8
                    // (ROTATE_270); a back-camera capture keeps 6.
                    exifData.setAttribute("Orientation",String.valueOf(exifOrientation));
                    exifData.saveAttributes();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }

            // Registers the new file with the media scanner so other apps can find it; the
            // completion callback does nothing.
            if (activity.photoPath != null)
                scanMediaFiles(new String[]{ activity.photoPath });

            return null;
        }

        @Override
        protected void onPostExecute(String s)
        {
            super.onPostExecute(s);

            // Both arguments are 0; the message asks the activity to load the newest photo 10 ms
            // later, the same signal sent when a capture returns no data.
            Message message = activity.messageHandler.obtainMessage();
            message.what = MainActivity.MSG_LOAD_LAST_PHOTO;
            message.arg1 = 0;
            message.arg2 = 0;
            activity.messageHandler.sendMessageDelayed(message,10);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }
    }

    public MySurfaceView(Context context,AttributeSet attributeSet)
    {
        super(context,attributeSet);
    }

    /**
     * Decodes the full-size JPEG, mirrors it and re-encodes it at quality 100 to path. Below
     * Honeycomb the method does nothing.
     */
    private void saveBitmapAsJpeg(byte[] photoData,String path)
    {
        if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB)
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inMutable exists only from Honeycomb on, which is why the whole body sits behind the
            // version check.
            options.inMutable = true;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            Bitmap bitmap = BitmapFactory.decodeByteArray(photoData,0,photoData.length,options);
            Matrix matrix = new Matrix();

            // Orientations 1 and 3 flip left to right, 6 and 8 flip top to bottom; any other value
            // leaves the identity matrix, so the copy is re-encoded without a flip.
            if (orientation == ExifInterface.ORIENTATION_NORMAL || orientation == ExifInterface.ORIENTATION_ROTATE_180)
                matrix.setScale(-1,1);
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_270 || orientation == ExifInterface.ORIENTATION_ROTATE_90)
                matrix.setScale(1,-1);

            // With filter on, the copy is smoothed; its width and height stay the same because the
            // matrix only flips.
            Bitmap mirroredBitmap = Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),matrix,true);
            File file = new File(path);

            try
            {
                OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(file));
                // Write errors are swallowed without logging.
                mirroredBitmap.compress(Bitmap.CompressFormat.JPEG,100,outputStream);
                outputStream.flush();
                outputStream.close();
            }
            catch (IOException e)
            {
            }
        }
    }

    /**
     * Writes the camera's JPEG bytes as they are; failures to open or write the file are only
     * logged.
     */
    private void writeBytesToFile(byte[] bytes,String path)
    {
        FileOutputStream fileOutputStream;

        try
        {
            fileOutputStream = new FileOutputStream(path);
            try
            {
                fileOutputStream.write(bytes);
                fileOutputStream.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * releaseCamera clears this listener, so this must be called again before a new surface can
     * start the preview through the callbacks.
     */
    public void listenForSurface()
    {
        this.setSurfaceTextureListener(this);
    }

    /**
     * Receives the JPEG from takePicture. Null data skips saving but still sends the reload
     * message, so the activity gets the same signal either way.
     */
    Camera.PictureCallback pictureCallback = new Camera.PictureCallback()
    {
        @Override
        public void onPictureTaken(byte[] bytes,Camera camera)
        {
            if (bytes == null)
            {
                Message message = activity.messageHandler.obtainMessage();
                message.what = MainActivity.MSG_LOAD_LAST_PHOTO;
                message.arg1 = 0;
                message.arg2 = 0;
                activity.messageHandler.sendMessageDelayed(message,10);
                return;
            }

            // Saving runs off the UI thread; SaveTask posts the reload message when it finishes.
            new SaveTask().execute(bytes);
        }
    };

    /**
     * Stores the EXIF orientation that the save path reads, then captures with no shutter or raw
     * callback; with no camera open nothing happens.
     */
    public void takePhoto(int newOrientation)
    {
        orientation = newOrientation;

        if (this.camera != null)
            this.camera.takePicture(null,null,pictureCallback);
    }

    /**
     * Changes only how the TextureView draws the preview, never the captured data; with no camera
     * open the current transform is kept.
     */
    public void applyTransform(int mirrorMode,int newOrientation,boolean isBulbMode)
    {
        if (this.camera != null)
        {
            // Mirror mode 1 clears the transform. Any other value mirrors the preview on screen, on
            // the axis that matches the device orientation.
            if (mirrorMode == 1)
            {
                Matrix matrix = new Matrix();
                this.setTransform(matrix);
            }
            else
            {
                Matrix matrix = new Matrix();

                // viewWidth is the long side, so in orientations 1 and 3 the top-to-bottom flip
                // pivots at y = viewWidth/2, and in 6 and 8 the left-to-right flip pivots at x =
                // viewHeight/2. Bulb mode pivots at three quarters of that, e.g. viewWidth 1920
                // gives 1920*3/4/2 = 720 instead of 960. Any other orientation leaves an identity
                // matrix, so nothing is mirrored.
                if (newOrientation == ExifInterface.ORIENTATION_NORMAL || newOrientation == ExifInterface.ORIENTATION_ROTATE_180)
                {
                    if (isBulbMode)
                        matrix.setScale(1,-1,0,this.viewWidth * 3 / 4 / 2);
                    else
                        matrix.setScale(1,-1,0,this.viewWidth / 2);
                }
                else if (newOrientation == ExifInterface.ORIENTATION_ROTATE_270 || newOrientation == ExifInterface.ORIENTATION_ROTATE_90)
                {
                    if (isBulbMode)
                        matrix.setScale(-1,1,this.viewHeight * 3 / 4 / 2,0);
                    else
                        matrix.setScale(-1,1,this.viewHeight / 2,0);
                }

                this.setTransform(matrix);
            }
        }
    }

    /**
     * Runs under the view's lock, so it cannot interleave with releaseCamera. It opens the camera
     * if needed, reopens once when parameters cannot be read, pushes the activity's exposure and
     * zoom and the stored sizes, then starts the preview.
     */
    public void startPreview(SurfaceTexture surfaceTexture)
    {
        synchronized (this)
        {
            openCamera(false);

            if (this.camera != null)
            {
                Camera.Parameters parameters = null;
                boolean readParametersException = false;

                try
                {
                    parameters = this.camera.getParameters();
                }
                catch (RuntimeException e)
                {
                    readParametersException = true;
                }

                // A handle whose parameters cannot be read is treated as stale: openCamera(true)
                // releases it and opens a new one, and if that fails the preview is not started.
                if (parameters == null || readParametersException == true)
                {
                    openCamera(true);

                    if (this.camera == null)
                        return;

                    parameters = this.camera.getParameters();
                }

                activity.exposureMin = parameters.getMinExposureCompensation();
                activity.exposureMax = parameters.getMaxExposureCompensation();

                // A range of 0 to 0 means the camera has no exposure compensation, so the seek bar
                // and setting are skipped. The bar runs 0 to max-min and progress p maps to min+p;
                // e.g. range -12..12 gives a bar of 0..24 where 12 means no change.
                if (activity.exposureMin != 0 || activity.exposureMax != 0)
                {
                    activity.exposureSeekBar.setMax(activity.exposureMax - activity.exposureMin);
                    activity.exposureSeekBar.setProgress(activity.exposureValue);
                    parameters.setExposureCompensation(activity.exposureMin + activity.exposureValue);
                }

                // zoomLevels is filled by loadCameraParameters, so the bar's top index matches the
                // last zoom step listed there.
                if (parameters.isZoomSupported())
                {
                    activity.zoomSeekBar.setMax(activity.zoomLevels.size() - 1);
                    activity.zoomSeekBar.setProgress(activity.zoomValue);
                    parameters.setZoom(activity.zoomValue);
                }

                // Width gets the long side because updatePreviewSize stores sizes as long × short.
                parameters.setPreviewSize(this.previewLongSide,this.previewShortSide);
                // capturePicture 1 uses the largest size; 0 and any other value use the size
                // matched to the preview ratio.
                int pictureSizeMode = Integer.valueOf(this.activity.appSettings.capturePicture);

                if (pictureSizeMode == 0)
                {
                    if (this.pictureLongSide != 0 && this.pictureShortSide != 0)
                        parameters.setPictureSize(this.pictureLongSide,this.pictureShortSide);
                }
                else if (pictureSizeMode == 1)
                {
                    if (this.maxPictureLongSide != 0 && this.maxPictureShortSide != 0)
                        parameters.setPictureSize(this.maxPictureLongSide,this.maxPictureShortSide);
                }
                else
                {
                    if (this.pictureLongSide != 0 && this.pictureShortSide != 0)
                        parameters.setPictureSize(this.pictureLongSide,this.pictureShortSide);
                }

                // All changes go through one setParameters call; display orientation and texture
                // are set after it and before startPreview.
                this.camera.setParameters(parameters);
                setCameraDisplayOrientation(this.activity,this.cameraId,this.camera);

                try
                {
                    // The texture comes from this view rather than the argument, which is why
                    // startPreviewOnSurface can pass null. Any failure is swallowed, and preview is
                    // started anyway.
                    this.camera.setPreviewTexture(this.getSurfaceTexture());
                }
                catch (Throwable t)
                {
                }

                // Same transform-then-start sequence as resumePreview, so the on-screen mirror
                // matches the current settings each time the preview starts.
                this.applyTransform(activity.appSettings.mirrorMode,activity.cameraRotation,activity.bulbMode);
                this.camera.startPreview();
                this.previewing = true;
            }
        }
    }

    /**
     * Turns the display rotation into degrees and combines it with the sensor mount angle. Front
     * cameras mirror, so the sum is negated: sensor 270 with display 90 gives (360 - 360 % 360) %
     * 360 = 0. Back cameras subtract: sensor 90 with display 0 gives 90.
     */
    public void setCameraDisplayOrientation(MainActivity activity,int cameraId,Camera camera)
    {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId,cameraInfo);
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;

        switch (rotation)
        {
            case Surface.ROTATION_0:
                degrees = 0;
                break;

            case Surface.ROTATION_90:
                degrees = 90;
                break;

            case Surface.ROTATION_180:
                degrees = 180;
                break;

            case Surface.ROTATION_270:
                degrees = 270;
                break;

            // An unknown rotation value counts as 0 degrees.
            default:
                break;
        }

        int displayRotation;

        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
            displayRotation = (360 - (cameraInfo.orientation + degrees) % 360) % 360;
        else
            displayRotation = (cameraInfo.orientation - degrees + 360) % 360;

        camera.setDisplayOrientation(displayRotation);
        // Kept for onPreviewFrame, which turns grabbed frames by the same amount.
        displayOrientation = displayRotation;
    }

    /**
     * With needToRefreshCamera the current camera is released first. A camera that is still open
     * is only checked by reading its parameters; otherwise the first camera whose facing matches
     * cameraChoice (0 back, 1 front) is opened, and any other choice opens none. The lint
     * suppression covers the Gingerbread camera calls, which the sdkVersion checks guard.
     */
    @SuppressLint("NewApi")
    public void openCamera(boolean needToRefreshCamera)
    {
        if (needToRefreshCamera)
        {
            if (this.camera != null)
            {
                this.camera.release();
                this.camera = null;
            }
        }

        if (this.camera != null)
        {
            Camera.Parameters parameters = null;
            boolean readParametersException = false;

            try
            {
                parameters = this.camera.getParameters();
            }
            catch (RuntimeException e)
            {
                readParametersException = true;
            }

            if (parameters == null || readParametersException == true)
            {
                // The nested call releases the handle and, with camera now null, takes the open
                // branch, so this recursion goes at most one level deep.
                openCamera(true);

                if (this.camera == null)
                    return;

                parameters = this.camera.getParameters();
            }
        }
        else
        {
            int cameraSetting = Integer.valueOf(this.activity.appSettings.cameraChoice.value);

            // Before Gingerbread neither search runs, so camera stays null and cameraStatus
            // becomes -1 below.
            if (cameraSetting == 0 && this.camera == null && this.sdkVersion >= Build.VERSION_CODES.GINGERBREAD)
            {
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

                // Only the first back camera in index order is tried; break ends the search after
                // a successful open.
                for (int i = 0; i < Camera.getNumberOfCameras(); ++i)
                {
                    Camera.getCameraInfo(i,cameraInfo);

                    if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
                    {
                        try
                        {
                            this.camera = Camera.open(i);
                        }
                        catch (RuntimeException e)
                        {
                            this.camera = null;
                            // cameraStatus is -1 after a failed open or when no camera matched,
                            // and 0 after a successful open.
                            this.activity.cameraStatus = -1;
                            return;
                        }

                        this.activity.cameraStatus = 0;
                        break;
                    }
                }
            }

            // cameraSetting cannot be both 0 and 1, so at most one of the two searches runs.
            if (cameraSetting == 1 && this.camera == null && this.sdkVersion >= Build.VERSION_CODES.GINGERBREAD)
            {
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

                for (int i = 0; i < Camera.getNumberOfCameras(); ++i)
                {
                    Camera.getCameraInfo(i,cameraInfo);

                    if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                    {
                        try
                        {
                            this.camera = Camera.open(i);
                        }
                        catch (RuntimeException e)
                        {
                            this.camera = null;
                            this.activity.cameraStatus = -1;
                            return;
                        }

                        this.activity.cameraStatus = 0;
                        break;
                    }
                }
            }

            // Covers no camera with the wanted facing, an unknown cameraChoice and old SDKs.
            if (this.camera == null)
                this.activity.cameraStatus = -1;
        }
    }

    /**
     * Builds the thumbnail in activity.lastPhotoBitmap: a bounds-only decode reads the JPEG size,
     * BitmapSampler.calculateSampleSize gets thumbnailSize for both limits, and a second decode
     * yields the reduced bitmap, which is then flipped and rotated.
     */
    public void decodeAndRotate(byte[] bytes,boolean forceFlip)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds the decode returns null and only fills outWidth and outHeight,
        // so lastPhotoBitmap is null until the second decode.
        activity.lastPhotoBitmap = BitmapFactory.decodeByteArray(bytes,0,bytes.length,options);
        int max = activity.thumbnailSize;
        options.inSampleSize = BitmapSampler.calculateSampleSize(options,max,max);
        options.inJustDecodeBounds = false;
        activity.lastPhotoBitmap = BitmapFactory.decodeByteArray(bytes,0,bytes.length,options);
        Matrix matrix = new Matrix();
        int fixedOrientation = orientation;

        // The front camera mirrors the image, so 90 and 270 degrees trade places
        if (Integer.valueOf(activity.appSettings.cameraChoice.value) == 1)
        {
            if (fixedOrientation == ExifInterface.ORIENTATION_ROTATE_270)
                fixedOrientation = ExifInterface.ORIENTATION_ROTATE_90;
            else if (fixedOrientation == ExifInterface.ORIENTATION_ROTATE_90)
                fixedOrientation = ExifInterface.ORIENTATION_ROTATE_270;
        }

        // The flip is applied before the rotation and takes its axis from the unadjusted
        // orientation, following the same rule as saveBitmapAsJpeg.
        if (forceFlip)
        {
            if (orientation == ExifInterface.ORIENTATION_NORMAL || orientation == ExifInterface.ORIENTATION_ROTATE_180)
                matrix.preScale(-1,1);
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_270 || orientation == ExifInterface.ORIENTATION_ROTATE_90)
                matrix.preScale(1,-1);
        }

        // Rotation uses the adjusted value: e.g. a front-camera shot with orientation 6
        // (ROTATE_90) turns 270 degrees. Any value other than these four leaves the thumbnail
        // unrotated.
        if (fixedOrientation == ExifInterface.ORIENTATION_NORMAL)
            matrix.postRotate(0);
        else if (fixedOrientation == ExifInterface.ORIENTATION_ROTATE_270)
            matrix.postRotate(270);
        else if (fixedOrientation == ExifInterface.ORIENTATION_ROTATE_180)
            matrix.postRotate(180);
        else if (fixedOrientation == ExifInterface.ORIENTATION_ROTATE_90)
            matrix.postRotate(90);

        // The rotated copy replaces the sampled bitmap; for 90 and 270 degrees its width and
        // height swap.
        activity.lastPhotoBitmap = Bitmap.createBitmap(activity.lastPhotoBitmap,0,0,activity.lastPhotoBitmap.getWidth(),activity.lastPhotoBitmap.getHeight(),matrix,true);
    }

    /**
     * Asks the media scanner to index the given paths; the MIME type is left to the scanner and
     * the result is ignored.
     */
    public void scanMediaFiles(String[] files)
    {
        MediaScannerConnection.scanFile(this.activity,files,null,new MediaScannerConnection.OnScanCompletedListener()
        {
            public void onScanCompleted(String s,Uri uri)
            {
            }
        });
    }

    /**
     * Does nothing; the camera is released through releaseCamera and the surface callbacks.
     */
    public void onPause()
    {
    }

    /**
     * Turns one raw preview frame into a bitmap by compressing it to JPEG at quality 90 and
     * decoding that, rotates or mirrors it, stores it in latestBitmap and shows it on the
     * activity's paused screen.
     */
    private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback()
    {
        @Override
        public void onPreviewFrame(byte[] bytes,Camera camera)
        {
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = parameters.getPreviewSize();
            // The frame is read in the camera's current preview format and size; null strides mean
            // the rows are tightly packed.
            YuvImage image = new YuvImage(bytes,parameters.getPreviewFormat(),size.width,size.height,null);
            ByteArrayOutputStream stream = new ByteArrayOutputStream(bytes.length);

            // If compression fails the frame is dropped silently and the paused screen is not
            // shown.
            if (!image.compressToJpeg(new Rect(0,0,image.getWidth(),image.getHeight()),90,stream))
                return;

            byte[] jpegBytes = stream.toByteArray();
            Bitmap bitmap = BitmapFactory.decodeByteArray(jpegBytes,0,jpegBytes.length);
            Matrix matrix = new Matrix();
            int cameraSetting = Integer.valueOf(activity.appSettings.cameraChoice.value);

            // With the front setting and mirror mode 1, the frame is mirrored and then turned like the
            // live preview. With any other facing, setRotate replaces the matrix with a fixed ±90
            // taken from the stored orientation.
            if (cameraSetting == 1)
            {
                if (activity.appSettings.mirrorMode == 1)
                {
                    matrix.preScale(-1.0f,1.0f);
                    matrix.postRotate(displayOrientation);
                }
                else
                {
                    // Orientations 1 and 3 rotate by +90, 6 and 8 by -90, and any other value
                    // leaves the frame unrotated.
                    if (orientation == ExifInterface.ORIENTATION_NORMAL || orientation == ExifInterface.ORIENTATION_ROTATE_180)
                        matrix.setRotate(90);
                    else if (orientation == ExifInterface.ORIENTATION_ROTATE_270 || orientation == ExifInterface.ORIENTATION_ROTATE_90)
                        matrix.setRotate(-90);
                }
            }
            else
                matrix.postRotate(displayOrientation);

            // The lock covers only the assignment; the image view below reads latestBitmap outside
            // it.
            synchronized (bitmapLock)
            {
                latestBitmap = Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),matrix,true);
            }

            // The frame is shown and its layout made visible before MSG_SHOW_PAUSED_SCREEN is
            // posted 10 ms later.
            activity.pausedImageView.setImageBitmap(latestBitmap);
            activity.pausedImageView.setMaxZoom(4);
            activity.pausedScreenLayout.setVisibility(View.VISIBLE);
            Message message = activity.messageHandler.obtainMessage();
            message.what = MainActivity.MSG_SHOW_PAUSED_SCREEN;
            message.arg1 = 0;
            message.arg2 = 0;
            activity.messageHandler.sendMessageDelayed(message,10);
        }
    };

    /**
     * Stores the orientation that previewCallback reads and asks for the next preview frame only,
     * since a one-shot callback is cleared after one frame; with no camera open nothing happens.
     */
    public void requestPreviewFrame(int newOrientation)
    {
        orientation = newOrientation;

        if (this.camera != null)
            this.camera.setOneShotPreviewCallback(previewCallback);
    }

    /**
     * Picks the preview size, the on-screen view size and both picture sizes for the open camera,
     * all as long × short so device orientation does not matter. With no camera open it only
     * measures the screen.
     */
    public void updatePreviewSize()
    {
        DisplayMetrics displayMetrics = activity.displayMetrics;

        if (displayMetrics.widthPixels >= displayMetrics.heightPixels)
        {
            this.screenLongSide = displayMetrics.widthPixels;
            this.screenShortSide = displayMetrics.heightPixels;
        }
        else
        {
            this.screenLongSide = displayMetrics.heightPixels;
            this.screenShortSide = displayMetrics.widthPixels;
        }

        // Ratios are compared with exact float equality, so only sizes with the same reduced ratio
        // match; 1920/1080 and 1280/720 both round to the same float.
        float screenAspectRatio = (float) this.screenLongSide / (float) this.screenShortSide;
        float foundAspectRatio = 0.0f;

        if (this.camera != null)
        {
            boolean found = false;
            Camera.Parameters parameters = this.camera.getParameters();
            List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();

            // Prefer the largest preview size with exactly the screen's aspect ratio
            for (Iterator<Camera.Size> i = previewSizes.iterator(); i.hasNext();)
            {
                Camera.Size size = i.next();
                int longSide;
                int shortSide;

                if (size.width >= size.height)
                {
                    longSide = size.width;
                    shortSide = size.height;
                }
                else
                {
                    longSide = size.height;
                    shortSide = size.width;
                }

                float aspectRatio = (float) longSide / (float) shortSide;

                // Example: a 1920×1080 screen offered 1280×720 and 1920×1080 takes 1920×1080, the
                // larger long side of the two exact matches.
                if (aspectRatio == screenAspectRatio)
                {
                    if (found)
                    {
                        if (this.previewLongSide < longSide)
                        {
                            this.previewLongSide = longSide;
                            this.previewShortSide = shortSide;
                        }
                    }
                    else
                    {
                        this.previewLongSide = longSide;
                        this.previewShortSide = shortSide;
                    }

                    found = true;
                }
            }

            // Otherwise take the closest aspect ratio, larger size on ties
            if (!found)
            {
                for (Iterator<Camera.Size> i = previewSizes.iterator(); i.hasNext();)
                {
                    Camera.Size size = i.next();
                    int longSide;
                    int shortSide;

                    if (size.width >= size.height)
                    {
                        longSide = size.width;
                        shortSide = size.height;
                    }
                    else
                    {
                        longSide = size.height;
                        shortSide = size.width;
                    }

                    float aspectRatio = (float) longSide / (float) shortSide;

                    // Square sizes are skipped. Example: a 2160×1080 screen (ratio 2.0) offered
                    // 1920×1080 (1.78) and 1440×1080 (1.33) picks 1920×1080, gap 0.22 against
                    // 0.67.
                    if (longSide != shortSide)
                    {
                        float aspectGapScreen = Math.abs(screenAspectRatio - aspectRatio);
                        float aspectGapFound = Math.abs(screenAspectRatio - foundAspectRatio);

                        if (found)
                        {
                            if (aspectGapScreen < aspectGapFound)
                            {
                                this.previewLongSide = longSide;
                                this.previewShortSide = shortSide;
                                foundAspectRatio = aspectRatio;
                            }
                            else if (aspectGapScreen == aspectGapFound && this.previewLongSide < longSide)
                            {
                                this.previewLongSide = longSide;
                                this.previewShortSide = shortSide;
                                foundAspectRatio = aspectRatio;
                            }
                        }
                        else
                        {
                            this.previewLongSide = longSide;
                            this.previewShortSide = shortSide;
                            foundAspectRatio = aspectRatio;
                        }

                        found = true;
                    }
                }
            }

            // If the camera lists only square sizes, nothing is found and the earlier preview size
            // fields are kept.
            float previewAspectRatio = (float) this.previewLongSide / (float) this.previewShortSide;

            // The view keeps the preview's ratio: it fills the screen's short side when the
            // preview is narrower than the screen, and the long side otherwise.
            if (previewAspectRatio == screenAspectRatio)
            {
                this.viewWidth = this.screenLongSide;
                this.viewHeight = this.screenShortSide;
            }
            else if (previewAspectRatio < screenAspectRatio)
            {
                // Example: a 2160×1080 screen with preview 1920×1080 gives viewHeight 1080 and
                // viewWidth 1920*1080/1080 = 1920.
                this.viewHeight = this.screenShortSide;
                this.viewWidth = (int) ((float) this.previewLongSide * this.viewHeight / this.previewShortSide);
            }
            else
            {
                // Example: a 1920×1080 screen with preview 1440×720 (ratio 2.0) gives viewWidth
                // 1920 and viewHeight 720*1920/1440 = 960.
                this.viewWidth = this.screenLongSide;
                this.viewHeight = (int) ((float) this.previewShortSide * this.viewWidth / this.previewLongSide);
            }

            // Picture sizes are matched to the chosen preview ratio, not the screen ratio, and
            // only sizes whose area is at most maxPictureArea are considered.
            List<Camera.Size> pictureSizes = parameters.getSupportedPictureSizes();
            found = false;

            for (Iterator<Camera.Size> i = pictureSizes.iterator(); i.hasNext();)
            {
                Camera.Size size = i.next();
                int longSide;
                int shortSide;

                if (size.width >= size.height)
                {
                    longSide = size.width;
                    shortSide = size.height;
                }
                else
                {
                    longSide = size.height;
                    shortSide = size.width;
                }

                int area = longSide * shortSide;

                // maxPictureArea comes from the activity; sizes above it are ignored in all three
                // picture passes.
                if (area <= this.activity.maxPictureArea)
                {
                    // Only an exact match with the preview ratio counts here, and the larger long
                    // side wins.
                    if ((float) longSide / (float) shortSide == previewAspectRatio)
                    {
                        if (found)
                        {
                            if (this.pictureLongSide < longSide)
                            {
                                this.pictureLongSide = longSide;
                                this.pictureShortSide = shortSide;
                            }
                        }
                        else
                        {
                            this.pictureLongSide = longSide;
                            this.pictureShortSide = shortSide;
                        }

                        found = true;
                    }
                }
            }

            // Same closest-ratio rule as the preview fallback, measured against the preview ratio.
            // foundAspectRatio may still hold the preview fallback's value, but found was reset,
            // so the first qualifying size is taken anyway. If none qualifies, the earlier picture
            // size stays, 0 on first use.
            if (!found)
            {
                for (Iterator<Camera.Size> i = pictureSizes.iterator(); i.hasNext();)
                {
                    Camera.Size size = i.next();
                    int longSide;
                    int shortSide;

                    if (size.width >= size.height)
                    {
                        longSide = size.width;
                        shortSide = size.height;
                    }
                    else
                    {
                        longSide = size.height;
                        shortSide = size.width;
                    }

                    int area = longSide * shortSide;

                    if (area <= this.activity.maxPictureArea)
                    {
                        float aspectRatio = (float) longSide / (float) shortSide;

                        if (longSide != shortSide)
                        {
                            float aspectGapScreen = Math.abs(previewAspectRatio - aspectRatio);
                            float aspectGapFound = Math.abs(previewAspectRatio - foundAspectRatio);

                            if (found)
                            {
                                if (aspectGapScreen < aspectGapFound)
                                {
                                    this.pictureLongSide = longSide;
                                    this.pictureShortSide = shortSide;
                                    foundAspectRatio = aspectRatio;
                                }
                                else if (aspectGapScreen == aspectGapFound && this.pictureLongSide < longSide)
                                {
                                    this.pictureLongSide = longSide;
                                    this.pictureShortSide = shortSide;
                                    foundAspectRatio = aspectRatio;
                                }
                            }
                            else
                            {
                                this.pictureLongSide = longSide;
                                this.pictureShortSide = shortSide;
                                foundAspectRatio = aspectRatio;
                            }

                            found = true;
                        }
                    }
                }
            }

            // Largest non-square picture size within the area limit, regardless of aspect ratio,
            // among this camera's sizes only
            this.maxPictureLongSide = 0;
            this.maxPictureShortSide = 0;

            for (Iterator<Camera.Size> i = pictureSizes.iterator(); i.hasNext();)
            {
                Camera.Size size = i.next();
                int longSide;
                int shortSide;

                if (size.width >= size.height)
                {
                    longSide = size.width;
                    shortSide = size.height;
                }
                else
                {
                    longSide = size.height;
                    shortSide = size.width;
                }

                int area = longSide * shortSide;

                if (area <= this.activity.maxPictureArea)
                {
                    if (longSide != shortSide)
                    {
                        // Ties on the long side keep the size listed first.
                        if (this.maxPictureLongSide < longSide)
                        {
                            this.maxPictureLongSide = longSide;
                            this.maxPictureShortSide = shortSide;
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies the open camera's exposure range and zoom data into the activity, then reselects
     * sizes through updatePreviewSize; startPreview relies on the zoomLevels and sizes filled
     * here.
     */
    public void loadCameraParameters()
    {
        if (this.camera != null)
        {
            Camera.Parameters parameters = this.camera.getParameters();
            activity.exposureMin = parameters.getMinExposureCompensation();
            activity.exposureMax = parameters.getMaxExposureCompensation();
            activity.zoomSupported = parameters.isZoomSupported();

            if (activity.zoomSupported)
            {
                activity.zoomValue = parameters.getZoom();
                activity.zoomMax = parameters.getMaxZoom();
                List<Integer> zoomRatios = parameters.getZoomRatios();

                // zoomMax is capped at the last index of the ratio list so the loop below stays
                // inside it; e.g. a max zoom of 30 with 21 ratios gives zoomMax 20.
                if (activity.zoomMax != (zoomRatios.size() - 1) && activity.zoomMax > (zoomRatios.size() - 1))
                    activity.zoomMax = zoomRatios.size() - 1;

                activity.zoomLevels.clear();

                for (int i = 0; i <= activity.zoomMax; ++i)
                {
                    // Ratios are given in hundredths, so 100 becomes 1.0 and 250 becomes 2.5.
                    float zoomRatio = zoomRatios.get(i) / 100.0f;
                    activity.zoomLevels.add(zoomRatio);
                }
            }

            updatePreviewSize();
        }
    }

    @SuppressLint("NewApi")
    public void detectCameras()
    {
        // cameraStatus stays -1 only if no camera reports back or front facing. cameraId ends as
        // the index of the last front camera.
        this.activity.cameraStatus = -1;

        if (this.sdkVersion >= Build.VERSION_CODES.GINGERBREAD)
        {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

            for (int cameraIndex = 0; cameraIndex < Camera.getNumberOfCameras(); ++cameraIndex)
            {
                Camera.getCameraInfo(cameraIndex,cameraInfo);

                // hasBackCamera and hasFrontCamera are only ever set to true here, never back to
                // false.
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
                {
                    this.activity.cameraStatus = 0;
                    activity.hasBackCamera = true;
                }

                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                {
                    this.cameraId = cameraIndex;
                    this.activity.cameraStatus = 0;
                    activity.hasFrontCamera = true;
                }
            }
        }
    }

    public boolean isCameraReleased()
    {
        return this.camera == null;
    }

    /**
     * Restarts an open camera's preview with the current mirror settings without reopening it or
     * changing its parameters; with no camera nothing happens.
     */
    public void resumePreview()
    {
        if (this.camera != null)
        {
            this.applyTransform(this.activity.appSettings.mirrorMode,this.activity.cameraRotation,this.activity.bulbMode);
            this.camera.startPreview();
            this.previewing = true;
        }
    }

    /**
     * Reads the zoom index from the camera on each call; 0 when no camera is open.
     */
    public int getZoom()
    {
        if (this.camera != null)
            return this.camera.getParameters().getZoom();

        return 0;
    }

    /**
     * Marks the surface ready after starting, as onSurfaceTextureAvailable does.
     */
    public void startPreviewOnSurface()
    {
        this.startPreview(null);
        this.surfaceReady = true;
    }

    /**
     * Has the same effect as onSurfaceTextureDestroyed but can be called directly.
     */
    public void releaseSurface()
    {
        this.releaseCamera();
        this.surfaceReady = false;
    }

    /**
     * Stops the preview if it runs, unregisters the surface listener and releases the camera, all
     * under the lock shared with startPreview; any exception is swallowed.
     */
    public void releaseCamera()
    {
        synchronized (this)
        {
            try
            {
                if (this.camera != null)
                {
                    if (this.previewing)
                    {
                        // previewing is cleared before stopPreview, so it reads false even if
                        // stopPreview throws.
                        this.previewing = false;
                        this.camera.stopPreview();
                    }

                    this.setSurfaceTextureListener(null);
                    this.camera.release();
                    this.camera = null;
                }
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Starts the preview once the texture exists; startPreview takes the texture from the view
     * itself.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface,int width,int height)
    {
        this.startPreview(surface);
        this.surfaceReady = true;
    }

    /**
     * Returning true lets the TextureView release the SurfaceTexture itself.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
    {
        this.releaseCamera();
        this.surfaceReady = false;
        return true;
    }

    /**
     * A size change reopens the camera only when its parameters can no longer be read; otherwise
     * the running preview is left as it is and no new sizes are picked.
     */
    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface,int width,int height)
    {
        if (this.surfaceReady)
        {
            if (this.camera != null)
            {
                Camera.Parameters parameters = null;
                boolean readParametersException = false;

                try
                {
                    parameters = this.camera.getParameters();
                }
                catch (RuntimeException e)
                {
                    readParametersException = true;
                }

                if (parameters == null || readParametersException == true)
                {
                    // Releases directly rather than through releaseCamera, so the surface listener
                    // stays registered; startPreview then opens a fresh camera.
                    this.camera.release();
                    this.camera = null;
                    this.startPreview(surface);
                }
            }
        }
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface)
    {
    }

    /**
     * Expects an absolute compensation index such as min + progress, the form startPreview uses;
     * if setParameters rejects it with a RuntimeException, that is ignored.
     */
    public void setExposure(int exposure)
    {
        if (this.camera != null)
        {
            try
            {
                Camera.Parameters parameters = this.camera.getParameters();
                parameters.setExposureCompensation(exposure);
                this.camera.setParameters(parameters);
            }
            catch (RuntimeException e)
            {
            }
        }
    }

    /**
     * Must run before the camera methods, which read settings and views from the activity without
     * null checks.
     */
    public void setMainActivity(MainActivity activity)
    {
        this.activity = activity;
    }

    /**
     * Sets the rotation the camera records for captured JPEGs; unlike setExposure and setZoom, a
     * failure here is not caught.
     */
    public void setRotation(int rotation)
    {
        if (this.camera != null)
        {
            Camera.Parameters parameters = this.camera.getParameters();
            parameters.setRotation(rotation);
            this.camera.setParameters(parameters);
        }
    }

    /**
     * level is a zoom index from 0 to zoomMax; if setParameters rejects it with a
     * RuntimeException, that is ignored.
     */
    public void setZoom(int level)
    {
        if (this.camera != null)
        {
            try
            {
                Camera.Parameters parameters = this.camera.getParameters();
                parameters.setZoom(level);
                this.camera.setParameters(parameters);
            }
            catch (RuntimeException e)
            {
            }
        }
    }
}
