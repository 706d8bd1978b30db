/*
 * Runs the app's main screen: a tabbed ViewPager, a search overlay that filters the in-memory
 * roster, and the Play services location flow that fills app.lastLocation. onCreate builds the
 * views and the two stores, connects apiClient, loads the roster in the background, and registers
 * one receiver for six local broadcasts; the static helpers it relies on keep rosterItems and
 * displayedItems in step with new messages, unread clears and mute changes. At startup a default
 * notification ringtone is copied to external storage and registered in the media store. The
 * connection is unlocked directly, through PinActivity, or with a fixed passphrase, depending on
 * key readiness and PIN settings.
 */
package com.sylerel.gamma.view.activity;

import android.Manifest;
import android.animation.Animator;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsRequest;
import com.sylerel.gamma.Settings2;
import com.sylerel.gamma.base.BaseActivity;
import com.sylerel.gamma.broadcast.AppBroadcasts;
import com.sylerel.gamma.data.database.Database;
import com.sylerel.gamma.data.messages.MessageStore;
import com.sylerel.gamma.data.messages.RosterStore;
import com.sylerel.gamma.data.model.MessageItem;
import com.sylerel.gamma.data.model.RosterItem;
import com.sylerel.gamma.data.roster.RosterLoader;
import com.sylerel.gamma.status.ConnectionState;
import com.sylerel.gamma.status.PresenceStatus;
import com.sylerel.gamma.util.BadgeHelper;
import com.sylerel.gamma.util.KeyboardUtils;
import com.sylerel.gamma.util.MessageHelper;
import com.sylerel.gamma.util.PermissionDialogs;
import com.sylerel.gamma.view.adapter.RosterAdapter;
import com.sylerel.gamma.view.adapter.TabPagerAdapter;
import com.sylerel.gamma.view.roster.RosterTabs;
import com.sylerel.gamma_telstra.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity implements com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks, com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener, com.google.android.gms.location.LocationListener
{
    /**
     * Receives the outcome of the PIN screen: accepted is true only for a RESULT_OK reply carrying
     * a "pin" extra, and providedPin is null on rejection.
     */
    public interface PinCallback {void pinCallbackAction(boolean accepted, char[] providedPin);}

    private static final String TAG = "MainActivity";
    /**
     * One MainActivityReceiver instance is registered for all six broadcast actions in onCreate,
     * and unregistered once in onDestroy.
     */
    private BroadcastReceiver receiver;

    private ViewPager viewPager;

    private RelativeLayout searchBar;
    private ImageButton backButton;
    ImageButton clearButton;
    private RecyclerView searchResultList;
    /**
     * True between openSearch and closeSearch. onBackPressed reads it to close the overlay instead
     * of moving the task to the back.
     */
    private boolean searchActive = false;
    EditText searchField;
    View searchView;
    private View searchFooter;

    public RosterStore rosterDatabase;
    public Toast toast;
    /**
     * Shows displayedItems, not rosterItems, in the search result list; row positions it is
     * notified about must be indexes into displayedItems.
     */
    RosterAdapter rosterAdapter;
    /**
     * The search results on screen. updateRosterMute notifies the adapter by index into this list.
     */
    ArrayList<RosterItem> displayedItems = new ArrayList<>();
    /**
     * The full in-memory roster. refreshRoster clears and refills this same list object, and the
     * broadcast helpers mutate its items in place.
     */
    ArrayList<RosterItem> rosterItems = new ArrayList<>();

    private com.google.android.gms.common.api.GoogleApiClient apiClient;
    private com.google.android.gms.location.FusedLocationProviderClient locationClient;

    /**
     * Set only by updateConnectionState; onPrepareOptionsMenu uses it to show the progress bar
     * item while a connection is in progress.
     */
    private boolean connecting;

    MessageStore contactStore;

    /**
     * Assigned in onCreate when PinActivity is started, and read in onActivityResult for
     * ACTIVITY_REQUEST_PIN.
     */
    private PinCallback pinCallback;

    /**
     * Builds a high-accuracy location request, checks location settings against it, and passes the
     * result to resolvePlayServices. locationRequested is set true here, and the
     * onConnectionSuspended and onConnectionFailed callbacks set it back to false.
     */
    @Override
    public final void onConnected(Bundle dataBundle) {
        LocationRequest locationRequest = new LocationRequest();
        // interval 10 s, fastest interval 1 s, priority 100 (high accuracy)
        LocationRequest.a(10000L);
        locationRequest.b_3 = 10000L;
        // While d is false, c is derived from b_3 / 6.0 and cast to long, e.g. 10000 / 6.0 =
        // 1666.67 stored as 1666. The steps below then set d to true and overwrite c with 1000, so
        // the derived value does not remain.
        if (!locationRequest.d) {
            locationRequest.c = (long) (locationRequest.b_3 / 6.0);
        }
        LocationRequest.a(1000L);
        locationRequest.d = true;
        locationRequest.c = 1000L;
        locationRequest.a = 100;
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.a.add(locationRequest);
        com.google.android.gms.common.api.GoogleApi settingsClient = com.google.android.gms.location.LocationServices.getSettingsClient(this);
        LocationSettingsRequest settingsRequest = new LocationSettingsRequest(builder.a, builder.b, builder.c, null);
        com.google.android.gms.tasks.Task<com.google.android.gms.location.LocationSettingsResponse> locSettings = com.google.android.gms.common.internal.PendingResultUtil.toResponseTask(
                com.google.android.gms.location.LocationServices.SettingsApi.checkLocationSettings(settingsClient.asGoogleApiClient(), settingsRequest),
                new com.google.android.gms.location.LocationSettingsResponse());
        // resolvePlayServices runs once the settings check completes, whether it succeeded or
        // failed; only success leads on to requestLocation.
        locSettings.addOnCompleteListener(this::resolvePlayServices);
        // Set as soon as the check is issued, before its outcome is known.
        app.locationRequested = true;
    }

    @Override
    public final void onConnectionSuspended(int cause) {
        app.locationRequested = false;
    }

    /**
     * Only when connectionResult.hasResolution() is true is its resolution's intent sender started,
     * with request code RC_CONNECT_GOOGLE.
     */
    @Override
    public final void onConnectionFailed(ConnectionResult connectionResult) {
        app.locationRequested = false;
        if (!connectionResult.hasResolution()) {
            // Without a resolution there is nothing to start, so the method returns after building
            // the message.
            String errorInfo = "Location services connection failed with code " + connectionResult.getErrorCode();
            return;
        }
        try {
            if (connectionResult.hasResolution()) {
                // Request code RC_CONNECT_GOOGLE comes back through onActivityResult, which has no
                // branch for it in this class.
                startIntentSenderForResult(connectionResult.getResolution().getIntentSender(), RC_CONNECT_GOOGLE, null, 0, 0, 0);
            }
            return;
        } catch (IntentSender.SendIntentException ignored){
            ignored.printStackTrace();
        }
    }

    /**
     * task.getResult either returns, and location is requested, or throws the api exception. Only
     * status 6 is acted on: the exception is cast and a(this) is called. Failed casts and send
     * failures are ignored, and other codes do nothing.
     */
    private void resolvePlayServices(com.google.android.gms.tasks.Task<com.google.android.gms.location.LocationSettingsResponse> task) {
        try {
            task.getResult(com.google.android.gms.common.api.ApiException.class);
            // Reached only when getResult did not throw, meaning the location settings satisfy the
            // request.
            requestLocation();
            return;
        }
        catch (com.google.android.gms.common.api.ApiException exception) {
            int statusCode = exception.getStatusCode();
            switch(statusCode) {
                // resolution required
                case 6: {
                    try {
                        ((com.google.android.gms.common.api.ResolvableApiException)exception).a(this);
                    }
                    catch (IntentSender.SendIntentException | ClassCastException ignored) {
                    }
                }
                return;
            }
        }
    }

    /**
     * Needs both fine and coarse location permission. If either is missing, both are requested
     * with PERMISSION_REQUEST_LOCATION and the method returns; onRequestPermissionsResult calls it
     * again once both are granted.
     */
    private void requestLocation()
    {
        final MainActivity activity = this;
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // The last known location arrives through a success listener, and saveLocation ignores
            // a null location, so app.lastLocation keeps its old value when none is known.
            locationClient.getLastLocation().addOnSuccessListener(this, location -> activity.saveLocation(location));
        }
        else {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }, PERMISSION_REQUEST_LOCATION);
            return;
        }
        // This check can run before the listener above delivers its result, so it reflects
        // app.lastLocation as it stood beforehand. With no location, reconnecting apiClient leads
        // back through onConnected, the settings check and this method.
        if (app.lastLocation == null)
        {
            Log.e("Current Location", "No data for location found");
            if (!apiClient.isConnected())
            {
                apiClient.connect();
            }
        }
    }

    @Override
    public final void onLocationChanged(Location location) {
        app.lastLocation = location;
    }

    /**
     * Request code passed to startIntentSenderForResult when a failed Play services connection has
     * a resolution.
     */
    private static final int RC_CONNECT_GOOGLE = 9000;

    /**
     * Request code for the fine and coarse location permission request; onRequestPermissionsResult
     * handles only this code.
     */
    private static final int PERMISSION_REQUEST_LOCATION = 2932;

    /**
     * Maps a connection state to the toolbar presence icon and the connecting flag. CONNECTING and
     * every state other than ONLINE show the offline icon, but only CONNECTING sets connecting, so
     * the progress bar appears only while connecting.
     */
    private void updateConnectionState(ConnectionState connectionState)
    {
        switch (connectionState)
        {
            case CONNECTING:
            {
                setToolbarIcon(PresenceStatus.offline.iconRes, true);
                connecting = true;
                break;
            }
            case ONLINE:
            {
                setToolbarIcon(PresenceStatus.available.iconRes, true);
                connecting = false;
                break;
            }
            default:
            {
                setToolbarIcon(PresenceStatus.offline.iconRes, true);
                connecting = false;
                break;
            }
        }
        // Forces onPrepareOptionsMenu to run again, so the progress bar follows the new connecting
        // value.
        invalidateOptionsMenu();
    }

    public final void showContextMenu(final RosterItem item)
    {
        // True when the part of the jid before the first "@" is all digits: "61400111222@host"
        // gives true and adds the call entry, while "alice@host" or "@host" (empty local part)
        // gives false.
        final boolean numericJid = item.jid.split("@")[0].matches("^[0-9]+$");
        ArrayList<String> menuItems = new ArrayList<>();

        // Meeting items get the meeting entries. Other items split three ways: group items
        // get open plus favourite, items without a formId get the full contact set, and the
        // rest get only the favourite toggle. RosterContextMenuListener receives this same list,
        // so the order here is the order of the dialog entries.
        if (!item.isMeeting)
        {
            if (item.isGroup)
            {
                menuItems.add(getString(R.string.roster_contextmenu_contact_open));
                if (!item.locked)
                {
                    // The favourite flag is the favourite state. When favourite is false the
                    // entry offers adding to favourites, and toggleFavourite flips the flag.
                    String fav = (!item.favourite)
                            ? getString(R.string.roster_contextmenu_contact_favourite)
                            : getString(R.string.roster_contextmenu_contact_favourite_remove);
                    menuItems.add(fav);
                }
            }

            else if (item.formId == null)
            {
                menuItems.add(getString(R.string.roster_contextmenu_contact_open));

                if (!item.locked)
                {
                    String fav = (!item.favourite)
                            ? getString(R.string.roster_contextmenu_contact_favourite)
                            : getString(R.string.roster_contextmenu_contact_favourite_remove);
                    menuItems.add(fav);

                    String mute = (!item.muted)
                            ? getString(R.string.roster_contextmenu_contact_mute)
                            : getString(R.string.roster_contextmenu_contact_unmute);
                    menuItems.add(mute);
                    if(numericJid) {
                        menuItems.add(getString(R.string.roster_contextmenu_contact_call));
                    }

                }
                menuItems.add(getString(R.string.roster_contextmenu_contact_view));

                if (!item.locked)
                {
                    menuItems.add(getString(R.string.roster_contextmenu_contact_delete));
                }
            }

            else
            {
                String favourites = (!item.favourite)
                        ? getString(R.string.roster_contextmenu_contact_favourite)
                        : getString(R.string.roster_contextmenu_contact_favourite_remove);
                menuItems.add(favourites);
            }
        }
        else
        {
            menuItems.add(getString(R.string.roster_contextmenu_contact_open));

            String mute = (!item.muted)
                    ? getString(R.string.roster_contextmenu_contact_mute)
                    : getString(R.string.roster_contextmenu_contact_unmute);
            menuItems.add(mute);
            menuItems.add(getString(R.string.roster_contextmenu_contact_view));
            menuItems.add(getString(R.string.roster_contextmenu_contact_clone_meeting_room));
            menuItems.add(getString(R.string.roster_contextmenu_contact_delete_meeting));
        }

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(item.nickname)
                .setItems(menuItems.toArray(new String[]{}),new RosterContextMenuListener(this, menuItems, item));
        // The label text is resolved from resources here, so the listener has to compare entries
        // by position or by the same strings.
        builder.show();
    }

    /**
     * RosterLoader runs on the shared thread pool executor, so several loads may overlap; each one
     * passes its list to refreshRoster.
     */
    final void loadRoster()
    {
        new RosterLoader(this, false, list -> refreshRoster(list)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    private void refreshRoster(List<RosterItem> items)
    {
        // A null or empty result falls back to the roster stored in rosterDatabase, so an empty
        // load never clears the in-memory roster.
        List<RosterItem> rosterItemsRefreshed = (items == null || items.size() == 0) ? rosterDatabase.getRoster() : items;
        // The list is refilled in place rather than replaced, so code holding a reference to
        // rosterItems sees the new contents.
        rosterItems.clear();
        rosterItems.addAll(rosterItemsRefreshed);
    }

    /**
     * Request code for PinActivity; its result is passed to pinCallback in onActivityResult.
     */
    private static final int ACTIVITY_REQUEST_PIN = 3010;

    /**
     * Request code for the PIN creation screen; on RESULT_OK the returned pin is passed to
     * MessageHelper.unlockWithPin.
     */
    private static final int ACTIVITY_REQUEST_CREATE_PIN = 3013;

    private void openSearch()
    {
        searchView.setVisibility(View.VISIBLE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
        {
            // The reveal starts at the vertical centre of the right edge. The radius is the
            // distance to the far left corner, e.g. width 1080 and height 168 give cy 84 and
            // radius about 1083.3, so the circle covers the whole bar.
            int cx = searchBar.getWidth();
            int cy = searchBar.getHeight() / 2;
            float radius = (float) Math.hypot(cx, cy);
            Animator animator = ViewAnimationUtils.createCircularReveal(searchBar, cx, cy, 0, radius);
            animator.setDuration(200);
            searchBar.setVisibility(View.VISIBLE);
            animator.start();
        }
        else
        {
            // Before Lollipop the overlay fades from alpha 0 to 1 over 150 ms instead of a
            // circular reveal.
            int shortAnimTime = 150;
            searchView.setVisibility(View.VISIBLE);
            searchView.setAlpha(0f);
            ViewCompat.animate(searchView).alpha(1f).setDuration(shortAnimTime).setListener(null);
        }
        searchField.requestFocus();
        InputMethodManager inputManager = (InputMethodManager) searchField.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT asks for the keyboard without forcing it, after focus has been given to
        // the field.
        inputManager.showSoftInput(searchField, InputMethodManager.SHOW_IMPLICIT);
        searchActive = true;
    }

    private void closeSearch()
    {
        // The text is cleared before hiding, so the next openSearch starts with an empty query.
        searchField.setText("");
        KeyboardUtils.hideKeyboard(searchField);
        KeyboardUtils.hideView(searchView);
        searchActive = false;
    }

    private void clearSearchText(View view)
    {
        searchField.setText("");
    }

    /**
     * Sends one clear-unread broadcast per distinct jid in the notification table. Nothing is sent
     * when the store is closed or the query returns no cursor.
     */
    private void clearNotifications() {
        MessageStore store = contactStore;
        List<String> jids = new ArrayList<>();
        if (!store.isClosed()) {
            Cursor cursor = store.database.rawQuery("SELECT * FROM notification", null);
            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String jid = cursor.getString(cursor.getColumnIndex("jid"));
                    // Duplicate rows collapse to one broadcast, e.g. rows a, b, a send broadcasts
                    // for a and b only.
                    if (!jids.contains(jid)) {
                        jids.add(jid);
                    }
                    cursor.moveToNext();
                }
                cursor.close();
            }
        }
        // Broadcasts are sent only after the cursor is closed, so receivers never run while it is
        // open.
        for (String jid : jids) {
            AppBroadcasts.sendClearUnread(this, jid);
        }
    }

    private void onBackClick(View view) {closeSearch();}

    private void onSearchFooterClick(View view) {closeSearch();}

    /**
     * The entered pin is not used here. Acceptance continues startup through
     * updateStartupConnectionPref, and rejection or cancellation closes the activity.
     */
    private void onPinResult(boolean accepted, char[] pin) {
        if (accepted) {
            updateStartupConnectionPref();
        }
        else {
            finish();
        }
    }

    private void saveLocation(Location location) {
        if (location != null) {
            app.lastLocation = location;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setupToolbar(false);
        TabLayout tabLayout = findViewById(R.id.tab_layout);
        viewPager = findViewById(R.id.view_pager);
        searchBar = findViewById(R.id.search_bar);
        backButton = findViewById(R.id.action_back);
        clearButton = findViewById(R.id.action_clear);
        searchResultList = findViewById(R.id.search_result_list);
        searchField = findViewById(R.id.et_search);
        searchView = findViewById(R.id.search_view);
        searchFooter = findViewById(R.id.search_footer);

        // Keeps up to three pages on each side of the current page alive, so tab fragments are not
        // rebuilt when swiping.
        viewPager.setOffscreenPageLimit(3);
        final TabPagerAdapter adapter = new TabPagerAdapter(this, getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager, false);
        rosterDatabase = Database.getRosterStore(this);
        contactStore = Database.getMessageStore(this);
        // Decides the opening tab: a pending resetToMain selects tab 0 and is consumed, otherwise
        // a store with no visible chats opens tab 1.
        final boolean hasConversations = contactStore.hasVisibleChats();
        if (app.resetToMain) {
            viewPager.setCurrentItem(0);
            app.resetToMain = false;
        } else if (!hasConversations) {
            viewPager.setCurrentItem(1);
        }
        rosterAdapter = new RosterAdapter(this, displayedItems, RosterTabs.ListType.CONTACTS, new MainRosterItemListener(this));
        searchResultList.setLayoutManager(new LinearLayoutManager(this));
        searchResultList.setAdapter(rosterAdapter);
        locationClient = com.google.android.gms.location.LocationServices.getFusedLocationProviderClient(this);
        // onConnected, onConnectionSuspended and onConnectionFailed on this activity receive the
        // client's callbacks; the connect call below starts the location flow.
        apiClient = new com.google.android.gms.common.api.GoogleApiClient.Builder(this).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(com.google.android.gms.location.LocationServices.API).build();
        apiClient.connect();
        loadRoster();
        searchField.addTextChangedListener(new MainSearchTextWatcher(this));
        backButton.setOnClickListener(view -> onBackClick(view));
        clearButton.setOnClickListener(view -> clearSearchText(view));
        searchFooter.setOnClickListener(view -> onSearchFooterClick(view));
        // The receiver is built only once, so every registration below uses the same instance and
        // the single unregister call in onDestroy covers all six actions.
        if (receiver == null) {receiver = new MainActivityReceiver(this);}
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("broadcast_update_connection_state"));
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("broadcast_update_contact_list"));
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("broadcast_incoming_message"));
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("broadcast_outgoing_message"));
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("broadcast_clear_unread"));
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("broadcast_update_roster_mute"));
        File file;
        String ringtoneFolderPath;
        File   ringtoneFolder;
        FileOutputStream fos;
        try {
            file = Environment.getExternalStorageDirectory();
            ringtoneFolderPath=file.getPath()+"/media/audio/ringtones/";
            ringtoneFolder = new File(ringtoneFolderPath);
            File verify = new File(ringtoneFolderPath + "sopranogamma.mp3");
            // The ringtone is copied only when the target file is missing, so later launches keep
            // any existing file.
            if (!verify.exists()) {
                InputStream ins = getBaseContext().getResources().openRawResource(
                        R.raw.gamma_primary);
                byte[] buffer;
                try {
                    // available() is used as the size of the whole resource, and a single read
                    // fills the buffer.
                    int size = ins.available();
                    buffer = new byte[size];
                    ins.read(buffer);
                    ins.close();
                }
                catch (IOException e) {
                    // A failed read leaves buffer null, which skips the copy below but still
                    // allows the media store step.
                    buffer = null;
                }
                // copy the ringtone only if it could be read
                if (buffer != null) {
                    if (!ringtoneFolder.exists()) {
                        ringtoneFolder.mkdirs();
                    }
                    try {
                        fos = new FileOutputStream(ringtoneFolderPath + "sopranogamma.mp3");
                        fos.write(buffer);
                        fos.flush();
                        fos.close();
                    }
                    catch (IOException ignored) {
                    }
                }
            }
            // The media store entry is created only while the notification sound is still the
            // default. Once the new URI is saved under "notification_sound" the setting no longer
            // equals DEFAULT_SOUND, so later launches skip this block.
            if (pinSettings.notificationSound.equals(Settings2.DEFAULT_SOUND)) {
                // Asks the media scanner to index the copied file.
                this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + ringtoneFolderPath + "sopranogamma.mp3")));
                File ringtoneFile = new File(ringtoneFolderPath, "sopranogamma.mp3");
                final String filePath = ringtoneFile.getAbsolutePath();
                ContentValues values = new ContentValues();
                values.put(android.provider.MediaStore.MediaColumns.DATA, filePath);
                values.put(android.provider.MediaStore.MediaColumns.TITLE, "Soprano GAMMA");
                values.put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, "Soprano GAMMA");
                values.put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "audio/ogg");
                values.put(android.provider.MediaStore.Audio.Media.IS_NOTIFICATION, true);
                // add the track to the media store
                Uri newUri = null;
                Uri uri = MediaStore.Audio.Media.getContentUriForPath(filePath);
                // An insert returns null when a row for the file cannot be added; the existing row
                // is then updated and its id looked up, so newUri can still be built from it.
                newUri = getContentResolver().insert(uri, values);
                if (newUri == null)
                {
                    getContentResolver().update(uri, values, android.provider.MediaStore.MediaColumns.DATA + " = ?", new String[]{filePath});
                    final String id = RosterStore.queryIdByData(getContentResolver(), uri, filePath);
                    if (id != null)
                    {
                        newUri = Uri.withAppendedPath(uri, String.valueOf(id));
                    }
                }
                // A second insert or update with the same values runs whatever happened above; its
                // URI is not kept.
                Uri reinsertedUri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(filePath), values);
                if (reinsertedUri == null)
                {
                    getContentResolver().update(MediaStore.Audio.Media.getContentUriForPath(filePath), values, MediaStore.Audio.Media.DATA + " = ?", new String[]{filePath});
                }
                Settings2 settings = pinSettings;
                // The URI obtained above becomes both the in-memory sound and the stored
                // preference value.
                String sound = settings.notificationSound = newUri.toString();
                SharedPreferences.Editor editor = settings.sharedPreferences.edit();
                editor.putString("notification_sound", sound);
                editor.apply();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // Startup follows one of three paths: a ready key manager goes straight to
        // updateStartupConnectionPref; PIN mode opens PinActivity; otherwise a fixed passphrase is
        // set and readiness is checked again.
        if (app.keyManager.isReady()) {updateStartupConnectionPref();}
        else {
            if (pinSettings.pinEnabled) {
                PinCallback pinAction = (accepted, providedPin) -> MainActivity.this.onPinResult(accepted, providedPin);
                // PinActivity opens only when the username is longer than six characters. With a
                // username of six characters or fewer in PIN mode, neither the PIN screen nor
                // updateStartupConnectionPref runs here.
                if (pinSettings.username.length() > 6) {
                    try {
                        startActivityForResult(new Intent(this, PinActivity.class), ACTIVITY_REQUEST_PIN);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Must be set before onActivityResult arrives with ACTIVITY_REQUEST_PIN,
                    // because that branch calls pinCallback without a null check. Results are
                    // delivered after startActivityForResult returns, so assigning it here is
                    // still in time.
                    pinCallback = pinAction;
                }
            }
            else {
                // With PIN disabled, the key manager gets a fixed passphrase. Startup continues
                // only if that makes it ready.
                final char[] defaultPasscode = "PASSCODE_PLACEHOLDER".toCharArray();
                app.setPassphrase(defaultPasscode);
                if (app.keyManager.isReady()) {
                    updateStartupConnectionPref();
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A pending resetToMain is consumed on any activity result, before the request code is
        // examined.
        if (app.resetToMain) {
            app.resetToMain = false;
            viewPager.setCurrentItem(0);
        }
        if (requestCode == ACTIVITY_REQUEST_CREATE_PIN) {
            if (resultCode == RESULT_OK) {
                MessageHelper.unlockWithPin(this, data.getCharArrayExtra("pin"), getString(R.string.creating_your_pin), true);
            }
        }
        else if (requestCode == ACTIVITY_REQUEST_PIN) {
            // Acceptance needs RESULT_OK, a non-null extras bundle and a "pin" extra; anything
            // else, including the back button, counts as rejection and leads to finish through
            // onPinResult.
            if (resultCode == RESULT_OK && data.getExtras() != null && data.hasExtra("pin")) {
                final char[] enteredCode = data.getCharArrayExtra("pin");
                pinCallback.pinCallbackAction(true, enteredCode);
            }
            else {
                pinCallback.pinCallbackAction(false, null);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_search:
                openSearch();
                return true;
            case R.id.action_settings:
                // CLEAR_TOP reuses an existing SettingsActivity in the task instead of stacking a
                // new one.
                Intent intent = new Intent(getBaseContext(), SettingsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return true;
            case R.id.action_new_msg:
                {
                    // Items with a formId and a2p items are left out of the new-chat
                    // list.
                    final Intent newChat = new Intent(this, ChatActivity.class);
                    final ArrayList<RosterItem> rosterList = new ArrayList<>();
                    for (RosterItem rosterItem : rosterItems) {
                        if (rosterItem.formId != null || rosterItem.isA2p) {
                            continue;
                        }
                        rosterList.add(rosterItem);
                    }

                    newChat.putParcelableArrayListExtra(ChatActivity.ROSTER_LIST_EXTRA, rosterList);
                    startActivity(newChat);
                    return true;
                }
            case R.id.action_profile:
                // The profile opens whenever it is enabled, with or without an avatar. Otherwise
                // the tap is consumed without action.
                if (pinSettings.profileEnabled) {
                    final Intent profileIntent = new Intent(getBaseContext(), ProfileActivity.class);
                    profileIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(profileIntent);
                }
                return true;
            case R.id.action_privacy:
                final Intent webIntent = new Intent(Intent.ACTION_VIEW);
                webIntent.setData(Uri.parse(getString(R.string.privacy_url)));
                startActivity(webIntent);
                return true;
            case R.id.action_about:
                final Intent aboutIntent = new Intent(Intent.ACTION_VIEW);
                aboutIntent.setData(Uri.parse(getString(R.string.about_url)));
                startActivity(aboutIntent);
                return true;
            case R.id.action_exit:
                // Clearing "connstartup" stops a connection at the next start; clearNotifications
                // then broadcasts unread clears before the app exits.
                PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("connstartup", false).apply();
                clearNotifications();
                app.exitApp(this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The profile item is enabled here when the setting allows it; this method never disables
        // it.
        if (pinSettings != null && pinSettings.profileEnabled) {menu.findItem(R.id.action_profile).setEnabled(true);}
        // Follows the connecting flag set by updateConnectionState.
        menu.findItem(R.id.action_progress_bar).setVisible(connecting);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_LOCATION) {
            // Both location permissions must be granted to retry requestLocation; any other result
            // shows the denial dialog, which names only fine location.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                requestLocation();
            }
            else {
                PermissionDialogs.showPermissionDeniedDialog(this, Manifest.permission.ACCESS_FINE_LOCATION, R.string.msg_location_permission);
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (searchActive) {
            closeSearch();
        } else {
            // Outside search, back sends the task to the background instead of finishing the
            // activity, so its state and receivers survive.
            moveTaskToBack(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // app.certificateManager.foregroundAct holds this activity only while it is resumed. onPause clears
        // it only if it still points here, so a value set by another activity in between is kept.
        app.certificateManager.foregroundAct = this;

        if (app.resetToMain) {
            viewPager.setCurrentItem(0);
            app.resetToMain = false;
        }

        try {
            // update badge count
            final int unreadMessages = contactStore.countUnreadMessages();
            BadgeHelper.updateBadge(this, unreadMessages);
        }
        catch (Exception e) {e.printStackTrace();}

        // The state shown on resume is ONLINE only when the client is connected.
        ConnectionState connectionState = app.xmppConnection != null && app.xmppConnection.isConnectedNow() ? ConnectionState.ONLINE : ConnectionState.OFFLINE;
        updateConnectionState(connectionState);

        ImageView toolbarUserStatus = toolbar.findViewById(R.id.toolbar_user_status);
        toolbarUserStatus.setVisibility(View.VISIBLE);
        // PresenceStatus.valueOf throws IllegalArgumentException when statusMode names no
        // constant.
        toolbarUserStatus.setImageResource(PresenceStatus.valueOf(pinSettings.statusMode).iconRes);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Reads the same certificate manager field that onResume assigned.
        de.duenndns.ssl.MemorizingTrustManager trustManager = app.certificateManager;
        if (trustManager.foregroundAct == this) {
            trustManager.foregroundAct = null;
        }
        // Cancels any favourite toast still on screen when the activity leaves the foreground.
        if (toast != null) {
            toast.cancel();
        }
    }

    /**
     * Hides rather than deletes: the roster row keeps its data with hide_from_main set to 1,
     * listeners are told the contact list changed, and the chat with that jid is cleared.
     */
    private void hideRosterItem(RosterItem item, DialogInterface dialogInterface, int i)
    {
        RosterStore rosterStore = rosterDatabase;
        ContentValues values = new ContentValues();
        values.put("hide_from_main", 1);
        SQLiteDatabase database = rosterStore.database;
        String[] rosterItemJid = new String[]{item.jid};
        // Every row with this jid is updated; with no match nothing changes, but the broadcast and
        // chat clear below still run.
        database.update("roster", values, "jid = ?", rosterItemJid);
        AppBroadcasts.sendContactListUpdate(rosterStore.context);
        rosterStore.clearChat(item.jid);
    }

    /**
     * Matches nickname and jid case-insensitively. Message text from getMessagesText is checked
     * against the lowercased query. Archived items are excluded. An empty query matches every
     * non-locked item, since contains("") is always true.
     */
    static List<RosterItem> searchRoster(MainActivity activity, String query)
    {
        // Runs in list order and returns matches in that order. For each item it also calls
        // loadThreadText, so each query costs one store call per item.
        List<RosterItem> results = new ArrayList<>();
        ArrayList<RosterItem> items = activity.rosterItems;
        // An empty in-memory roster is filled from rosterDatabase through refreshRoster's
        // empty-list fallback before searching.
        if (items.size() == 0) {
            activity.refreshRoster(items);
        }
        for (RosterItem item : items) {
            if (!item.locked && (item.nickname.toLowerCase().contains(query.toLowerCase())
                    || item.jid.toLowerCase().contains(query.toLowerCase())
                    || activity.contactStore.loadThreadText(item.jid).contains(query.toLowerCase()))) {
                results.add(item);
            }
        }
        return results;
    }

    static void handleConnectionState(MainActivity activity, Intent intent)
    {
        // Expects a ConnectionState in the "connection_state" extra; the cast fails for any other
        // serializable type.
        activity.updateConnectionState((ConnectionState) intent.getSerializableExtra("connection_state"));
    }

    static void callContact(MainActivity activity, RosterItem item)
    {
        // The number is the jid's local part, e.g. "61400111222@host" dials "tel: +61400111222".
        String number = item.jid.split("@")[0];
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel: +" + number));
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            // Request code 2220 has no branch in onRequestPermissionsResult here, so a grant
            // starts no call; choosing call again places it.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CALL_PHONE}, 2220);
            return;
        }
        activity.startActivity(intent);
    }

    /**
     * Updates the roster item for message.sender with the unread count, last-seen time and preview
     * text. Messages with sendStatus 5 and meeting control messages are ignored.
     */
    static void insertNewMessage(MainActivity activity, Intent intent)
    {
        MessageItem message = intent.getParcelableExtra("message_item");
        boolean meetingControl = message.contentType != null && message.contentType.equals("meeting_control");
        if (message.sendStatus == 5 || meetingControl) {
            return;
        }
        boolean found = false;
        for (int i = 0; i < activity.rosterItems.size(); i++) {
            RosterItem item = activity.rosterItems.get(i);
            if (!item.jid.equals(message.sender)) {
                continue;
            }
            // Only direction 0 increments the unread count; other directions still update lastSeen
            // and the preview.
            if (message.direction == 0) {
                item.incrementUnreadCount();
            }
            item.lastSeen = message.sentTime;
            // A null body is previewed as an empty string, and a non-null payload is passed as
            // true so the helper can build the preview from the other fields.
            item.displayName = MessageHelper.getPreviewText(activity, message.body == null ? "" : message.body,
                    message.payload != null, message.contentType, message.sendStatus, message.extra,
                    message.requireAck);
            found = true;
            break;
        }
        // A sender missing from the in-memory list is loaded from rosterDatabase and inserted at
        // index 0. If the database has no row for it either, the message leaves the roster
        // unchanged.
        if (!found) {
            RosterItem item = activity.rosterDatabase.getRosterItem(message.sender);
            if (item != null) {
                if (message.direction == 0) {
                    item.incrementUnreadCount();
                }
                item.lastSeen = message.sentTime;
                item.displayName = MessageHelper.getPreviewText(activity, message.body == null ? "" : message.body,
                        message.payload != null, message.contentType, message.sendStatus, message.extra,
                        message.requireAck);
                activity.rosterItems.add(0, item);
                return;
            }
        }
    }

    /**
     * Meeting items go to RosterDeleteDialogListener. Other items are hidden from the
     * main list through hideRosterItem.
     */
    static void confirmDelete(MainActivity activity, RosterItem item)
    {
        android.support.v7.app.AlertDialog.Builder builder;
        String positiveLabel;
        DialogInterface.OnClickListener listener;
        if (item.isMeeting) {
            builder = new android.support.v7.app.AlertDialog.Builder(activity).setIcon(android.R.drawable.ic_dialog_alert).setTitle(activity.getString(R.string.detailsDeleteTitle))
                    .setMessage(activity.getString(R.string.detailsDeleteMeeting));
            positiveLabel = activity.getString(R.string.detailsConfirmYes);
            listener = new RosterDeleteDialogListener(activity, item);
        } else {
            builder = new android.support.v7.app.AlertDialog.Builder(activity).setIcon(android.R.drawable.ic_dialog_alert).setTitle(activity.getString(R.string.detailsHideTitle))
                    .setMessage(activity.getString(R.string.detailsHideMessage));
            positiveLabel = activity.getString(R.string.detailsConfirmYes);
            // The lambda passes the dialog and button index on, though hideRosterItem uses only
            // the item.
            listener = (dialog, which) -> activity.hideRosterItem(item, dialog, which);
        }
        // The negative button has no listener, so it only dismisses the dialog.
        builder.setPositiveButton(positiveLabel, listener).setNegativeButton(activity.getString(R.string.detailsConfirmNo), null).show();
    }

    /**
     * Resets unreadCount on the first item whose jid matches the "jid" extra. A missing extra or
     * an unknown jid changes nothing.
     */
    static void clearUnread(MainActivity activity, Intent intent)
    {
        String jid = intent.getStringExtra("jid");
        if (jid != null) {
            for (int i = 0; i < activity.rosterItems.size(); i++) {
                RosterItem item = activity.rosterItems.get(i);
                if (item.jid.equals(jid)) {
                    item.unreadCount = 0;
                    return;
                }
            }
        }
    }

    static void openChat(MainActivity activity, RosterItem item)
    {
        Intent intent = new Intent(activity, ChatActivity.class);
        intent.putExtra("roster_item", item);
        activity.startActivity(intent);
    }

    /**
     * Two lists are updated. The first matching displayed item is changed and its row refreshed
     * through the adapter, then every matching item in rosterItems gets the new mute state without
     * a notification.
     */
    static void updateRosterMute(MainActivity activity, Intent intent)
    {
        String jid = intent.getStringExtra("jid");
        // A missing "roster_mute" extra reads as false, which unmutes.
        boolean muted = intent.getBooleanExtra("roster_mute", false);
        for (int i = 0; i < activity.displayedItems.size(); i++) {
            RosterItem item = activity.displayedItems.get(i);
            if (jid.equals(item.jid)) {
                item.muted = muted;
                activity.rosterAdapter.notifyItemChanged(i);
                break;
            }
        }
        for (RosterItem item : activity.rosterItems) {
            if (item.jid.equals(jid)) {
                item.muted = muted;
            }
        }
    }

    /**
     * Meeting items open ChatDetailActivity in info-only mode with the participant list from
     * rosterDatabase; every other item opens ContactInfoActivity. Both receive the item under
     * "roster_item".
     */
    static void showDetails(MainActivity activity, RosterItem item)
    {
        Intent intent;
        if (item.isMeeting) {
            intent = new Intent(activity, ChatDetailActivity.class);
            intent.putExtra(ChatDetailActivity.INFO_ONLY_EXTRA, true);
            intent.putExtra("roster_item", item);
            intent.putStringArrayListExtra(ChatActivity.ROSTER_LIST_EXTRA, activity.rosterDatabase.getParticipants(item.jid));
        } else {
            intent = new Intent(activity, ContactInfoActivity.class);
            intent.putExtra("roster_item", item);
        }
        activity.startActivity(intent);
    }

    /**
     * The previous toast is cancelled so rapid toggles don't queue messages. The text is chosen
     * before favourite is flipped: favourite false reads "added", then becomes true and is
     * persisted.
     */
    static void toggleFavourite(MainActivity activity, RosterItem item)
    {
        Toast currentToast = activity.toast;
        if (currentToast != null) {
            currentToast.cancel();
        }
        activity.toast = Toast.makeText(activity,
                item.nickname + " " + activity.getString(!item.favourite ? R.string.msg_contact_added_to_favorite
                        : R.string.msg_contact_removed_from_favorite), Toast.LENGTH_SHORT);
        activity.toast.show();
        item.favourite = !item.favourite;
        // The flipped flag is written to rosterDatabase after the toast is shown.
        activity.rosterDatabase.setFavourite(item);
    }

    @Override
    public void onDestroy() {
        // Unregistering once removes the receiver from all six actions it was registered for in
        // onCreate.
        if (receiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        }
        super.onDestroy();
    }


    @Override
    public void onStop() {
        // Disconnecting stops the Play services client while the activity is not visible; in this
        // class apiClient.connect is called only in onCreate and requestLocation.
        apiClient.disconnect();
        super.onStop();
    }

}
