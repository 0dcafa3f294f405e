// Host preparation: does on the Robolectric host the part a phone does for the app (mounted
// storage, granted permissions, a front camera, the media database, the preview surface, the
// screen), and helpers to wait for the app's background work. Used by Launcher and every test.
package com.calletor.camera.jkpmirrorcamera;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.support.v4.content.FileProvider;
import android.os.Environment;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;
import android.view.TextureView;

import com.calletor.camera.jkpmirrorcamera.activity.MainActivity;
import com.calletor.camera.jkpmirrorcamera.host.MediaStoreProvider;
import com.calletor.camera.jkpmirrorcamera.host.StandInCamera;
import com.calletor.camera.jkpmirrorcamera.host.StandInMediaScanner;
import com.calletor.camera.jkpmirrorcamera.host.StandInYuvImage;
import com.calletor.camera.jkpmirrorcamera.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host's part of running the app, as static helpers. Call {@link #prepare()} first in every
 * test (it also resets the camera stand-in, so set a scene after it).
 */
public final class Host
{
    /** The permissions a user grants the app on a phone. */
    public static final String[] PERMISSIONS = {
        Manifest.permission.CAMERA,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /** The front camera's sensor orientation, as on most phones. */
    public static final int FRONT_CAMERA_ORIENTATION = 270;

    /**
     * Each time step moves the main looper's clock 10 ms and then sleeps 10 ms of real time, so a
     * 1000 ms wait takes about 100 steps.
     */
    private static final long STEP_MS = 10;

    /**
     * Replaced by every prepare call, and null before the first one.
     */
    private static MediaStoreProvider mediaProvider;

    /**
     * Only static helpers; no instances are made.
     */
    private Host()
    {
    }

    // ---------------------------------------------------------------- phone state

    /**
     * A phone ready for the app: external storage mounted, CAMERA / WRITE_EXTERNAL_STORAGE /
     * READ_EXTERNAL_STORAGE granted, one front camera (id 0, orientation 270) showing the default
     * scene, and an empty media database at authority "media".
     */
    public static void prepare()
    {
        // Checked first, so a misconfigured host fails with the lines it needs before any phone
        // state is changed.
        checkHostConfig();
        Application app = RuntimeEnvironment.getApplication();
        // Reporting the storage as mounted makes external storage state checks succeed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // On a phone the public folders (DCIM, Pictures) and the app's external files folder lie
        // inside the external storage folder; Robolectric roots that folder apart ("external-cache").
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        // FileProvider keeps, in a static map, the folders of the first test that used it; every
        // test has fresh folders.
        try
        {
            // sCache is a private field read by reflection. If no field of that name exists,
            // prepare fails with the IllegalStateException below rather than running with folders
            // left over from an earlier test.
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?,?>) cache.get(null)).clear();
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException("FileProvider's folder cache not found",e);
        }
        // Granting at runtime makes permission checks pass without any permission dialog being
        // shown.
        shadowOf(app).grantPermissions(PERMISSIONS);

        // The camera state is cleared, then only camera 0 (front) is registered. A test that wants
        // more cameras calls addCamera after prepare.
        StandInCamera.reset();
        ShadowCamera.clearCameraInfo();
        addCamera(0,Camera.CameraInfo.CAMERA_FACING_FRONT,FRONT_CAMERA_ORIENTATION);

        // A new provider instance is registered under AUTHORITY on each call, so every test starts
        // with an empty media database.
        mediaProvider = Robolectric.setupContentProvider(MediaStoreProvider.class,MediaStoreProvider.AUTHORITY);

        // Config's default folders are built once per class loader, from the first test's
        // storage; every test has a fresh storage folder.
        Config.cameraFolder = new File(FileUtil.getDcimDirectory(),new File(Config.cameraFolder).getName()).getPath();
        // Only the last path element of each folder is kept and moved under this test's DCIM or
        // Pictures folder, so a name set by the first test survives while its parent changes.
        Config.backupFolder = new File(FileUtil.getPicturesDirectory(),new File(Config.backupFolder).getName()).getPath();
    }

    /** Adds (or replaces) a camera the phone has. */
    public static void addCamera(int id,int facing,int orientation)
    {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        // Reports that this camera can turn its shutter sound off.
        info.canDisableShutterSound = true;
        // An id already registered is overwritten, which is how a test changes camera 0's facing
        // or orientation.
        ShadowCamera.addCameraInfo(id,info);
    }

    /** The media database registered by {@link #prepare()}. */
    public static MediaStoreProvider mediaProvider()
    {
        // Tests read the rows the app wrote through this instance.
        return mediaProvider;
    }

    /** The phone's external storage folder (a fresh temporary folder for each test). */
    public static File externalStorage()
    {
        return Environment.getExternalStorageDirectory();
    }

    /**
     * Fails with the robolectric.properties lines to add when the stand-ins or NATIVE graphics
     * are not configured.
     */
    public static void checkHostConfig()
    {
        List<String> missing = new ArrayList<String>();
        // Reads the graphics mode in effect for the running test, whether it was set in properties
        // or by annotation.
        GraphicsMode.Mode mode = ConfigurationRegistry.get(GraphicsMode.Mode.class);
        if (mode != GraphicsMode.Mode.NATIVE)
            missing.add("graphicsMode=NATIVE (now " + mode + ")");
        // With no Config available, the shadow list stays empty and every required shadow is
        // reported below.
        org.robolectric.annotation.Config config = ConfigurationRegistry.get(org.robolectric.annotation.Config.class);
        // Config's classes come from the class loader outside the sandbox: compare by name.
        List<String> shadows = new ArrayList<String>();
        if (config != null)
        {
            for (Class<?> c : config.shadows())
                shadows.add(c.getName());
        }
        for (Class<?> c : new Class<?>[]{ StandInCamera.class,StandInYuvImage.class,StandInMediaScanner.class })
        {
            // Comparing names works across class loaders, where a reference comparison of Class
            // objects would fail.
            if (!shadows.contains(c.getName()))
                missing.add("shadows=... " + c.getName());
        }
        // All missing settings are collected first, so one failure reports every line that has to
        // be added.
        if (!missing.isEmpty())
            throw new IllegalStateException("src/test/resources/robolectric.properties lacks: " + missing);
    }

    // ---------------------------------------------------------------- start

    /** The intent the phone's home screen sends: the manifest's MAIN / LAUNCHER activity. */
    public static Intent launcherIntent()
    {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // When the package manager gives no launch intent, the manifest's activities are queried
        // directly and the first MAIN/LAUNCHER match is used.
        if (intent == null)
        {
            Intent query = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(query,0);
            if (found.isEmpty())
                throw new AssertionError("the manifest declares no MAIN/LAUNCHER activity");
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(found.get(0).activityInfo.packageName,found.get(0).activityInfo.name);
        }
        // Adds the same task flags a launcher sends, so the activity sees an intent like the one
        // on a phone.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        return intent;
    }

    /**
     * Builds the launcher activity from {@link #launcherIntent()} and runs it to resumed and
     * visible (create, start, post-create, resume, visible), then idles the main looper.
     */
    public static ActivityController<MainActivity> launchController()
    {
        Intent intent = launcherIntent();
        // An intent without a component gives null here, and the check below then fails naming
        // null as the launcher activity.
        String launched = intent.getComponent() == null ? null : intent.getComponent().getClassName();
        if (!MainActivity.class.getName().equals(launched))
            throw new AssertionError("launcher activity is " + launched + ", expected " + MainActivity.class.getName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,intent).setup();
        // The looper is paused, so work the activity posted during setup runs only at this idle.
        idle();
        return controller;
    }

    /** {@link #launchController()}.get(). */
    public static MainActivity launch()
    {
        return launchController().get();
    }

    // ---------------------------------------------------------------- preview surface

    /**
     * Gives the activity's camera preview view (R.id.surface_camera) its surface, as a phone's
     * window does once the view is on screen; see {@link #surfaceReady(TextureView)}.
     */
    public static SurfaceTexture surfaceReady(Activity activity)
    {
        TextureView view = (TextureView) activity.findViewById(R.id.surface_camera);
        if (view == null)
            throw new AssertionError("no R.id.surface_camera in " + activity);
        return surfaceReady(view);
    }

    /**
     * Robolectric never makes a TextureView's surface available. This creates a SurfaceTexture,
     * sets it on the view (so isAvailable() and getSurfaceTexture() see it), tells the view's
     * SurfaceTextureListener onSurfaceTextureAvailable(texture, width, height) with the view's
     * size (the display size before layout), and idles the main looper. A view that already has
     * a surface keeps it and the listener is not called again, as on a phone.
     */
    public static SurfaceTexture surfaceReady(TextureView view)
    {
        DisplayMetrics dm = view.getResources().getDisplayMetrics();
        // Before layout the view is 0x0, so the display size stands in, for example 1080x1920 on a
        // portrait screen.
        int w = view.getWidth() > 0 ? view.getWidth() : dm.widthPixels;
        int h = view.getHeight() > 0 ? view.getHeight() : dm.heightPixels;
        SurfaceTexture texture = view.getSurfaceTexture();
        if (texture == null)
        {
            texture = new SurfaceTexture(0);
            // Gives the texture the view's size, so a camera rendering into it gets that buffer
            // size.
            texture.setDefaultBufferSize(w,h);
            view.setSurfaceTexture(texture);
            // With no listener, the view gets its surface and nothing is told about it.
            TextureView.SurfaceTextureListener listener = view.getSurfaceTextureListener();
            if (listener != null)
                listener.onSurfaceTextureAvailable(texture,w,h);
        }
        // Idles even when the view already had a surface, so posted work runs in both cases.
        idle();
        return texture;
    }

    // ---------------------------------------------------------------- time and background work

    /** Runs what is due on the main looper now (Robolectric's looper is PAUSED: nothing runs by itself). */
    public static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the main looper's clock on by ms, running what falls due (delayed messages, timers). */
    public static void advance(long ms)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Lets time pass (main looper clock and real time, 10 ms a step) until the condition holds;
     * fails after timeoutMs of real time. Background threads (AsyncTask) run meanwhile and their
     * results posted to the main looper are delivered.
     */
    public static void waitUntil(String what,BooleanSupplier condition,long timeoutMs)
    {
        // The deadline is measured in real time, not on the looper's clock, so slow background
        // threads cannot stretch it.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true)
        {
            // Advancing before checking means the condition sees the effect of each step; a
            // condition that is already true still costs one 10 ms step.
            advance(STEP_MS);
            if (condition.getAsBoolean())
                return;
            // Checked after the condition, so a condition that becomes true on the last step still
            // passes.
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out after " + timeoutMs + " ms waiting for " + what);
            // The real sleep gives background threads time to progress between looper steps.
            sleep(STEP_MS);
        }
    }

    /**
     * Lets ms of time pass as on a phone left alone: the main looper clock moves on 10 ms a step
     * (delayed messages, animations and timers run) while real time passes too, so background
     * threads keep pace.
     */
    public static void letTimePass(long ms)
    {
        // The step count rounds up: 25 ms runs three steps, at 0, 10 and 20, so the looper clock
        // moves 30 ms.
        for (long passed = 0; passed < ms; passed += STEP_MS)
        {
            advance(STEP_MS);
            sleep(STEP_MS);
        }
    }

    /**
     * Waits until no AsyncTask is queued or running and the main looper has nothing due (so every
     * onPostExecute has run), letting time pass as {@link #waitUntil} does.
     */
    public static void waitForBackground(long timeoutMs)
    {
        // A one-element array, so the lambda can keep a count across calls.
        final int[] quietSteps = { 0 };
        waitUntil("background work (AsyncTask) to finish",() ->
        {
            boolean quiet = asyncTasksIdle() && shadowOf(Looper.getMainLooper()).isIdle();
            quietSteps[0] = quiet ? quietSteps[0] + 1 : 0;
            // Three quiet checks in a row are needed, about 30 ms. A task started by another
            // task's onPostExecute makes a check busy again and resets the count to zero.
            return quietSteps[0] >= 3;
        },timeoutMs);
    }

    /** True when AsyncTask's serial queue and thread pool have no task queued or running. */
    public static boolean asyncTasksIdle()
    {
        Executor pool = AsyncTask.THREAD_POOL_EXECUTOR;
        if (pool instanceof ThreadPoolExecutor)
        {
            ThreadPoolExecutor tpe = (ThreadPoolExecutor) pool;
            // ThreadPoolExecutor's active count is approximate, which is why waitForBackground
            // asks for several quiet checks in a row.
            if (tpe.getActiveCount() > 0 || !tpe.getQueue().isEmpty())
                return false;
        }
        Object serial = AsyncTask.SERIAL_EXECUTOR;
        try
        {
            // mTasks and mActive are private fields of AsyncTask's serial executor, read by
            // reflection.
            Field tasks = serial.getClass().getDeclaredField("mTasks");
            tasks.setAccessible(true);
            Field active = serial.getClass().getDeclaredField("mActive");
            active.setAccessible(true);
            // Both fields are read while holding the executor's lock, so the queue and the active
            // task are looked at together.
            synchronized (serial)
            {
                ArrayDeque<?> queue = (ArrayDeque<?>) tasks.get(serial);
                if (active.get(serial) != null || !queue.isEmpty())
                    return false;
            }
        }
        catch (ReflectiveOperationException e)
        {
            // Another SerialExecutor layout: the thread pool check above has to do.
        }
        // Also reached when the reflective fields are absent, in which case only the thread pool
        // was checked.
        return true;
    }

    private static void sleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
            // The interrupt flag is set again before failing, so callers further up can still see
            // it.
            Thread.currentThread().interrupt();
            throw new AssertionError("interrupted");
        }
    }

    // ---------------------------------------------------------------- screen

    /**
     * What the activity's window shows, drawn into a Bitmap at the window size (measured and laid
     * out at the display size first if it never was). A TextureView fed by the camera stand-in
     * shows the camera's preview (scene mirrored for a front camera, turned by the display
     * orientation, stretched to the view and then the view's setTransform matrix), with the
     * views drawn after it on top, as a phone composes it. Needs NATIVE graphics.
     */
    public static Bitmap drawScreen(Activity activity)
    {
        View root = activity.getWindow().getDecorView();
        // A window that was never laid out has a 0x0 size, so it is first measured and laid out
        // exactly at the display size.
        if (root.getWidth() <= 0 || root.getHeight() <= 0)
        {
            DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            root.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels,View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(dm.heightPixels,View.MeasureSpec.EXACTLY));
            root.layout(0,0,dm.widthPixels,dm.heightPixels);
        }
        // A fresh ARGB_8888 bitmap starts fully transparent, so areas nobody draws stay
        // transparent.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(),root.getHeight(),Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        List<TextureView> previews = new ArrayList<TextureView>();
        collectPreviews(root,previews);
        // Without a preview fed by an open, previewing camera, a plain software draw of the tree
        // is enough.
        if (previews.isEmpty())
            root.draw(canvas);
        else
            drawComposed(root,canvas,previews);
        return bitmap;
    }

    /** Writes {@link #drawScreen(Activity)} as a PNG file and returns it. */
    public static File screenshot(Activity activity,File png) throws IOException
    {
        Bitmap bitmap = drawScreen(activity);
        // The absolute form gives a relative file name a parent folder to create.
        File parent = png.getAbsoluteFile().getParentFile();
        if (parent != null)
            parent.mkdirs();
        OutputStream out = new FileOutputStream(png);
        try
        {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            if (!bitmap.compress(Bitmap.CompressFormat.PNG,100,out))
                throw new IOException("PNG encoding failed");
        }
        finally
        {
            // The stream is closed in finally, so it is also closed when encoding fails.
            out.close();
        }
        return png;
    }

    /**
     * A short tree of the views on screen (those shown): class, id name, bounds in the window,
     * text of text views, checked state of checkable ones. Hidden subtrees are left out.
     */
    public static String describeScreen(Activity activity)
    {
        StringBuilder sb = new StringBuilder();
        describe(activity.getWindow().getDecorView(),0,sb);
        return sb.toString();
    }

    private static void describe(View view,int depth,StringBuilder sb)
    {
        // Views that are invisible or gone are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE)
            return;
        for (int i = 0; i < depth; i++)
            sb.append("  ");
        // Anonymous classes have an empty simple name, so the full class name is printed for them
        // instead.
        sb.append(view.getClass().getSimpleName().isEmpty() ? view.getClass().getName() : view.getClass().getSimpleName());
        String id = idName(view);
        if (id != null)
            sb.append(" #").append(id);
        int[] loc = new int[2];
        // Positions are given in window coordinates, so bounds in different branches of the tree
        // can be compared directly.
        view.getLocationInWindow(loc);
        sb.append(" [").append(loc[0]).append(',').append(loc[1]).append(' ')
            .append(view.getWidth()).append('x').append(view.getHeight()).append(']');
        if (view instanceof TextView)
        {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0)
                sb.append(" \"").append(text.toString().replace('\n',' ')).append('"');
        }
        if (view instanceof Checkable)
            sb.append(((Checkable) view).isChecked() ? " checked" : " unchecked");
        if (!view.isEnabled())
            sb.append(" disabled");
        if (view instanceof TextureView)
            sb.append(((TextureView) view).isAvailable() ? " surface:available" : " surface:none");
        sb.append('\n');
        if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                describe(group.getChildAt(i),depth + 1,sb);
        }
    }

    private static String idName(View view)
    {
        // Views without an id get no "#" part at all.
        if (view.getId() == View.NO_ID)
            return null;
        try
        {
            return view.getResources().getResourceEntryName(view.getId());
        }
        catch (RuntimeException e)
        {
            // An id with no resource entry is printed in hex, for example id 255 as 0xff.
            return "0x" + Integer.toHexString(view.getId());
        }
    }

    private static void collectPreviews(View view,List<TextureView> out)
    {
        // A hidden subtree cannot show a preview, so it is not searched.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextureView)
        {
            // Only a TextureView currently fed by a camera is collected; a TextureView has no
            // children, so the search stops here either way.
            if (cameraFeeding((TextureView) view) != null)
                out.add((TextureView) view);
            return;
        }
        if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                collectPreviews(group.getChildAt(i),out);
        }
    }

    private static StandInCamera cameraFeeding(TextureView view)
    {
        SurfaceTexture texture = view.getSurfaceTexture();
        if (texture == null)
            return null;
        for (StandInCamera camera : StandInCamera.openCameras())
        {
            // Matched by object identity of the SurfaceTexture, and only while that camera is
            // previewing into it.
            if (camera.getPreviewTexture() == texture && camera.isPreviewing())
                return camera;
        }
        return null;
    }

    private static boolean containsPreview(View view,List<TextureView> previews)
    {
        for (TextureView t : previews)
        {
            // Walks from each preview up through its ancestors; the top view's parent is not a
            // View, which ends the walk.
            for (View v = t; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null)
            {
                if (v == view)
                    return true;
            }
        }
        return false;
    }

    /**
     * Software drawing of the tree, in the order ViewGroup.dispatchDraw uses, where a group that
     * holds a camera preview is opened up so that the preview is painted at its place in the
     * order (a software Canvas draws nothing for a TextureView).
     */
    private static void drawComposed(View view,Canvas canvas,List<TextureView> previews)
    {
        // A software canvas draws nothing for a TextureView, so the camera frame is painted in its
        // place.
        if (view instanceof TextureView && previews.contains(view))
        {
            drawPreview((TextureView) view,canvas);
            return;
        }
        // A subtree without any preview is drawn the usual way, in a single call.
        if (!(view instanceof ViewGroup) || !containsPreview(view,previews))
        {
            view.draw(canvas);
            return;
        }
        ViewGroup group = (ViewGroup) view;
        Drawable background = group.getBackground();
        if (background != null)
        {
            // The background stays put while the content scrolls, as View.drawBackground does.
            int save = canvas.save();
            // Undoes the scroll that the caller applied, so the background stays at the group's
            // own bounds.
            canvas.translate(group.getScrollX(),group.getScrollY());
            background.setBounds(0,0,group.getWidth(),group.getHeight());
            background.draw(canvas);
            canvas.restoreToCount(save);
        }
        List<View> children = new ArrayList<View>();
        for (int i = 0; i < group.getChildCount(); i++)
            children.add(group.getChildAt(i));
        // Children with a Z (elevation / translationZ) are drawn in Z order, as ViewGroup does.
        Collections.sort(children,new Comparator<View>()
        {
            @Override
            public int compare(View a,View b)
            {
                return Float.compare(a.getZ(),b.getZ());
            }
        });
        for (View child : children)
        {
            // Invisible and fully transparent children are skipped without drawing anything.
            if (child.getVisibility() != View.VISIBLE || child.getAlpha() <= 0f)
                continue;
            int save = canvas.save();
            // The steps follow View's own order: move to the child's position, apply its transform
            // matrix, clip to its bounds, add an alpha layer, then shift by its scroll.
            canvas.translate(child.getLeft(),child.getTop());
            Matrix m = child.getMatrix();
            if (!m.isIdentity())
                canvas.concat(m);
            canvas.clipRect(0,0,child.getWidth(),child.getHeight());
            if (child.getAlpha() < 1f)
                canvas.saveLayerAlpha(0,0,child.getWidth(),child.getHeight(),Math.round(child.getAlpha() * 255));
            canvas.translate(-child.getScrollX(),-child.getScrollY());
            drawComposed(child,canvas,previews);
            // Restoring to the saved count also removes the alpha layer, if one was pushed.
            canvas.restoreToCount(save);
        }
    }

    private static void drawPreview(TextureView view,Canvas canvas)
    {
        StandInCamera camera = cameraFeeding(view);
        Bitmap frame = camera == null ? null : camera.renderPreviewImage();
        // When there is no frame, nothing is drawn and whatever lies beneath shows through.
        if (frame == null)
            return;
        Matrix m = new Matrix();
        // FILL stretches each axis on its own; a 640x480 frame in a 1080x1920 view is scaled
        // 1.6875 across and 4 down.
        m.setRectToRect(new RectF(0,0,frame.getWidth(),frame.getHeight()),
            new RectF(0,0,view.getWidth(),view.getHeight()),Matrix.ScaleToFit.FILL);
        // The view's own transform is applied after the stretch, in view coordinates, as on a
        // phone.
        m.postConcat(view.getTransform(null));
        int save = canvas.save();
        canvas.clipRect(new Rect(0,0,view.getWidth(),view.getHeight()));
        // Bitmap filtering smooths the scaled frame instead of sampling the nearest pixel.
        canvas.drawBitmap(frame,m,new Paint(Paint.FILTER_BITMAP_FLAG));
        canvas.restoreToCount(save);
    }
}
