/*
 * Keeps the download records of one open cache file in an AudioCacheMap and drives the helper
 * services that download, delete, load, save and update entries, learning their outcomes through
 * local broadcast receivers registered in onCreate. Changes the map reports to statusListener
 * stamp lastChangeTime and are rebroadcast; a save stamps saveStartTime, and a matching SAVED
 * reply copies that into lastSaveTime, so hasUnsavedChanges just compares the two stamps. Each
 * started download raises activeDownloads and puts the service in the foreground; replies for
 * queued or current-cache items lower it, and at zero the service saves if needed and leaves the
 * foreground. A static table, shared by every instance, holds maps by cache file name so that maps
 * can be handed over by name, including when another file is merged in with MERGE_AND_DELETE.
 */
package app.priletor.murottalJuz29MP3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The public methods delegate to cacheMap and fall back to false, "" or an empty item when it is
 * null, which is the case after onDestroy.
 */
public class AudioCacheService extends Service implements CacheController {
    /**
     * Created lazily by putCacheMap and never reset here, so it outlives any one service instance.
     * It is a ConcurrentHashMap, which rejects null values; that is why putCacheMap removes the
     * entry instead of storing a null map.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * The map for currentFilename; switchCache and a merge-load replace it, and onDestroy drops it
     * to null.
     */
    AudioCacheMap cacheMap;
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * URIs with a download in flight. The set is created on first add and set back to null once it
     * empties, so every reader checks for null first.
     */
    private Set<String> queuedUris;
    /**
     * Raised once per started download and lowered by each matching end reply; every decrement
     * clamps it at zero, so a stray extra reply cannot push it negative.
     */
    private int activeDownloads;
    /**
     * Wall-clock stamps in milliseconds. For example, a change at 1000 followed by a save started
     * at 1200 leaves lastSaveTime at 1200 and nothing unsaved, while a change at 1300 during that
     * save stays unsaved.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /** When the running save started; its SAVED reply covers the changes stamped up to then. */
    private long saveStartTime;
    /**
     * Name of the save in flight, or "" when idle. Saver replies for any other name are ignored.
     */
    private String savingFilename;
    /**
     * Name of the load in flight, or "" when idle; startLoad drops a second request for this name.
     */
    private String loadingFilename;
    /**
     * Starts as "" so the first openCache takes the merge path of switchCache.
     */
    private String currentFilename;
    /**
     * A load to start once a saver reply arrives; startLoad and a LOADED reply also clear it when
     * they handle that same name.
     */
    private String pendingFilename;
    /**
     * Called after the STATUS_CHANGE broadcast for each state change; null means nobody else is
     * told.
     */
    private CacheController.StatusListener externalStatusListener;
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so progress updates rewrite the same notification rather than making
     * new ones.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Both listeners are built before the first map, so that map gets mapListener at construction;
     * statusListener is attached later, in onCreate.
     */
    public AudioCacheService() {
        this.currentFilename = "";
        this.pendingFilename = "";
        this.mapListener = new AudioCacheMap.MapListener() {
            @Override
            public final void onDeleted(String fromUri, String toPath, boolean succeeded) {
                if (succeeded) {
                    AudioCacheService.this.broadcastDeleted(fromUri, toPath);
                    return;
                }
                AudioCacheService.this.broadcastError(fromUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, toPath));
            }
        };
        this.statusListener = new CacheController.StatusListener() {
            @Override
            public final void onStateChanged(final String key, final CacheItem.CacheState cacheState) {
                // This stamp is what makes hasUnsavedChanges true, so the next saveIfChanged
                // writes the map.
                AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                final Intent intent = new Intent();
                intent.setAction("app.priletor.murottalJuz29MP3.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory("android.intent.category.DEFAULT");
                // The state travels as its enum name(), so a receiver can turn it back with
                // valueOf.
                intent.putExtra("app.priletor.murottalJuz29MP3.extra.STATUS", cacheState.name());
                intent.putExtra("app.priletor.murottalJuz29MP3.extra.FILE", key);
                AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
                // The external listener hears each change after the local broadcast has been sent.
                if (AudioCacheService.this.externalStatusListener != null) {
                    AudioCacheService.this.externalStatusListener.onStateChanged(key, cacheState);
                }
            }
        };
        // This first map has no statusListener yet; onCreate attaches it.
        this.cacheMap = new AudioCacheMap(this.mapListener);
    }

    /**
     * A null or empty name is ignored. A null map deletes the entry for the name, so a name can be
     * unregistered through this same call.
     */
    public static void putCacheMap(final String filename, final AudioCacheMap audioCacheMap) {
        if (filename != null && filename.length() > 0) {
            if (AudioCacheService.cacheMaps == null) {
                AudioCacheService.cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (AudioCacheService.cacheMaps != null) {
                if (audioCacheMap != null) {
                    AudioCacheService.cacheMaps.put(filename, audioCacheMap);
                }
                else {
                    AudioCacheService.cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when the name
     * was never stored.
     */
    public static AudioCacheMap getCacheMap(final String filename) {
        if (filename != null && filename.length() > 0 && AudioCacheService.cacheMaps != null) {
            return AudioCacheService.cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Saves under currentFilename; while that is still "" startSave ignores the call, so nothing
     * is written before a cache file is open.
     */
    private void saveIfChanged() {
        if (this.hasUnsavedChanges()) {
            this.startSave(this.currentFilename, this.cacheMap);
        }
    }

    /**
     * apply() writes the flag in the background, so a read right after
     * this call still sees it in memory.
     */
    private static void putNotFound(final Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            final SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                final SharedPreferences.Editor edit = sharedPreferences.edit();
                if (edit != null) {
                    // mergeCache reads this same "notfound_" key to skip a file that was missing
                    // or has already been merged.
                    edit.putBoolean("notfound_" + filename, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * Needs a non-empty name and a map. A repeat request for the name already being saved is
     * dropped; a different name replaces savingFilename, so the earlier save's reply no longer
     * matches and the saver receiver ignores it.
     */
    private void startSave(final String savingFilename, final AudioCacheMap audioCacheMap) {
        if (savingFilename != null) {
            if (savingFilename.length() > 0) {
                if (audioCacheMap != null) {
                    if (!savingFilename.equals(this.savingFilename)) {
                        final Intent intent = new Intent(this, AudioCacheSaver.class);
                        // The map goes into the static table under this name before the saver
                        // starts, so the table holds it by the time the saver service runs.
                        putCacheMap(savingFilename, audioCacheMap);
                        intent.putExtra("app.priletor.murottalJuz29MP3.extra.FILENAME", savingFilename);
                        this.savingFilename = savingFilename;
                        // Stamped before the saver starts; the SAVED reply copies it into
                        // lastSaveTime, which leaves changes made during the save still unsaved.
                        this.saveStartTime = System.currentTimeMillis();
                        // ContextCompat uses startForegroundService on API 26 and later and plain
                        // startService below that.
                        android.support.v4.content.ContextCompat.startForegroundService(this, intent);
                    }
                }
            }
        }
    }

    /**
     * Uses the same duplicate guard as startSave, keyed on loadingFilename. Clearing a matching
     * pendingFilename keeps the saver receiver from starting this load a second time.
     */
    final void startLoad(final String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(this.loadingFilename)) {
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("app.priletor.murottalJuz29MP3.extra.FILENAME", filename);
                this.loadingFilename = filename;
                this.startService(intent);
                if (filename.equals(this.pendingFilename)) {
                    this.pendingFilename = "";
                }
            }
        }
    }

    /**
     * With no registered map for the name, a fresh map becomes current, is registered and is
     * loaded from file; when the flag is set, it first absorbs the old map. Otherwise the registered
     * map is reused with this service's listeners and, when the flag is set, absorbs the current map.
     * currentFilename changes last in both paths.
     */
    private void switchCache(final String currentFilename, final boolean merge) {
        // A map the static table already holds under this name, for example one kept by openCache
        // or placed there by the loader, is reused instead of being rebuilt.
        AudioCacheMap cacheMap = getCacheMap(currentFilename);
        if (cacheMap == null) {
            cacheMap = new AudioCacheMap(this.mapListener);
            // The merge takes in the entries gathered in the previous map before any file was
            // opened.
            if (merge && this.cacheMap != null) {
                cacheMap.merge(this.cacheMap);
            }
            this.cacheMap = cacheMap;
            // The status listener is attached before the load starts, so state changes that arrive
            // with the loaded data are stamped and broadcast.
            this.cacheMap.statusListener = this.statusListener;
            putCacheMap(currentFilename, this.cacheMap);
            this.startLoad(currentFilename);
        }
        else {
            cacheMap.mapListener = this.mapListener;
            cacheMap.statusListener = this.statusListener;
            // Merging a map into itself is skipped when the registered map is already the current
            // one.
            if (merge && this.cacheMap != null && cacheMap != this.cacheMap) {
                cacheMap.merge(this.cacheMap);
            }
            this.cacheMap = cacheMap;
        }
        this.currentFilename = currentFilename;
    }

    /**
     * Both stamps start at zero, so nothing counts as unsaved until the first state change.
     */
    private boolean hasUnsavedChanges() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind gets a new binder wrapping this service.
        return new AudioServiceBinder(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26, so older versions skip this block and use
        // the builder's channel id without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW makes the channel silent. The id must match the
            // one in getNotificationBuilder.
            final NotificationChannel channel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // VISIBILITY_SECRET keeps the download notification off the lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }
        // A missing map or the EMPTY sentinel is replaced, so the listener below is never attached
        // to EMPTY.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(this.mapListener);
        }
        this.cacheMap.statusListener = this.statusListener;
        // Each receiver is registered only while its field is null; onDestroy unregisters it and
        // nulls the field, so registrations stay paired.
        if (this.downloaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("app.priletor.murottalJuz29MP3.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("app.priletor.murottalJuz29MP3.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("app.priletor.murottalJuz29MP3.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("app.priletor.murottalJuz29MP3.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("app.priletor.murottalJuz29MP3.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
            }
        }
        if (this.saverReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("app.priletor.murottalJuz29MP3.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("app.priletor.murottalJuz29MP3.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("app.priletor.murottalJuz29MP3.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.saverReceiver, intentFilter);
                // Save tracking starts idle alongside its receiver, so startSave's equality check
                // accepts the first save.
                this.savingFilename = "";
            }
        }
        if (this.loaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("app.priletor.murottalJuz29MP3.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("app.priletor.murottalJuz29MP3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("app.priletor.murottalJuz29MP3.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("app.priletor.murottalJuz29MP3.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, intentFilter);
                this.loadingFilename = "";
            }
        }
        if (this.updaterReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("app.priletor.murottalJuz29MP3.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("app.priletor.murottalJuz29MP3.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("app.priletor.murottalJuz29MP3.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers go first, so replies that arrive after this point are not handled by this
        // instance.
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }
        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }
        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // startSave puts the map into the static table before this instance drops its reference,
        // so the save started here still has a map under the file name.
        this.saveIfChanged();
        if (this.cacheMap != null) {
            // The map can stay in the static table, so it is cut loose from this destroyed
            // service's listeners.
            this.cacheMap.statusListener = null;
            this.cacheMap.mapListener = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(final Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Dispatches on the action: START and SET_ITEM do nothing beyond starting the service, and an
     * unknown action is ignored. START_NOT_STICKY means the system does not recreate the service
     * after killing it when no new intents are pending.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String action = intent.getAction();
        if (!action.equals("app.priletor.murottalJuz29MP3.AudioCache.action.START")) {
            if (action.equals("app.priletor.murottalJuz29MP3.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("app.priletor.murottalJuz29MP3.extra.FILENAME");
                // An empty or missing FILENAME falls back to the open file. For example,
                // SAVE_CACHE with no extra while "a.cache" is open saves "a.cache".
                if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                    filename = this.currentFilename;
                }
                // With ONLY_IF_CHANGED the save runs only if the stamps show new changes; without
                // the extra it always runs.
                if (!intent.getBooleanExtra("app.priletor.murottalJuz29MP3.extra.ONLY_IF_CHANGED", false) || this.hasUnsavedChanges()) {
                    this.saveCache(filename);
                }
            }
            else if (action.equals("app.priletor.murottalJuz29MP3.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("app.priletor.murottalJuz29MP3.extra.FILENAME");
                if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                    filename = this.currentFilename;
                }
                // If both names are empty, startLoad ignores the request.
                this.startLoad(filename);
            }
            else if (!action.equals("app.priletor.murottalJuz29MP3.AudioCache.action.SET_ITEM")) {
                if (action.equals("app.priletor.murottalJuz29MP3.AudioCache.action.DOWNLOAD")) {
                    // The boolean extras default to false, and a missing AUTOPLAY_INTENT arrives
                    // as null, which download accepts.
                    this.download(intent.getStringExtra("app.priletor.murottalJuz29MP3.extra.FROM_URI"), intent.getBooleanExtra("app.priletor.murottalJuz29MP3.extra.OVERWRITE", false), intent.getBooleanExtra("app.priletor.murottalJuz29MP3.extra.AUTOPLAY", false), intent.getParcelableExtra("app.priletor.murottalJuz29MP3.extra.AUTOPLAY_INTENT"));
                }
                else if (action.equals("app.priletor.murottalJuz29MP3.AudioCache.action.DELETE")) {
                    this.delete(intent.getStringExtra("app.priletor.murottalJuz29MP3.extra.FROM_URI"));
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true makes the system call onRebind for later binds instead of onBind.
        return true;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            // The channel id matches the one created in onCreate. Ongoing plus only-alert-once
            // lets progress updates replace the text and bar without sounding again.
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache").setContentTitle(this.getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    private void saveCache(final String filename) {
        this.startSave(filename, this.cacheMap);
    }

    /**
     * The set ignores duplicates, so re-adding a URI already in flight changes nothing.
     */
    private void addQueued(final String uri) {
        if (this.queuedUris == null) {
            this.queuedUris = new android.support.v4.util.ArraySet<String>();
        }
        this.queuedUris.add(uri);
    }

    final boolean isQueued(final String uri) {
        // False for a null URI or while no set exists.
        return this.queuedUris != null && uri != null && this.queuedUris.contains(uri);
    }

    /**
     * The no-argument form sends ERROR with an empty FILE and no message, for failures that have
     * no item or text to report.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("app.priletor.murottalJuz29MP3.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("app.priletor.murottalJuz29MP3.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for failures tied to one item, carrying a readable message for display.
     */
    final void broadcastError(final String file, final String errorMessage) {
        final Intent intent = new Intent();
        intent.setAction("app.priletor.murottalJuz29MP3.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("app.priletor.murottalJuz29MP3.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("app.priletor.murottalJuz29MP3.extra.FILE", file);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent once a load, or a merge-load, has been applied to the open map.
     */
    final void broadcastLoaded(final String file) {
        final Intent intent = new Intent();
        intent.setAction("app.priletor.murottalJuz29MP3.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("app.priletor.murottalJuz29MP3.extra.FILENAME", file);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for cancelled loads and saves, each keyed by cache file name.
     */
    final void broadcastCancelled(final String file) {
        final Intent intent = new Intent();
        intent.setAction("app.priletor.murottalJuz29MP3.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("app.priletor.murottalJuz29MP3.extra.FILENAME", file);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Fired for finished downloads from both the downloader and the updater paths.
     */
    final void broadcastDownloaded(final String fromUri, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction("app.priletor.murottalJuz29MP3.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("app.priletor.murottalJuz29MP3.extra.FROM_URI", fromUri);
        intent.putExtra("app.priletor.murottalJuz29MP3.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Fired both from the map's delete listener and from delete's own callback.
     */
    final void broadcastDeleted(final String fromUri, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction("app.priletor.murottalJuz29MP3.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("app.priletor.murottalJuz29MP3.extra.FROM_URI", fromUri);
        intent.putExtra("app.priletor.murottalJuz29MP3.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The three setters below forward to the open map and do nothing once onDestroy has dropped
     * it.
     */
    public final void setState(final String uri, final CacheItem.CacheState cacheState) {
        if (this.cacheMap != null) {
            this.cacheMap.setState(uri, cacheState);
        }
    }

    public final void setDownloaded(final String uri, final boolean downloaded) {
        if (this.cacheMap != null) {
            this.cacheMap.setDownloaded(uri, downloaded);
        }
    }

    public final void setProgress(final String uri, final int progress) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(uri, progress);
        }
    }

    /**
     * Returns true when the URI is already queued, already cached, or a download was started; it
     * returns false when there is no map, the URI is empty, or storage is not writable. Completion
     * arrives later through FileDownloaderReceiver.
     */
    public final boolean download(final String fromUri, final boolean overwrite, final boolean autoplay, final PendingIntent pendingIntent) {
        if (this.isQueued(fromUri)) {
            return true;
        }
        if (this.cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // The cached shortcut needs overwrite off, a downloaded record and the file still on
            // disk; if the file is gone, the call falls through and downloads again.
            if (!overwrite && this.cacheMap.isDownloaded(fromUri)) {
                final String path = this.cacheMap.getPath(fromUri);
                if (new File(path).exists()) {
                    this.cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                    final Intent intent = new Intent();
                    intent.setAction("app.priletor.murottalJuz29MP3.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra("app.priletor.murottalJuz29MP3.extra.FROM_URI", fromUri);
                    intent.putExtra("app.priletor.murottalJuz29MP3.extra.TO_PATH", path);
                    this.localBroadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            if (CacheSettings.isStorageWritable()) {
                final Notification notification = this.getNotificationBuilder().setContentText("").build();
                // The count rises and the service enters the foreground before the downloader
                // starts, so each end reply has a matching increment to undo.
                ++this.activeDownloads;
                this.startForeground(R.id.audio_download_notification, notification);
                this.cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);
                // The cache folder is made on demand; mkdirs returns false when the folder already
                // exists, and that result is not needed.
                new File(this.cacheMap.getDirectory()).mkdirs();
                // The new file name is stored before getPath is called below, so the downloader is
                // told the freshly generated location.
                final String fileName = this.cacheMap.generateFileName(fromUri);
                this.cacheMap.setFileName(fromUri, fileName);
                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("app.priletor.murottalJuz29MP3.extra.FROM_URI", fromUri);
                intent.putExtra("app.priletor.murottalJuz29MP3.extra.TO_PATH", this.cacheMap.getPath(fromUri));
                intent.putExtra("app.priletor.murottalJuz29MP3.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("app.priletor.murottalJuz29MP3.extra.AUTOPLAY", autoplay);
                // Tags the download with the file open now, so a reply that arrives after a switch
                // is seen as belonging to another cache.
                intent.putExtra("app.priletor.murottalJuz29MP3.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                intent.putExtra("app.priletor.murottalJuz29MP3.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) {
                    intent.putExtra("app.priletor.murottalJuz29MP3.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                // The downloader is always told not to overwrite; the caller's overwrite flag only
                // bypasses the already-cached shortcut above.
                intent.putExtra("app.priletor.murottalJuz29MP3.extra.OVERWRITE", false);
                final ArrayList<String> list = new ArrayList<String>();
                list.add("text/html");
                intent.putStringArrayListExtra("app.priletor.murottalJuz29MP3.extra.UNACCEPTABLE_MIME_TYPES", list);
                this.startService(intent);
                // Once the URI is queued, the isQueued check at the top makes repeat calls return
                // true without starting a second downloader.
                this.addQueued(fromUri);
                return true;
            }
        }
        return false;
    }

    public final boolean download(final String uri) {
        return this.download(uri, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items are sent a cancel. The state and the download count are
     * updated later, when the downloader's CANCELLED broadcast comes back.
     */
    public final void cancelDownload(final String uri) {
        if (this.cacheMap != null && uri != null && uri.length() > 0) {
            final CacheItem.CacheState state = this.cacheMap.getState(uri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                final Intent intent = new Intent("app.priletor.murottalJuz29MP3.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                intent.putExtra("app.priletor.murottalJuz29MP3.extra.FROM_URI", uri);
                intent.putExtra("app.priletor.murottalJuz29MP3.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("app.priletor.murottalJuz29MP3.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                this.startService(intent);
            }
        }
    }

    /**
     * Returns true once the record qualifies, even when its path is empty and nothing else
     * happens. A missing file resets the record at once, with no broadcast; an existing file is
     * deleted in the background and reported through the callback.
     */
    public final boolean delete(final String fileUri) {
        if (this.cacheMap != null && fileUri != null && fileUri.length() > 0 && CacheSettings.isStorageWritable() && this.cacheMap.isDownloaded(fileUri)) {
            final String path = this.cacheMap.getPath(fileUri);
            if (path != null && path.length() > 0) {
                if (!new File(path).exists()) {
                    this.cacheMap.setDownloaded(fileUri, false);
                    this.cacheMap.setState(fileUri, CacheItem.CacheState.READY);
                }
                else {
                    final FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public final void onComplete(final boolean success) {
                            if (success) {
                                // The callback reaches the map through the field at the time it
                                // completes, not the map current when delete was called.
                                AudioCacheService.this.cacheMap.setDownloaded(fileUri, false);
                                AudioCacheService.this.cacheMap.setState(fileUri, CacheItem.CacheState.READY);
                                AudioCacheService.this.broadcastDeleted(fileUri, path);
                            }
                            else {
                                AudioCacheService.this.broadcastError(fileUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleter.execute(path);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * An empty item is returned instead of null when no map is open.
     */
    public final CacheItem getItem(final String uri) {
        if (this.cacheMap != null) {
            return this.cacheMap.getItem(uri);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(final String uri) {
        return this.cacheMap != null && this.cacheMap.hasItem(uri);
    }

    public final boolean isDownloaded(final String uri) {
        return this.cacheMap != null && this.cacheMap.isDownloaded(uri);
    }

    /**
     * Returns "" instead of null when no map is open.
     */
    public final String getPath(final String uri) {
        if (this.cacheMap != null) {
            return this.cacheMap.getPath(uri);
        }
        return "";
    }

    /**
     * The path of a file name in the cache folder, or "" with no open map.
     */
    public final String getCachePath(final String fileName) {
        if (this.cacheMap != null) {
            return new File(this.cacheMap.getDirectory(), fileName).getPath();
        }
        return "";
    }

    /**
     * Files flagged by putNotFound and the open file itself are skipped. The loader is asked to
     * merge and delete, and the result comes back to AudioCacheLoaderReceiver with
     * MERGE_AND_DELETE set.
     */
    public final void mergeCache(final String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                final SharedPreferences sharedPreferences = this.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (sharedPreferences != null) {
                    notFound = sharedPreferences.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound && !filename.equals(this.currentFilename)) {
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("app.priletor.murottalJuz29MP3.extra.FILENAME", filename);
                intent.putExtra("app.priletor.murottalJuz29MP3.extra.MERGE_AND_DELETE", true);
                this.startService(intent);
            }
        }
    }

    /**
     * Reopening the same name does nothing. The first file opened merges in what was gathered
     * before; a later switch saves the old file and then switches without merging. With no map at
     * all it switches without merging.
     */
    public final void openCache(final String currentFilename) {
        if (currentFilename.length() > 0) {
            if (this.cacheMap != null) {
                if (currentFilename.equals(this.currentFilename)) {
                    return;
                }
                if (this.currentFilename == null || this.currentFilename.length() <= 0) {
                    this.switchCache(currentFilename, true);
                    return;
                }
                // The old map stays registered under its name, so switchCache can reuse it if that
                // file is opened again.
                putCacheMap(this.currentFilename, this.cacheMap);
                this.saveCache(this.currentFilename);
            }
            this.switchCache(currentFilename, false);
        }
    }

    /**
     * Created in the constructor and attached to each map this service adopts, whether from
     * switchCache or a merge-load.
     */
    private AudioCacheMap.MapListener mapListener;
    private CacheController.StatusListener statusListener;

    /**
     * Acts only on replies for the open cache file or for URIs the open map already has.
     * DOWNLOADED and the three other end actions each lower the download count once for a queued
     * or current item.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final String audioCacheFilename = intent.getStringExtra("app.priletor.murottalJuz29MP3.extra.AUDIO_CACHE_FILENAME");
            // A download started while "a" was open and finished after switching to "b" carries
            // "a", so it is not current.
            final boolean isCurrentCache = audioCacheFilename != null && audioCacheFilename.equals(AudioCacheService.this.currentFilename);
            if ("app.priletor.murottalJuz29MP3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("app.priletor.murottalJuz29MP3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || AudioCacheService.this.cacheMap.hasItem(fromUri))) {
                    final String toPath = intent.getStringExtra("app.priletor.murottalJuz29MP3.extra.TO_PATH");
                    AudioCacheService.this.cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // Marks the URI in flight even if this service did not start it; the set keeps
                    // this harmless for URIs already queued.
                    AudioCacheService.this.addQueued(fromUri);
                    final Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("app.priletor.murottalJuz29MP3.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory("android.intent.category.DEFAULT");
                    downloadingIntent.putExtra("app.priletor.murottalJuz29MP3.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("app.priletor.murottalJuz29MP3.extra.TO_PATH", toPath);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            // This is a plain if, but the action matches at most one branch, so only one case
            // runs.
            if ("app.priletor.murottalJuz29MP3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("app.priletor.murottalJuz29MP3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || AudioCacheService.this.cacheMap.hasItem(fromUri)) {
                        final String toPath = intent.getStringExtra("app.priletor.murottalJuz29MP3.extra.TO_PATH");
                        // Both setters go through the map, so statusListener stamps the change and
                        // the next saveIfChanged writes it.
                        AudioCacheService.this.cacheMap.setDownloaded(fromUri, true);
                        AudioCacheService.this.cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("app.priletor.murottalJuz29MP3.extra.AUTOPLAY", false)) {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra("app.priletor.murottalJuz29MP3.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException ex) {
                                    // The autoplay target no longer accepts intents; nothing to start.
                                }
                            }
                        }
                        // Read before the removal below, which would otherwise make isQueued
                        // false.
                        final boolean queued = isCurrentCache || AudioCacheService.this.isQueued(fromUri);
                        if (AudioCacheService.this.queuedUris != null) {
                            AudioCacheService.this.queuedUris.remove(fromUri);
                            if (AudioCacheService.this.queuedUris.isEmpty()) {
                                AudioCacheService.this.queuedUris = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        // When the last download ends, the map is saved if changed and
                        // stopForeground(true) removes the progress notification.
                        if (queued) {
                            --AudioCacheService.this.activeDownloads;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // When the cache is not current but the open map also has the URI, both the
                    // local update above and this updater request run.
                    if (!isCurrentCache) {
                        // The download belongs to another cache file; let the updater record it there.
                        final String toPath = intent.getStringExtra("app.priletor.murottalJuz29MP3.extra.TO_PATH");
                        // All three names must be non-empty. The original extras, including
                        // AUTOPLAY and AUTOPLAY_INTENT, are copied first, and the cache name, key
                        // and path are then set explicitly on top.
                        if (audioCacheFilename != null && audioCacheFilename.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0) {
                            final Intent updaterIntent = new Intent("app.priletor.murottalJuz29MP3.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("app.priletor.murottalJuz29MP3.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updaterIntent.putExtra("app.priletor.murottalJuz29MP3.extra.KEY", fromUri);
                            updaterIntent.putExtra("app.priletor.murottalJuz29MP3.extra.PATH", toPath);
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if ("app.priletor.murottalJuz29MP3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("app.priletor.murottalJuz29MP3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || AudioCacheService.this.cacheMap.hasItem(fromUri))) {
                    // Both counts default to 0 when absent and are cast to int for setProgress.
                    final long progressBytes = intent.getLongExtra("app.priletor.murottalJuz29MP3.extra.PROGRESS_BYTES", 0L);
                    final long totalBytes = intent.getLongExtra("app.priletor.murottalJuz29MP3.extra.TOTAL_BYTES", 0L);
                    final String toPath = intent.getStringExtra("app.priletor.murottalJuz29MP3.extra.TO_PATH");
                    String fileName;
                    if (toPath != null) {
                        fileName = toPath;
                        // The last '/' is used, else the last '\\'. For example
                        // "/data/cache/a1.mp3" gives "a1.mp3", and a path with neither separator
                        // is used whole.
                        final int slashIndex = fileName.lastIndexOf('/');
                        int separatorIndex;
                        if (slashIndex >= 0) {
                            separatorIndex = slashIndex;
                        }
                        else {
                            separatorIndex = fileName.lastIndexOf('\\');
                        }
                        if (separatorIndex >= 0) {
                            fileName = fileName.substring(separatorIndex + 1);
                        }
                    }
                    else {
                        fileName = "";
                    }
                    // Notifying with the foreground id updates the notification shown by
                    // startForeground in place.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, AudioCacheService.this.getNotificationBuilder().setContentText(fileName).setProgress((int)totalBytes, (int)progressBytes, false).build());
                }
            }
            else if ("app.priletor.murottalJuz29MP3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("app.priletor.murottalJuz29MP3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || AudioCacheService.this.cacheMap.hasItem(fromUri))) {
                    // The CANCELLED state is recorded even for items that are not queued; only
                    // queued or current items lower the count.
                    AudioCacheService.this.cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
                    if (isCurrentCache || AudioCacheService.this.isQueued(fromUri)) {
                        if (AudioCacheService.this.queuedUris != null) {
                            AudioCacheService.this.queuedUris.remove(fromUri);
                            if (AudioCacheService.this.queuedUris.isEmpty()) {
                                AudioCacheService.this.queuedUris = null;
                            }
                        }
                        --AudioCacheService.this.activeDownloads;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
            else if ("app.priletor.murottalJuz29MP3.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("app.priletor.murottalJuz29MP3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || AudioCacheService.this.cacheMap.hasItem(fromUri))) {
                    // The ERROR state is recorded before the broadcast, so listeners see the new
                    // state first.
                    AudioCacheService.this.cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);
                    final String errorMessage = intent.getStringExtra("app.priletor.murottalJuz29MP3.extra.ERROR_MESSAGE");
                    // A message from the downloader is forwarded with the URI; without one the
                    // generic empty-FILE error is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        final Intent errorIntent = new Intent();
                        errorIntent.setAction("app.priletor.murottalJuz29MP3.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory("android.intent.category.DEFAULT");
                        errorIntent.putExtra("app.priletor.murottalJuz29MP3.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("app.priletor.murottalJuz29MP3.extra.FILE", fromUri);
                        AudioCacheService.this.localBroadcastManager.sendBroadcast(errorIntent);
                    }
                    else {
                        AudioCacheService.this.broadcastError();
                    }
                    if (isCurrentCache || AudioCacheService.this.isQueued(fromUri)) {
                        if (AudioCacheService.this.queuedUris != null) {
                            AudioCacheService.this.queuedUris.remove(fromUri);
                            if (AudioCacheService.this.queuedUris.isEmpty()) {
                                AudioCacheService.this.queuedUris = null;
                            }
                        }
                        --AudioCacheService.this.activeDownloads;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Handles the updater's replies for downloads recorded into another cache file. SAVED always
     * reports the download, while the count is lowered only for keys still queued here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("app.priletor.murottalJuz29MP3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("app.priletor.murottalJuz29MP3.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("app.priletor.murottalJuz29MP3.extra.PATH");
                    // Autoplay is fired here because the DOWNLOADED handler hands the autoplay
                    // extras to the updater for a non-current cache.
                    if (intent.getBooleanExtra("app.priletor.murottalJuz29MP3.extra.AUTOPLAY", false)) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("app.priletor.murottalJuz29MP3.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException ex) {
                                // The autoplay target no longer accepts intents; nothing to start.
                            }
                        }
                    }
                    // The key may already have left the queue in the DOWNLOADED handler, in which
                    // case only the broadcast below is sent.
                    if (AudioCacheService.this.isQueued(key)) {
                        if (AudioCacheService.this.queuedUris != null) {
                            AudioCacheService.this.queuedUris.remove(key);
                            if (AudioCacheService.this.queuedUris.isEmpty()) {
                                AudioCacheService.this.queuedUris = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        --AudioCacheService.this.activeDownloads;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                    else {
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("app.priletor.murottalJuz29MP3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("app.priletor.murottalJuz29MP3.extra.KEY");
                // Cancel and error replies only release queued keys; nothing is broadcast for
                // them.
                if (key != null && key.length() > 0 && AudioCacheService.this.isQueued(key)) {
                    if (AudioCacheService.this.queuedUris != null) {
                        AudioCacheService.this.queuedUris.remove(key);
                        if (AudioCacheService.this.queuedUris.isEmpty()) {
                            AudioCacheService.this.queuedUris = null;
                        }
                    }
                    --AudioCacheService.this.activeDownloads;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
            else if ("app.priletor.murottalJuz29MP3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("app.priletor.murottalJuz29MP3.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isQueued(key)) {
                    if (AudioCacheService.this.queuedUris != null) {
                        AudioCacheService.this.queuedUris.remove(key);
                        if (AudioCacheService.this.queuedUris.isEmpty()) {
                            AudioCacheService.this.queuedUris = null;
                        }
                    }
                    --AudioCacheService.this.activeDownloads;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }
    
    /**
     * LOADED has two meanings: with MERGE_AND_DELETE it folds another file into the open map;
     * without it, it installs the load of the open file. Other replies are matched against
     * loadingFilename, except in merge mode.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("app.priletor.murottalJuz29MP3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("app.priletor.murottalJuz29MP3.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("app.priletor.murottalJuz29MP3.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;
                        // A merge of the open file into itself is skipped, and so is one whose
                        // loaded map is not in the static table.
                        if (filename.length() > 0 && !filename.equals(AudioCacheService.this.currentFilename)) {
                            final AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
                            if (cacheMap != null) {
                                merged = true;
                                cacheMap.mapListener = AudioCacheService.this.mapListener;
                                cacheMap.statusListener = AudioCacheService.this.statusListener;
                                if (cacheMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                                    // The loaded map takes in the open map's entries, and the
                                    // result becomes current under the current name.
                                    cacheMap.merge(AudioCacheService.this.cacheMap);
                                }
                                AudioCacheService.this.cacheMap = cacheMap;
                                // The merged map is registered under the open file's name, so the
                                // static table points at what is now current.
                                AudioCacheService.putCacheMap(AudioCacheService.this.currentFilename, AudioCacheService.this.cacheMap);
                                final File fileStreamPath = AudioCacheService.this.getFileStreamPath(filename);
                                final String absolutePath = fileStreamPath.getAbsolutePath();
                                if (fileStreamPath.exists()) {
                                    final FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public final void onComplete(final boolean success) {
                                            // The merged cache file is removed without reporting the result.
                                        }
                                    });
                                    fileDeleter.execute(absolutePath);
                                }
                                // Flagging the name makes later mergeCache calls skip it; dropping
                                // its table entry releases the loaded map under the old name.
                                putNotFound(AudioCacheService.this, filename);
                                if (AudioCacheService.cacheMaps != null) {
                                    AudioCacheService.cacheMaps.remove(filename);
                                }
                            }
                        }
                        if (merged) {
                            // The stamp makes the merged result count as unsaved, so the next save
                            // writes it under the open file.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(AudioCacheService.this.currentFilename)) {
                        // switchCache reuses the map registered under this name, when there is
                        // one, and has it absorb the current map before it becomes current.
                        AudioCacheService.this.switchCache(filename, true);
                        if (filename.equals(AudioCacheService.this.pendingFilename)) {
                            AudioCacheService.this.pendingFilename = "";
                        }
                        // Stamped so the loaded data counts as a change and is saved later.
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            }
            else if ("app.priletor.murottalJuz29MP3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("app.priletor.murottalJuz29MP3.extra.FILENAME");
                // Only the load in flight is reported as cancelled, and this frees startLoad for
                // that name.
                if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFilename = "";
                }
            }
            else if ("app.priletor.murottalJuz29MP3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("app.priletor.murottalJuz29MP3.extra.FILENAME");
                // In merge mode a missing file is only flagged, so mergeCache stops asking for it;
                // a plain load in flight reports a generic error.
                if (intent.getBooleanExtra("app.priletor.murottalJuz29MP3.extra.MERGE_AND_DELETE", false)) {
                    putNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            }
            else if ("app.priletor.murottalJuz29MP3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("app.priletor.murottalJuz29MP3.extra.FILENAME");
                // Errors from merge-mode loads are dropped; only the plain load in flight is
                // reported.
                if (!intent.getBooleanExtra("app.priletor.murottalJuz29MP3.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            }
        }
    }
    
    /**
     * Replies are matched against savingFilename. Each of the three outcomes frees the save slot
     * and then starts any pending load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("app.priletor.murottalJuz29MP3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("app.priletor.murottalJuz29MP3.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    // Any change stamped before the save started now counts as saved; one made
                    // while the saver was running stays unsaved.
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;
                    final Intent savedIntent = new Intent();
                    savedIntent.setAction("app.priletor.murottalJuz29MP3.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory("android.intent.category.DEFAULT");
                    savedIntent.putExtra("app.priletor.murottalJuz29MP3.extra.FILENAME", filename);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(savedIntent);
                    // Cleared so a later startSave for the same name is accepted.
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0) {
                        // The pending load starts only after the save reply, so the load follows
                        // the write rather than racing it.
                        AudioCacheService.this.startLoad(AudioCacheService.this.pendingFilename);
                        AudioCacheService.this.pendingFilename = "";
                    }
                }
            }
            else if ("app.priletor.murottalJuz29MP3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("app.priletor.murottalJuz29MP3.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    // A cancelled save leaves lastSaveTime untouched, so its changes still count
                    // as unsaved.
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0) {
                        AudioCacheService.this.startLoad(AudioCacheService.this.pendingFilename);
                        AudioCacheService.this.pendingFilename = "";
                    }
                }
            }
            else if ("app.priletor.murottalJuz29MP3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("app.priletor.murottalJuz29MP3.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    // A failed save also leaves lastSaveTime untouched; it is reported with the
                    // generic empty-FILE error.
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0) {
                        AudioCacheService.this.startLoad(AudioCacheService.this.pendingFilename);
                        AudioCacheService.this.pendingFilename = "";
                    }
                }
            }
        }
    }
}
