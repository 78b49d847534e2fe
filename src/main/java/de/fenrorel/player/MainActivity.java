/*
 * Hosts the app's main screen: it picks theme and orientation, adds a menu fragment and a
 * mini-player fragment (in landscape also a start list chosen from the saved last menu item), and
 * binds the audio service whose binder feeds the mini player. A static instance pointer lets other
 * code reach the activity through getInstance, and the constructor copies shared fields from the
 * previous instance so a recreated activity keeps its menu, player, listeners and flags. Logo
 * image changes arrive in imageChangedinView, which trims and crops the bitmap, blurs it into the
 * container background and forwards the event to registered listeners. Deep links become a
 * station-detail request whose reply comes back through onDownloadManagerThreadDone on the main
 * thread and goes to the mini player. Fragment changes are skipped while the saved-state flag is
 * set; onSaveInstanceState sets it, and onCreate, onResume and onRestoreInstanceState clear it.
 */
package de.fenrorel.player;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import androidx.appcompat.app.AppCompatActivity;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.sourcepoint.gdpr_cmplibrary.ConsentLibBuilder;
import com.sourcepoint.gdpr_cmplibrary.GDPRConsentLib;

import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.DateTimeFormatterBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Locale;

import org.threeten.bp.LocalDateTime;

import net.qiujuer.genius.graphics.Blur;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own logo-image listener and as the receiver of download replies, so both callbacks
 * end up in this class.
 */
public class MainActivity extends AppCompatActivity implements MyImageView.ImageChangedListener, DownloadManagerThreadListener {
    /**
     * Latest constructed activity; the constructor overwrites it, and getInstance creates one on
     * demand when it is still null.
     */
    private static MainActivity instance;
    private static final String TAG = "**MainActivity";
    /**
     * Listeners called in insertion order at the end of imageChangedinView; the same listener
     * added twice is called twice.
     */
    private ArrayList<MyImageView.ImageChangedListener> m_listener = new ArrayList<>();
    private MainActivityMenu m_menu = null;

    public audioServiceBinder m_audioServiceBinder = null;
    /**
     * Set when onBackPressed throws; onCreate replays the back press 500 ms later when the
     * activity is recreated with saved state.
     */
    private boolean m_remember_backclick = false;
    /**
     * While true, changeFragment does nothing, so no fragment transaction is committed after the
     * state has been saved.
     */
    private boolean  m_saveinstancestate_called = false;
    /**
     * bindAudioService binds only while this is true.
     */
    public boolean m_isforeground = false;
    /**
     * Records that bindService was called, so onDestroy calls unbindService only for a binding it
     * made and only once.
     */
    private boolean m_called_bind_service = false;

    public Locale m_local;
    public MainActivityMiniPlayer m_player;
    public Bitmap m_bg_bitmap;

    /**
     * Identifiers passed to GDPRConsentLib.newBuilder in buildGDPRConsentLib, together with the
     * account, property id and property name below.
     */
    public static final String pmId = "YOUR_PM_ID";

    public static final int  accountId = 0;
    public static final int  propertyId = 0;
    public static final String  propertyName = "YOUR_PROPERTY_NAME";


    /**
     * Filled asynchronously by obtaneAdId; null until that task finishes or when the lookup fails.
     */
    private String  m_adId;

    // ----------------------------------------------------- constructor and start view
    public MainActivity(){
        // The new instance takes the previous one's list object itself, so listeners registered
        // earlier stay registered. Because m_menu is carried over, onCreate skips creating a menu
        // and the bindAudioService call there; onResume still binds.
        if(instance!=null){
             m_listener = instance.m_listener;
             m_menu = instance.m_menu;
             m_player = instance.m_player;
             m_bg_bitmap = instance.m_bg_bitmap;
             m_saveinstancestate_called = instance.m_saveinstancestate_called;
             m_isforeground = instance.m_isforeground;
             m_remember_backclick = instance.m_remember_backclick;
        }
        instance = this;
        // Captured once at construction, not updated if the device locale changes later.
        m_local = Locale.getDefault();
     }

    /**
     * Expects exactly fourteen digits, year first down to seconds; any other shape makes parse
     * throw a DateTimeParseException that this method does not catch.
     */
    public static LocalDateTime LocalDateTimeFromString(String str){
        DateTimeFormatter d = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
        LocalDateTime d_local_time = LocalDateTime.parse(str, d);
        return d_local_time;
    }

    /**
     * Inverse of LocalDateTimeFromString with the same pattern, so the two round-trip without loss
     * at second precision.
     */
    public static String LocalDateTimeToString(LocalDateTime t) {
        DateTimeFormatter d = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
        String s = t.format(d);
        return s;
    }

    /**
     * The parsed value is formatted as is, with no time-zone conversion; the weekday and date part
     * use the default locale, while the appended end time uses only hours and minutes.
     */
    public static String dateStringToDisplayTime(String utc_date, int duration_seconds){
        LocalDateTime d_local = LocalDateTimeFromString(utc_date);
        DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
        builder.appendPattern("E, dd.MM. | HH:mm");
        String s = builder.toFormatter(Locale.getDefault()).format(d_local);
        // With a positive duration the end time is appended, for example "Fr, 05.01. | 14:30 -
        // 15:15" for 2700 seconds.
        if(duration_seconds > 0){
            LocalDateTime end = d_local.plusSeconds(duration_seconds);
            s += DateTimeFormatter.ofPattern(" - HH:mm").format(end);
        }
        return s;
    }


    /**
     * A new consent library is built on every onResume; its UI view is added to mainViewGroup by
     * showView when ready and removed by removeView when finished, and the other callbacks only
     * log.
     */
    public  GDPRConsentLib buildGDPRConsentLib()
    {
        ConsentLibBuilder config = GDPRConsentLib.newBuilder(accountId, propertyName, propertyId, pmId, this);
        config.setOnConsentUIReady(view -> showView(view));

        config.setOnAction(actionType -> Log.d(TAG, "consent action " + actionType));
        config.setOnConsentUIFinished(view -> removeView(view));
        config.setOnConsentReady(consent -> Log.d(TAG, "consent ready"));
        config.setOnError(error -> Log.e(TAG, "consent error " + error));

        return config.build();

    }

    /**
     * Replaces the content of fragment_container with f and records the change on the back stack,
     * so a back press returns to the previous fragment.
     */
    public  void changeFragment(final Fragment f){

        // Committing after onSaveInstanceState would throw IllegalStateException, so the change is
        // dropped rather than deferred.
        if( m_saveinstancestate_called)
            return;
        // With the mini player hidden, the previous back-stack entry is popped first, so the stack
        // does not grow by one entry per change in that state.
        if(!MainActivityMiniPlayer.getInstance().isVisible()){
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.popBackStack();
        }
        // A fragment already attached is not added again; the pop above has already happened by
        // this point.
        if( f.isAdded())
            return;

        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right,
                    android.R.anim.slide_in_left, android.R.anim.slide_out_right);

            fragmentTransaction.replace(R.id.fragment_container, f);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
        catch (Exception ex){
            ex.printStackTrace();
        }

    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        Log.d("MainActivity-OnCreate " , MySettings.getInstance().getIsDarkMode() ? "dark" : "light");
        // The theme must be set before super.onCreate and setContentView so the inflated layout
        // and fragments use dark or light styling.
        setTheme(MySettings.getInstance().getIsDarkMode() ? R.style.ThemeFenrorelDark : R.style.ThemeFenrorelLight);
        super.onCreate(savedInstanceState);
        // Replays a back press that failed in the previous instance; the delay lets the restored
        // fragments settle first.
        if(savedInstanceState!=null && m_remember_backclick ){
            m_remember_backclick= false;
            new Handler().postDelayed(this::onBackPressed, 500);
        }

        // The bool resource chooses both orientation and layout: portrait puts the menu into
        // fragment_container, landscape puts it into fragment_menu next to a start list.
        boolean portrait_only = getResources().getBoolean(R.bool.portrait_only) ;
        if(portrait_only)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // setNavigationBarColor exists from Lollipop on; the colour comes from the theme attribute
        // col_nav_bar, so it follows the theme set above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            TypedValue value = new TypedValue();
            this.getTheme().resolveAttribute(R.attr.col_nav_bar, value ,true);
            int color = value.data;

            getWindow().setNavigationBarColor(color);
        }

        setContentView(R.layout.activity_main);

        MyImageView logo_main_activity = (MyImageView)findViewById(R.id.logo_miniplayer);
        logo_main_activity.setRoundedCorners(true);

        m_player = MainActivityMiniPlayer.getInstance();
        m_player.setLogoView(logo_main_activity);

        // m_menu is null only when no earlier instance created one, so the service is bound and
        // the menu created once per process lifetime of the shared fields.
        if (m_menu == null)  {
            bindAudioService();
            m_menu = new MainActivityMenu();
        }

        // When the shared player fragment is already attached (a recreated activity), all fragment
        // setup and the one-time settings work below are skipped.
        if(!  m_player.isAdded()){
            FragmentManager menu_manager;
            FragmentTransaction transaction;

              if ( portrait_only) {
                menu_manager = getSupportFragmentManager();
                transaction = menu_manager.beginTransaction();

                transaction.add(R.id.fragment_container, m_menu);
                transaction.commit();

                 // mainViewGroup is the container that receives the consent UI from showView and
                 // differs between the portrait and landscape layouts.
                 mainViewGroup = (ViewGroup) findViewById(R.id.linearLayout3);
                }
             else {

                menu_manager = getSupportFragmentManager();
                transaction = menu_manager.beginTransaction();

                transaction.add(R.id.fragment_menu, m_menu);
                transaction.commit();

                  mainViewGroup = (ViewGroup) findViewById(R.id.linearLayout);

                fenrorelListActivity start_activity;
                  // Restores the list shown last; any value not listed, including an unknown key,
                  // falls back to the top-stations list.
                  switch (MySettings.getInstance().get("lastMenuItem")) {
                      case "BROADCASTS_MY":
                          start_activity = new MainActivityBroadcastsMy();
                          break;
                      case "CLOUD_RECORDINGS":
                          start_activity = new MainActivityCloudRecordings();
                          break;
                      case "CLOUD_RECORDINGS_PLANED":
                          start_activity = new MainActivityCloudRecordingsPlaned();
                          break;
                      case "BROADCASTS_TIPS":
                         start_activity = new MainActivityBroadcastsTips();
                          break;
                      case "STATIONS_TOP":
                          start_activity = new MainActivityTopsender();
                          break;
                      case "PODCASTS_MY":
                          start_activity = new MainActivityPodcastMy();
                          break;
                      case "RECORDINGS":
                          start_activity = new MainActivityRecordings();
                          break;
                      case "STATIONS_SEARCH":
                          start_activity = new MainActivityStationSearch();
                          break;
                      case "PODCASTS_SEARCH":
                          start_activity = new MainActivityPodcastSearch();
                          break;
                      case "PODCASTS_TOP":
                          start_activity = new MainActivityPodcastTop();
                          break;
                      case "PODCASTS_LOCAL":
                          start_activity = new MainActivityPodcastLocal();
                          break;
                      case "BROADCASTS_SEARCH":
                          start_activity = new MainActivityBroadcastsSearch();
                          break;
                      case "BROADCASTS_WISHLIST":
                          start_activity = new MainActivityBroadcastsWishlist();
                          break;
                      case "STATION_FAVORITEN":
                          start_activity = new MainActivityFavoriten();
                         break;
                      case "STATION_RECENT":
                          start_activity = new MainActivityRecentStations();
                           break;
                      case "STATION_NEAR_BY":
                          start_activity = new  MainActivityNearbyStations();
                          break;
                      default:
                          start_activity = new MainActivityTopsender();
                          break;
                  }

                  FragmentManager  fragmentManager = getSupportFragmentManager();
                  FragmentTransaction ft = fragmentManager.beginTransaction();
                  ft.add(R.id.fragment_container, start_activity);
                  ft.commit();

                  // Only the landscape layout has fragment_menu, which setBGMenu paints with the
                  // blurred app icon.
                  setBGMenu();
                }

              // The player fragment goes into fragment_player through the same manager, after the
              // menu transaction.
              FragmentTransaction player_transaction = menu_manager.beginTransaction();
              player_transaction.add(R.id.fragment_player, m_player);
              player_transaction.commit();

              // These settings calls run only on the first setup, when the player fragment was not
              // yet attached.
              MySettings.getInstance().importOldDB();
              MySettings.getInstance().createPodcastEntries();
              MySettings.getInstance().addUsageCount();
             }
            // The intent is handled now and again 500 ms later, so each VIEW link sends two
            // station-detail requests.
            handleIntent(getIntent());
            final Intent i = getIntent();
            new Handler().postDelayed(()-> handleIntent(i), 500);
            // Clears the saved-state flag half a second after creation, which re-enables
            // changeFragment.
            new Handler().postDelayed(()-> m_saveinstancestate_called = false, 500);
            obtaneAdId();

            // The 3.5 s delay gives the service binding time to connect; the check inside skips
            // starting if the binder already reports playback.
            if(MySettings.getInstance().get("autostart").equals("1")){
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // protect against double start
                        if( (m_audioServiceBinder == null || !m_audioServiceBinder.isPlaying()) ){
                            m_player.onBtnPlay();
                        }
                    }
                }, 3500);

        }
    }

    /**
     * A VIEW link's last path segment is used as the station id; the answer comes back via
     * onDownloadManagerThreadDone with REQ_DeepLinkChannel.
     */
    private void handleIntent(Intent intent) {
        String appLinkAction = intent.getAction();
        Uri appLinkData = intent.getData();

        // Only a VIEW action with a data URI counts as a deep link; other launch intents are
        // ignored.
        if (Intent.ACTION_VIEW.equals(appLinkAction) && appLinkData != null){
            String last_path = appLinkData.getLastPathSegment();
            JSONObject  pReq = new JSONObject();
            try {
                pReq.put("actionName", "getStationDetail");
                pReq.put("id",last_path);
                pReq.put("streamFormats", "MP3,AAC");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            DownloadManagerThread processThread = new DownloadManagerThread();
            // The enum ordinal travels as the request code and is matched again in
            // onActivityResult.
            processThread.sendRequest(pReq, MainActivity.this, 0, RequestCode.REQ_DeepLinkChannel.ordinal()) ;
        }
    }

    /**
     * Copies the file into outputPath under its own name and then deletes the source; any
     * exception yields false. The result of delete is not checked, so true means the copy
     * finished.
     */
    public static boolean moveFile(String inputPath, String outputPath) {

        try {

            // create the target file if it doesn't exist
            File outputDir = new File(outputPath);
            // The output directory must already exist; only the file itself is created.
            File outputFile = new File(outputDir, (new File(inputPath)).getName());
            if (!outputFile.exists()) {
                outputFile.createNewFile();
            }

            try (FileChannel src = new FileInputStream(inputPath).getChannel();
                 FileChannel dst = new FileOutputStream(outputPath + "/" + (new File(inputPath)).getName()).getChannel()) {
                // Copies the whole source from position 0 in one transfer; both channels are
                // closed by try-with-resources.
                dst.transferFrom(src, 0, src.size());
            }

            File file = new File(inputPath);
            file.delete();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private ViewGroup mainViewGroup ;
    /**
     * Removes the consent view only while it is attached; exceptions, such as mainViewGroup not
     * yet set, are logged.
     */
    private void removeView(View view) {
        try{
            if( view.getParent() != null)
            {
                mainViewGroup.removeView(view);
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }

    }

    /**
     * Centre-crops the bitmap to the view's aspect ratio without resizing it. Example: a 1000x500
     * image in a 300x300 view takes the second branch, width 1*500 = 500, xOffset (1000-500)/2 =
     * 250, giving a 500x500 crop. A 400x800 image in a 600x300 view takes the first branch, height
     * 400/2 = 200, yOffset (800-200)/2 = 300.
     */
    private Bitmap scaleBitmap(Bitmap bitmap , View containerView){

        float imgWidth = bitmap.getWidth();
        float imgHeight = bitmap.getHeight();

        float viewWidth = containerView.getWidth();
        float viewHeight = containerView.getHeight();

        // A view not yet laid out reports 0 size; the bitmap is then returned uncropped to avoid
        // dividing by zero.
        if(viewWidth<1 || viewHeight<1)
            return bitmap;

        float viewAspectRatio =  viewWidth / viewHeight;
        float imgAspectRatio = imgWidth / imgHeight;

        int xOffset = 0;
        int yOffset  =0;
        float newImgWidth ;
        float newImgHeight;

        if( imgAspectRatio < viewAspectRatio ){
            // bitmap hoher als feld
            newImgHeight = imgWidth / viewAspectRatio;
            newImgWidth = imgWidth;
            yOffset = (int)((imgHeight - newImgHeight) / 2.0f) ;
            xOffset = 0;
        }
        else {
            // bitmap breiter als feld
            newImgWidth = viewAspectRatio * imgHeight;
            newImgHeight = imgHeight;
            xOffset = (int) ((imgWidth - newImgWidth) / 2.0f);
            yOffset = 0;
        }
        return Bitmap.createBitmap(bitmap,xOffset,yOffset,(int)newImgWidth,(int)newImgHeight);
    }

    /**
     * Crops away border rows and columns whose pixels all equal the top-left pixel's colour. A
     * left or top edge of -1 means "not found yet", so content in column or row 0 is kept.
     */
    public static Bitmap TrimBitmap(Bitmap bitmap) {

        try {
            // Example: a 10x10 image with a uniform border and content in columns 2..7 and rows
            // 3..6 yields left 2, right 7, top 3, bottom 6 and a 6x4 crop starting at (2,3).
            int imgHeight = bitmap.getHeight();
            int imgWidth  = bitmap.getWidth();
            int col = bitmap.getPixel(0, 0);
            int xLeftTrim;
            int xRightTrim;
            int yTopTrim;
            int yBottomTrim;
            // 1. propf die Seiten
            // links
            xLeftTrim = -1;
            // The outer condition stops scanning at the first column that holds any pixel
            // differing from the top-left colour.
            for (int x = 0; x < imgWidth && xLeftTrim == -1; x++) {
                for (int y = 0; y < imgHeight; y++) {
                    int pixel = bitmap.getPixel(x, y);
                    if (pixel != col) {
                        xLeftTrim = x;
                        break;
                    }
                }
            }

            // rechts
            xRightTrim = 0;

            // Here 0 serves as "not found"; content only in column 0 still ends with 0, because
            // the scan reaches column 0 and stores that same value.
            for (int x = imgWidth - 1; x >= 0 && xRightTrim == 0; x--) {
                for (int y = 0; y < imgHeight; y++) {
                    int pixel = bitmap.getPixel(x, y);
                    if (pixel != col) {
                        xRightTrim = x;
                        break;
                    }
                }
            }

            yTopTrim = -1;
            for (int y = 0; y < imgHeight && yTopTrim == -1; y++) {
                for (int x = 0; x < imgWidth; x++) {
                    int pixel = bitmap.getPixel(x, y);
                    if (pixel != col) {
                        yTopTrim = y;
                        break;
                    }
                }
            }

            yBottomTrim = 0;
            // Scans rows upward from the bottom, with the same 0 sentinel reasoning as the right
            // edge.
            for (int y = imgHeight - 1; y >= 0 && yBottomTrim == 0; y--) {
                for (int x = 0; x < imgWidth; x++) {
                    int pixel = bitmap.getPixel(x, y);
                    if (pixel != col) {
                        yBottomTrim = y;
                        break;
                    }
                }
            }
            // Width and height include the last content column and row; a uniform image leaves
            // the left edge at -1, which throws and lands in the catch.
            return Bitmap.createBitmap(bitmap, xLeftTrim, yTopTrim, xRightTrim - xLeftTrim + 1, yBottomTrim - yTopTrim + 1);
        }
        catch (Exception ex){
            // Any failure, including a uniform image, yields a blank 5x5 bitmap instead of an
            // exception.
            Bitmap b = Bitmap.createBitmap(5,5, Bitmap.Config.ARGB_8888);
            return b;
        }
    }

    /**
     * An instance created here has not gone through onCreate and has no window or context of its
     * own.
     */
    public static MainActivity getInstance(){
        if(instance == null){
            instance = new MainActivity();
        }
        return instance;
    }

    // ----------------------------------------------------- service binding and start view
    public void addImageChangedListener(MyImageView.ImageChangedListener listener){
         m_listener.add(listener);
    }

    /**
     * Removes the first matching entry only; a listener added twice stays registered once.
     */
    public void removeImageChangedListener( MyImageView.ImageChangedListener listener){
        m_listener.remove(listener);
    }

    /**
     * Connects the mini player to the audio service: the binder reports metadata and player events
     * to m_player, and the current or last channel is shown as soon as the binding connects.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
             m_audioServiceBinder = (audioServiceBinder) service;

            m_audioServiceBinder.setMetaDataReceiver(m_player);
            m_audioServiceBinder.setEventListener(m_player);


            JSONObject item = m_audioServiceBinder.getCurrentItem(  );
            MyImageView logo = m_player.getLogo();
            // The listener is whatever getInstance returns, that is the latest constructed
            // activity, so image changes reach imageChangedinView there.
            logo.setImageChangedListener(MainActivity.getInstance());
            logo.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.icon_fenrorel));
            if(item!= null) {
                m_player.showUIElements(item);
                 m_player.onPlayerStateChanged(m_audioServiceBinder.getPlayWhenReady(), m_audioServiceBinder.getPlayState());
                 m_player.onTitleChanged(m_audioServiceBinder.m_last_title);
             }else {
                  // With nothing current, the service is asked to load the last channel and the
                  // item is read again; if it is still null only a placeholder title is shown.
                  m_audioServiceBinder.fetchLastChannel();
                  item = m_audioServiceBinder.getCurrentItem();
                  if (item != null) {
                      m_player.showUIElements(item);
                       m_player.onTitleChanged(m_audioServiceBinder.m_last_title);
                  } else {
                       m_player.onTitleChanged("still none...");
                  }
                   // The play state is pushed in both branches, so the player buttons match the
                   // service even without an item.
                   m_player.onPlayerStateChanged(m_audioServiceBinder.getPlayWhenReady(), m_audioServiceBinder.getPlayState());
            }
            findViewById(R.id.get_plus).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.radioportal.example/radio/radioaufnehmen/radiocloud/registrieren"));
                    startActivity(browserIntent);
                }
            });
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Detaches the player before dropping the binder, so the service no longer calls into
            // it; bindAudioService then binds again on the next resume.
            m_audioServiceBinder.setMetaDataReceiver(null);
            m_audioServiceBinder.setEventListener(null);
            m_audioServiceBinder = null;
        }
    };

    public String getAdId(){
        return m_adId;
    }
    public void setAdId( String adId){
        m_adId = adId;
     }

    /**
     * getAdvertisingIdInfo must not run on the main thread, so it runs in an AsyncTask. A missing
     * Play services or any failure leaves adInfo null, the following getId throws, is caught, and
     * the stored id becomes null.
     */
    public void obtaneAdId(){
        new AsyncTask<Void, Void, String>() {
            @Override
            public String doInBackground(Void... params) {
                AdvertisingIdClient.Info adInfo = null;
                try {
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
                } catch (GooglePlayServicesNotAvailableException e) {
                    // Google Play services is not available entirely.
                    e.printStackTrace();

                } catch (Exception e) {
                    // Unrecoverable error connecting to Google Play services (e.g.,
                    // the old version of the service doesn't support getting AdvertisingId).
                    e.printStackTrace();
                }

                String id = null;
                try {
                    id = adInfo.getId();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return id;
            }

            @Override
            public void onPostExecute(final String s) {
                // onPostExecute runs on the main thread and stores the id on the latest instance,
                // not necessarily the one that started the task.
                MainActivity.getInstance().setAdId(s);
            }
        }.execute();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // The flag is cleared before unbinding so a second onDestroy does not unbind again.
            if (m_called_bind_service ) {
                m_called_bind_service = false;
                unbindService(serviceConnection);
            }
        }
    catch (Exception ex){
        ex.printStackTrace();
    }

    }
    /**
     * Binds only in the foreground and while no binder is connected; startService is added so the
     * service keeps running after the activity unbinds.
     */
    public void bindAudioService(){
        if (m_isforeground) {
            try {
                if (m_audioServiceBinder== null) {
                    bindService(new Intent(getApplicationContext(), audioService.class), serviceConnection, Context.BIND_AUTO_CREATE);
                    m_called_bind_service = true;
                    startService(new Intent(getApplicationContext(), audioService.class));
                    Log.i(TAG, "bindaudioservice");
                }
            }
            catch (Exception ex){
                ex.printStackTrace();
            }
        }
        else{
            Log.i(TAG, "no bindaudioservice - background");
        }
    }

    /**
     * Reacts to a new logo image by storing the trimmed bitmap in the service and painting a
     * blurred, centre-cropped copy as the background of linearLayout3; drawables that are null or
     * not BitmapDrawable are ignored.
     */
    @Override
    public void imageChangedinView(final MyImageView view) {
        Drawable drawable = view.getDrawable();
        if(drawable == null){
            return ;
        }

        if (!(drawable instanceof BitmapDrawable)) {
            return ;
        }

        // trim it
        Bitmap bitmap = TrimBitmap(((BitmapDrawable) view.getDrawable()).getBitmap());


        if(m_audioServiceBinder!=null)
            m_audioServiceBinder.m_current_image = bitmap;

         final View containerView =    findViewById(R.id.linearLayout3);
        Bitmap new_img = scaleBitmap(bitmap,containerView );
        int viewWidth  = 0;
        int viewHeight = 0;
        try {
            viewWidth = containerView.getWidth();
            viewHeight = containerView.getHeight();
        }
        catch (Exception ex){
            // size unknown, retried below
        }
        // Until the container is laid out the whole method retries every 10 ms, repeating the trim
        // and the service update on each try.
        if(viewWidth==0 ){
            new Handler().postDelayed(()-> imageChangedinView(view), 10);
            return;
        }

      {
            // The copy is made mutable and blurred with a radius of a tenth of its width (500 px
            // wide gives radius 50), leaving the bitmap handed to the service unchanged.
            m_bg_bitmap = new_img.copy(new_img.getConfig(), true);
            try {
                Blur.onStackBlur(m_bg_bitmap, m_bg_bitmap.getWidth() / 10);
            } catch (Exception e) {
                e.printStackTrace();
            }


            // Scaled to the exact container size so the background drawable fills it without
            // further stretching.
            m_bg_bitmap = Bitmap.createScaledBitmap(m_bg_bitmap, viewWidth, viewHeight, true);

            Drawable backgrd = new BitmapDrawable(getResources(), m_bg_bitmap);
            containerView.setBackground(backgrd);
        }
        // Listeners are called after the background is set and only when the method gets past the
        // early returns above.
        for(int i=0; i< m_listener.size();i++){
            m_listener.get(i).imageChangedinView(view);
        }
    }

    /**
     * Handles only deep-link replies with a body; the station JSON is marked as a station item and
     * given to the mini player, other request codes are ignored.
     */
    public void onActivityResult(int request_code, String resp){
        if (request_code == RequestCode.REQ_DeepLinkChannel.ordinal() && resp != null) {
            try {
                 JSONObject obj = new JSONObject (resp);
                obj.put("item_type","station");
                MainActivityMiniPlayer.getInstance().setContent(obj);
             } catch (JSONException e) {
                e.printStackTrace();
            }
            return ;
        }

    }

    /**
     * Returns true when the "wlan_only" setting is not "1"; otherwise only an active network of
     * type WiFi counts, and no active network gives false.
     */
    public boolean isWifiConnected(){
        boolean wifi_only = MySettings.getInstance().get("wlan_only").equals("1");
        if( !wifi_only)
            return true;

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info    = connectivityManager.getActiveNetworkInfo();
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;

    }

    /**
     * Order of handling: the ad layer can block going back, then a player fragment in
     * linearLayout3 may consume the key, then the back stack is popped, and only with an empty
     * stack the activity's default back runs.
     */
    @Override
    public void onBackPressed() {
        try {
             FragmentManager fragmentManager = getSupportFragmentManager();
            int backStackCount = fragmentManager.getBackStackEntryCount();

            if(!adsStoerer.canGoBack())
                return;

            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.linearLayout3);
            if(fragment!=null && fragment instanceof  MainActivityPlayer ){
                MainActivityPlayer ap = (MainActivityPlayer)fragment;
                if(ap.backKeyPressed()){
                    return;
                }
            }
            if (backStackCount > 0) {
                fragmentManager.popBackStack();
            } else {
                super.onBackPressed();
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
            // The failed back press is remembered and replayed by onCreate if the activity is
            // recreated with saved state.
            m_remember_backclick = true;
        }
    }

    @Override
    public void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // Deep links arriving while the activity already exists go through the same request path
        // as in onCreate.
        handleIntent(intent);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without adding items keeps the options menu empty.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {

        super.onResume();

        // Clears the saved-state flag half a second after resuming, which re-enables
        // changeFragment.
        if( m_saveinstancestate_called)
            new Handler().postDelayed(()->m_saveinstancestate_called = false, 500);

        // A displayed ad paused in onPause is resumed here.
        if( imasdk_imp.getInstance().mAdsManager != null){
            if(imasdk_imp.getInstance().mIsAdDisplayed && imasdk_imp.getInstance().mAdsManager!=null){
                imasdk_imp.getInstance().mAdsManager.resume();
            }
        }
        // The consent flow is built and run on every resume.
        GDPRConsentLib consentLib = buildGDPRConsentLib();
        consentLib.run();

        bindAudioService();

    }

    @Override
    public void onPause() {
        super.onPause();

        // Pauses a displayed ad so it does not play while the activity is hidden.
        if( imasdk_imp.getInstance().mAdsManager != null){
            if(imasdk_imp.getInstance().mIsAdDisplayed && imasdk_imp.getInstance().mAdsManager!=null){
                imasdk_imp.getInstance().mAdsManager.pause();
            }
        }

    }
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Set before super so changeFragment refuses transactions from this point on.
        m_saveinstancestate_called = true;
        super.onSaveInstanceState(savedInstanceState);


    }
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        m_saveinstancestate_called = false;
    }

    /**
     * Lets other code skip fragment transactions while state is saved.
     */
    public boolean isInSaveState(){
        return m_saveinstancestate_called;
    }

    /**
     * Adds the consent view to mainViewGroup only when it has no parent, stretched to fill the
     * container and raised above its siblings.
     */
    private void showView(View view) {
        try{
            if( view.getParent() == null)
            {

                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                        0, //Width
                        0); //Height
                view.setLayoutParams(params);

                // The 0x0 params above are replaced with MATCH_PARENT in both directions before
                // the view is added.
                view.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                view.getLayoutParams().width  = ViewGroup.LayoutParams.MATCH_PARENT;
                view.bringToFront();
                view.requestLayout();
                mainViewGroup.addView(view);
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }

    }
    /**
     * Paints the menu area with a trimmed, cropped and lightly blurred copy of the app icon;
     * returns when the layout has no fragment_menu and retries every 10 ms until the view has a
     * width.
     */
    public void setBGMenu() {
        View v = findViewById(R.id.fragment_menu);
        if(v ==null)
            return;

        BitmapDrawable drawable = (BitmapDrawable) ContextCompat.getDrawable(getApplicationContext(), R.drawable.icon_fenrorel);
        if (drawable == null) {
            return ;
        }

         Bitmap bitmap = drawable.getBitmap();

        bitmap = TrimBitmap(bitmap);

          Bitmap new_img = scaleBitmap(bitmap,v );
        int  viewWidth = v.getWidth();
        int   viewHeight = v.getHeight();
        if(viewWidth==0 ){
            new Handler().postDelayed(this::setBGMenu, 10);
            return;
        }
        m_bg_bitmap = new_img.copy(new_img.getConfig(), true);

          // Unlike the logo background, the blur radius here is fixed at 4.
          Blur.onStackBlur(m_bg_bitmap, 4);
            m_bg_bitmap = Bitmap.createScaledBitmap(m_bg_bitmap, viewWidth, viewHeight, true);
        Drawable backgrd = new BitmapDrawable(getResources(), m_bg_bitmap);
        v.setBackground(backgrd);
    }

    @Override
    public void onDownloadManagerThreadDone(final String data, final JSONObject originalRequest, int request_id, final int request_code) {
        // Posting to the main looper makes onActivityResult and the UI updates it triggers run on
        // the main thread, whichever thread calls this.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
             onActivityResult(request_code, data);
            }
        });

    }
}
