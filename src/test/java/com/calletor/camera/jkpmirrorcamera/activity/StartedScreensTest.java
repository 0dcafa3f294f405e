// The screens the camera screen starts from its option menu and from Back: the save folder
// picker, the camera settings, the purchase screen, the store's other apps, and the rating and
// share prompts.
package com.calletor.camera.jkpmirrorcamera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.Preference;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.calletor.camera.jkpmirrorcamera.Config;
import com.calletor.camera.jkpmirrorcamera.Host;
import com.calletor.camera.jkpmirrorcamera.R;
import com.calletor.camera.jkpmirrorcamera.billing.BillingClient;
import com.calletor.camera.jkpmirrorcamera.camera.MySurfaceView;
import com.calletor.camera.jkpmirrorcamera.constants.Constants;
import com.calletor.camera.jkpmirrorcamera.host.StandInCamera;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * Each test starts with Host.prepare and drives MainActivity as a user would, through the option
 * button or the Back key. Robolectric only records the activities a screen starts instead of
 * launching them, so each test builds the started screen itself from the recorded intent. Where
 * the screen was started for a result, receiveResult hands that result back to MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class StartedScreensTest
{
    /**
     * Picks Trips in the folder picker and checks that the choice is stored in shared preferences
     * and announced in a dialog. It then takes one photo and expects exactly one non-empty .jpg
     * file in Trips.
     */
    @Test
    public void chosenSaveFolderIsKeptAndTheNextPhotoGoesThere()
    {
        Host.prepare();
        File trips = new File(Config.cameraFolder,"Trips");
        // mkdirs gives false when the folder already exists or cannot be made, so a leftover Trips
        // folder fails the test here rather than later.
        assertTrue(trips.mkdirs());
        MainActivity main = Host.launch();
        Host.surfaceReady(main);

        choose(openMenu(main),R.id.menu_folder_path);
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(104,started.requestCode);
        // setup runs create, start, postCreate and resume, and it uses the very intent
        // MainActivity sent, so the picker sees the same extras it would get on a phone.
        FolderSelectActivity picker = Robolectric.buildActivity(FolderSelectActivity.class,started.intent).setup().get();
        // The picker must open at the camera folder itself and list the Trips folder made above at
        // position 0.
        assertEquals(new File(Config.cameraFolder).getAbsolutePath(),text(picker,R.id.tv_folder_path));
        ListView list = (ListView) picker.findViewById(R.id.lv_folders);
        assertEquals("Trips",list.getAdapter().getItem(0));
        // The row is clicked before OK, so the path returned is Trips and not the camera folder;
        // the stored path asserted below depends on this order.
        list.performItemClick(null,0,0);
        picker.findViewById(R.id.btn_folder_ok).performClick();
        assertTrue(picker.isFinishing());
        // Robolectric does not deliver the picker's result on its own; receiveResult passes the
        // picker's code and intent to MainActivity's onActivityResult.
        shadowOf(main).receiveResult(started.intent,shadowOf(picker).getResultCode(),shadowOf(picker).getResultIntent());

        String path = trips.getAbsolutePath();
        // The path is read straight from the preference file, so renaming the file or the key
        // breaks this check.
        assertEquals(path,main.getSharedPreferences("JK.Fantasy_ForSaveFolder.ini",Context.MODE_PRIVATE).getString("saveFolderPath",null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The expected message is the save_folder_path_equal string with the absolute Trips path
        // appended directly after it.
        assertEquals(main.getString(R.string.save_folder_path_equal) + path,shadowOf(dialog).getMessage().toString());
        dialog.dismiss();

        main.findViewById(R.id.btn_bot_bar_photocapture).performClick();
        // The condition requires both that exactly one file appeared and that it ends in .jpg;
        // capture and save must finish within 10000 ms.
        Host.waitUntil("a photo in the chosen folder",() -> trips.list().length == 1 && trips.list()[0].endsWith(".jpg"),10000);
        // Background work must finish before the length is read, so the check does not see a file
        // that is still being written.
        Host.waitForBackground(5000);
        assertTrue(new File(trips,trips.list()[0]).length() > 0);
    }

    /**
     * The permission is revoked after MainActivity has started the picker, so only the picker sees
     * the denial. The picker must finish at once with RESULT_CANCELED and the
     * WriteStoragePermissionDeny extra, and MainActivity asks for the permission only after that
     * result reaches it.
     */
    @Test
    public void pickerWithoutWritePermissionMakesTheCameraScreenAskAgain()
    {
        Host.prepare();
        MainActivity main = Host.launch();
        Host.surfaceReady(main);
        choose(openMenu(main),R.id.menu_folder_path);
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();

        // The user takes the storage permission away while the picker opens.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FolderSelectActivity picker = Robolectric.buildActivity(FolderSelectActivity.class,started.intent).setup().get();
        // isFinishing right after setup shows that the denial is handled before the picker is ever
        // used.
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED,shadowOf(picker).getResultCode());
        assertTrue(shadowOf(picker).getResultIntent().getBooleanExtra("WriteStoragePermissionDeny",false));

        // No request before the result arrives proves that the request comes from the returned
        // result, not from opening the menu.
        assertNull(shadowOf(main).getLastRequestedPermission());
        shadowOf(main).receiveResult(started.intent,shadowOf(picker).getResultCode(),shadowOf(picker).getResultIntent());
        // The request may name several permissions, so the test checks only that
        // WRITE_EXTERNAL_STORAGE is among them.
        assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions)
            .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }

    /**
     * Turns on the timer and sets the volume keys to capture. It then checks that volume down
     * starts a countdown instead of capturing at once, and that exactly one picture follows after
     * 1000 ms.
     */
    @Test
    public void timerAndVolumeKeySettingsChangeHowTheCameraCaptures()
    {
        Host.prepare();
        MainActivity main = Host.launch();
        Host.surfaceReady(main);
        choose(openMenu(main),R.id.menu_settings_camera);
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1024,started.requestCode);

        // Tick the timer, pick a 1 s countdown and "Capture" for the volume keys.
        SettingCameraPreferenceActivity settings = Robolectric.buildActivity(SettingCameraPreferenceActivity.class,started.intent).setup().get();
        // tapSetting finds each row by its preference key, so reordering the settings list does
        // not change what is tapped.
        tapSetting(settings,"pk_enable_timer");
        tapSetting(settings,"pk_count_down_time");
        // clickOnItem picks by position, so reordering the entries in these choice lists changes
        // what this test sets.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        tapSetting(settings,"pk_volume_key");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Host.idle();
        settings.onBackPressed();
        // The settings screen closes with Back and returns no result intent. MainActivity must
        // therefore take up the new settings on any returning result, even RESULT_CANCELED.
        shadowOf(main).receiveResult(started.intent,Activity.RESULT_CANCELED,null);

        // Volume down now captures (it paused the preview before), after the countdown.
        StandInCamera camera = StandInCamera.of(((MySurfaceView) main.findViewById(R.id.surface_camera)).camera);
        // Both the down and the up event are sent, as a real key press sends them, so the handler
        // runs whichever event it acts on.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_VOLUME_DOWN));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP,KeyEvent.KEYCODE_VOLUME_DOWN));
        Host.idle();
        // The number view is shown while no picture has been taken yet, which shows the countdown
        // is running.
        assertEquals(View.VISIBLE,main.findViewById(R.id.iv_time_num).getVisibility());
        assertEquals(0,camera.getPicturesTaken());
        // Advancing the clock by the 1000 ms countdown should trigger the capture; the wait that
        // follows allows up to 5000 ms for it to complete.
        Host.advance(1000);
        Host.waitUntil("the picture after the countdown",() -> camera.getPicturesTaken() == 1,5000);
        // previewPaused still false shows that volume down captured a picture rather than pausing
        // the preview.
        assertFalse(main.previewPaused);
        Host.waitForBackground(5000);
    }

    /**
     * BillingClient here never completes a payment unless an item is marked owned, so the unpaid
     * path comes first and the paid path is forced with setOwnedForTest. The finally block clears
     * the mark because the owned set is static and would otherwise leak into later tests.
     */
    @Test
    public void buyingTheUpgradeHidesThePurchaseItem()
    {
        Host.prepare();
        MainActivity main = Host.launch();
        Host.surfaceReady(main);
        try
        {
            // Unpaid: the screen shows why and stays; the item stays in the menu.
            PopupMenu popup = openMenu(main);
            assertTrue(popup.getMenu().findItem(R.id.menu_purchase).isVisible());
            choose(popup,R.id.menu_purchase);
            IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
            assertEquals(103,started.requestCode);
            PurchaseActivity shop = Robolectric.buildActivity(PurchaseActivity.class,started.intent).setup().get();
            shop.findViewById(R.id.btn_purchase_buy).performClick();
            assertFalse(shop.isFinishing());
            // This is the exact message of BillingClient's unpaid failure, so the screen must show
            // the failure's message unchanged.
            assertEquals("The payment was not completed, so the upgrade was not bought.",text(shop,R.id.tv_purchase_status));
            shop.findViewById(R.id.btn_purchase_close).performClick();
            assertTrue(shop.isFinishing());
            // The screen's own result code after Close is passed back unchanged.
            shadowOf(main).receiveResult(started.intent,shadowOf(shop).getResultCode(),null);
            assertTrue(openMenu(main).getMenu().findItem(R.id.menu_purchase).isVisible());

            // Paid: the screen returns RESULT_OK and the item leaves the menu.
            BillingClient.setOwnedForTest(BillingClient.ITEM_PROFESSIONAL,true);
            choose(openMenu(main),R.id.menu_purchase);
            started = shadowOf(main).getNextStartedActivityForResult();
            shop = Robolectric.buildActivity(PurchaseActivity.class,started.intent).setup().get();
            shop.findViewById(R.id.btn_purchase_buy).performClick();
            // With the item owned, purchase throws nothing, and the screen finishes with RESULT_OK
            // without any further tap.
            assertTrue(shop.isFinishing());
            assertEquals(Activity.RESULT_OK,shadowOf(shop).getResultCode());
            shadowOf(main).receiveResult(started.intent,Activity.RESULT_OK,null);
            // A freshly opened popup hides the item, so the menu must be rebuilt from the state
            // that RESULT_OK changed.
            assertFalse(openMenu(main).getMenu().findItem(R.id.menu_purchase).isVisible());
        }
        finally
        {
            BillingClient.setOwnedForTest(BillingClient.ITEM_PROFESSIONAL,false);
        }
    }

    /**
     * Runs twice, once with no active network and once with Wi-Fi still connecting. Both runs must
     * start nothing and show the purchase_networkNeedEnable dialog, so a network counts only once
     * it is connected.
     */
    @Test
    public void purchaseWithoutNetworkAsksToEnableIt()
    {
        Host.prepare();
        MainActivity main = Host.launch();
        Host.surfaceReady(main);
        NetworkInfo connecting = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
            ConnectivityManager.TYPE_WIFI,0,true,NetworkInfo.State.CONNECTING);
        for (NetworkInfo network : new NetworkInfo[]{ null,connecting })
        {
            setNetwork(network);
            choose(openMenu(main),R.id.menu_purchase);
            // getNextStartedActivity takes intents off a queue, so null here means the purchase
            // screen was never started.
            assertNull(shadowOf(main).getNextStartedActivity());
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(main.getString(R.string.purchase_networkNeedEnable),shadowOf(dialog).getMessage().toString());
            dialog.dismiss();
        }
    }

    @Test
    public void myAppsItemShowsOnlyWithAStoreAndOpensTheStore()
    {
        Host.prepare();
        ActivityController<MainActivity> first = Host.launchController();
        Host.surfaceReady(first.get());
        // No com.android.vending package is installed yet, so the item must be hidden. This first
        // activity is destroyed before the store is installed, so the second launch sees the store
        // from its start.
        assertFalse(openMenu(first.get()).getMenu().findItem(R.id.menu_my_app_category).isVisible());
        first.pause().stop().destroy();

        installStore();
        MainActivity main = Host.launch();
        Host.surfaceReady(main);
        PopupMenu popup = openMenu(main);
        assertTrue(popup.getMenu().findItem(R.id.menu_my_app_category).isVisible());
        choose(popup,R.id.menu_my_app_category);
        Intent sent = shadowOf(main).getNextStartedActivity();
        assertEquals(PromoteActivity.class.getName(),sent.getComponent().getClassName());
        // Only create is run: PromoteActivity must send the store search and finish within
        // onCreate, as the next intent and isFinishing show.
        PromoteActivity promote = Robolectric.buildActivity(PromoteActivity.class,sent).create().get();
        Intent view = shadowOf(promote).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW,view.getAction());
        // The search term is the package prefix com.calletor.camera, not this app's full package
        // name.
        assertEquals("market://search?q=com.calletor.camera",view.getDataString());
        assertTrue(promote.isFinishing());
    }

    /**
     * A use count of 10 makes Back start PlayRatingActivity and finish the camera screen. OK there
     * opens this package's store page and stores play_rating_flag 1, after which a count of 20
     * asks nothing.
     */
    @Test
    public void backAtTheTenthUseAsksForARatingUntilRated()
    {
        Host.prepare();
        installStore();
        setUses(10);
        ActivityController<MainActivity> first = Host.launchController();
        Host.surfaceReady(first.get());
        pressBack(first.get());
        Intent sent = shadowOf(first.get()).getNextStartedActivity();
        assertEquals(PlayRatingActivity.class.getName(),sent.getComponent().getClassName());
        // Back both starts the prompt and finishes the camera screen in the same step.
        assertTrue(first.get().isFinishing());
        first.pause().stop().destroy();

        PlayRatingActivity rating = Robolectric.buildActivity(PlayRatingActivity.class,sent).setup().get();
        rating.findViewById(R.id.btn_prompt_ok).performClick();
        Intent store = shadowOf(rating).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW,store.getAction());
        assertEquals("market://details?id=" + rating.getPackageName(),store.getDataString());
        // The flag is read from the app's preference file, so it outlives the destroyed
        // activities.
        assertEquals(1,prefs("JK.Fantasy_PlayRating").getInt("play_rating_flag",0));
        assertTrue(rating.isFinishing());

        // Rated: the 20th use is not asked again, and Back leaves.
        setUses(20);
        // A new MainActivity must honour the stored flag; nothing of the earlier instance carries
        // over.
        MainActivity main = Host.launch();
        Host.surfaceReady(main);
        pressBack(main);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(main.isFinishing());
    }

    /**
     * At a use count of 95, Back starts ShareAppActivity. OK there sends a chooser wrapping an
     * ACTION_SEND whose text contains this package's id, and stores share_app_flag 1.
     */
    @Test
    public void backAtThe95thUseOffersToShare()
    {
        Host.prepare();
        installStore();
        setUses(95);
        MainActivity main = Host.launch();
        Host.surfaceReady(main);
        pressBack(main);
        Intent sent = shadowOf(main).getNextStartedActivity();
        assertEquals(ShareAppActivity.class.getName(),sent.getComponent().getClassName());
        assertTrue(main.isFinishing());

        ShareAppActivity share = Robolectric.buildActivity(ShareAppActivity.class,sent).setup().get();
        share.findViewById(R.id.btn_prompt_ok).performClick();
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER,chooser.getAction());
        // The chooser carries the real send intent in EXTRA_INTENT, so its action and text are
        // read from there.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND,send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("id=" + share.getPackageName()));
        assertEquals(1,prefs("JK.Fantasy_PlayRating").getInt("share_app_flag",0));
        assertTrue(share.isFinishing());
    }

    /**
     * Three passes at a use count of 10, each adding one condition: first no store; then a store
     * but no network; then a store and a connected Wi-Fi network but appMode set to modeBilling.
     * No pass may start a prompt, so all of these conditions are needed, including a mode other
     * than modeBilling.
     */
    @Test
    public void promptsNeedAStoreNetworkAndPlayStoreMode()
    {
        Host.prepare();
        setUses(10);
        // appMode is static and shared by all tests, so it is saved here and restored in finally.
        int mode = Config.appMode;
        try
        {
            for (int i = 0; i < 3; i++)
            {
                if (i == 1)
                {
                    installStore();
                    setNetwork(null);
                }
                if (i == 2)
                {
                    setNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI,0,true,NetworkInfo.State.CONNECTED));
                    Config.appMode = Constants.modeBilling;
                }
                ActivityController<MainActivity> controller = Host.launchController();
                MainActivity main = controller.get();
                Host.surfaceReady(main);
                pressBack(main);
                assertNull("case " + i,shadowOf(main).getNextStartedActivity());
                assertTrue("case " + i,main.isFinishing());
                // Each pass destroys its activity before the next pass launches another.
                controller.pause().stop().destroy();
                // The count is written back to 10, so each pass starts from the same value
                // whatever the previous pass stored.
                setUses(10);
            }
        }
        finally
        {
            Config.appMode = mode;
        }
    }

    // ---------------------------------------------------------------- as a user does it

    private static PopupMenu openMenu(MainActivity main)
    {
        // A tap on the option button shows a PopupMenu; getLatestPopupMenu returns the one just
        // shown, so each call yields a fresh popup.
        main.findViewById(R.id.btn_option).performClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    private static void choose(PopupMenu popup,int itemId)
    {
        // The popup's click listener is called directly with the item, as a tap on that item would
        // call it, so the popup needs no window; Host.idle then runs whatever the choice posted.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        Host.idle();
    }

    private static void pressBack(Activity activity)
    {
        // Down then up, as the system sends them, so a handler on either event runs.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP,KeyEvent.KEYCODE_BACK));
        Host.idle();
    }

    @SuppressWarnings("deprecation")
    private static void tapSetting(SettingCameraPreferenceActivity settings,String key)
    {
        // The list of a PreferenceActivity yields Preference objects, so a row is matched by its
        // key; i is passed as both the position and the id.
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey()))
            {
                list.performItemClick(null,i,i);
                Host.idle();
                return;
            }
        }
        // A missing key fails the test with that key's name instead of silently tapping nothing.
        throw new AssertionError("no setting " + key);
    }

    private static String text(Activity activity,int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static SharedPreferences prefs(String name)
    {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name,Context.MODE_PRIVATE);
    }

    private static void setUses(int count)
    {
        // commit rather than apply stores the count before the next launch reads it.
        prefs("JK.Fantasy_CEC_ForNotCamera_V1.1.1.ini").edit().putInt("app_used_count",count).commit();
    }

    private static void setNetwork(NetworkInfo network)
    {
        Context app = RuntimeEnvironment.getApplication();
        // Passing null leaves no active network; the shadow returns whatever is set here from
        // getActiveNetworkInfo.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
    }

    private static void installStore()
    {
        // A package named com.android.vending in the shadow package manager is what the app takes
        // for an installed store.
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(store);
    }
}
