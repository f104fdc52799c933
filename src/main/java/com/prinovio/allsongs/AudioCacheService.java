/*
 * Runs an Android service that holds the in-memory audio cache map and coordinates three helper
 * services (FileDownloader, AudioCacheSaver and AudioCacheLoader). The helpers report back through
 * broadcasts, which the three inner receivers turn into cache status changes and re-broadcasts
 * under this service's own AudioCache actions. Clients either bind, getting a binder that wraps
 * this service, or send start intents whose actions onStartCommand turns into load, save, download
 * or delete calls. Switching to another cache file first saves the loaded one and parks the new
 * name in pendingFile; the saver receiver loads it once that save ends in any way.
 */
package com.prinovio.allsongs;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements AudioCacheStore by forwarding to the cache field, so bound clients query item state
 * through the service. The loader receiver may replace that field with a freshly loaded map at any
 * time.
 */
public class AudioCacheService extends Service implements AudioCacheStore {
    @Override
    public IBinder onBind( Intent intent ) {
        // Each bind gets a new binder wrapping this same service instance, so all clients share
        // one cache.
        return new AudioCacheBinder( this );
    }

    @Override
    public boolean onUnbind( Intent intent ) {
        // Returning true asks the system to call onRebind, instead of onBind, when clients bind
        // again after all of them have unbound.
        return true;
    }

    private void saveCache( String filename )
    {
        // Skips an empty name, a null cache, or a file that is already being saved. For example,
        // two SAVE_CACHE intents for "a.dat" in a row start only one saver until its reply clears
        // savingFile. The cast below requires cache to be an AudioCacheMap at this point.
        if( filename != null && filename.length() > 0 && cache != null && !filename.equals( savingFile ) ) {
            Intent saverIntent = new Intent( this, AudioCacheSaver.class);
            saverIntent.putExtra( AUDIOCACHESERVICE_EXTRA_AUDIOCACHE, (AudioCacheMap) cache );
            saverIntent.putExtra( AUDIOCACHESERVICE_EXTRA_FILENAME, filename );
            // The flags are set before startService so the saver receiver can match the reply's
            // filename against savingFile.
            saving = true;
            savingFile = filename;
            startService( saverIntent );
        }
    }

    /**
     * Every broadcast helper builds an implicit broadcast with an AudioCache action and
     * CATEGORY_DEFAULT, so listeners register filters on those actions. This one reports a
     * finished load of the named cache file.
     */
    final void broadcastLoaded( String filename ) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction( AudioCacheService.AUDIOCACHESERVICE_BROADCAST_LOADED );
        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
        broadcastIntent.putExtra( AudioCacheService.AUDIOCACHESERVICE_EXTRA_FILENAME, filename );
        sendBroadcast( broadcastIntent );
    }

    final void broadcastSaved( String filename ) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction( AudioCacheService.AUDIOCACHESERVICE_BROADCAST_SAVED );
        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
        broadcastIntent.putExtra( AudioCacheService.AUDIOCACHESERVICE_EXTRA_FILENAME, filename );
        sendBroadcast( broadcastIntent );
    }

    final void broadcastCancelled( String filename ) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction( AudioCacheService.AUDIOCACHESERVICE_BROADCAST_CANCELLED );
        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
        broadcastIntent.putExtra( AudioCacheService.AUDIOCACHESERVICE_EXTRA_FILENAME, filename );
        sendBroadcast( broadcastIntent );
    }

    /**
     * Puts the string under the FILE extra, not FILENAME; the downloader receiver passes the
     * downloader's error message here.
     */
    final void broadcastErrorFile( String filename ) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction( AudioCacheService.AUDIOCACHESERVICE_BROADCAST_ERROR );
        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
        broadcastIntent.putExtra( AudioCacheService.AUDIOCACHESERVICE_EXTRA_FILE, filename );
        sendBroadcast( broadcastIntent );
    }

    /**
     * Carries the autoplay flag from the original download request through to listeners along with
     * both source and destination.
     */
    final void broadcastDownloaded( String originUri, String destinationPath, boolean autoplay ) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction( AudioCacheService.AUDIOCACHESERVICE_BROADCAST_DOWNLOADED );
        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
        broadcastIntent.putExtra( AudioCacheService.AUDIOCACHESERVICE_EXTRA_FROM_URI, originUri );
        broadcastIntent.putExtra( AudioCacheService.AUDIOCACHESERVICE_EXTRA_TO_PATH, destinationPath );
        broadcastIntent.putExtra( AudioCacheService.AUDIOCACHESERVICE_EXTRA_AUTOPLAY, autoplay );
        sendBroadcast( broadcastIntent );
    }

    final void broadcastDeleted( String originUri, String destinationPath ) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction( AudioCacheService.AUDIOCACHESERVICE_BROADCAST_DELETED );
        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
        broadcastIntent.putExtra( AudioCacheService.AUDIOCACHESERVICE_EXTRA_FROM_URI, originUri );
        broadcastIntent.putExtra( AudioCacheService.AUDIOCACHESERVICE_EXTRA_TO_PATH, destinationPath );
        sendBroadcast( broadcastIntent );
    }

    final void broadcastDownloading( String originUri, String destinationPath ) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction( AudioCacheService.AUDIOCACHESERVICE_BROADCAST_DOWNLOADING );
        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
        broadcastIntent.putExtra( AudioCacheService.AUDIOCACHESERVICE_EXTRA_FROM_URI, originUri );
        broadcastIntent.putExtra( AudioCacheService.AUDIOCACHESERVICE_EXTRA_TO_PATH, destinationPath );
        sendBroadcast( broadcastIntent );
    }

    /**
     * Shares the ERROR action with broadcastErrorFile and broadcastError, so receivers can only
     * tell the variants apart by which extras are present.
     */
    final void broadcastErrorMessage( String uri, String message ) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction( AudioCacheService.AUDIOCACHESERVICE_BROADCAST_ERROR );
        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
        broadcastIntent.putExtra( AudioCacheService.AUDIOCACHESERVICE_EXTRA_ERROR_MESSAGE, message );
        broadcastIntent.putExtra( AudioCacheService.AUDIOCACHESERVICE_EXTRA_FILE, uri );
        sendBroadcast( broadcastIntent );
    }

    /**
     * An empty FILE extra marks an error that is not tied to a particular file; the saver and
     * loader receivers use this for their failures.
     */
    final void broadcastError( ) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction( AudioCacheService.AUDIOCACHESERVICE_BROADCAST_ERROR );
        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
        broadcastIntent.putExtra( AudioCacheService.AUDIOCACHESERVICE_EXTRA_FILE, "" );
        sendBroadcast( broadcastIntent );
    }

    /**
     * The status travels as its enum name, so receivers can rebuild it with CacheStatus.valueOf. A
     * null status throws at name().
     */
    final void broadcastStatusChange( String file, CacheStatus status ) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction( AudioCacheService.AUDIOCACHESERVICE_BROADCAST_STATUS_CHANGE );
        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
        broadcastIntent.putExtra( AudioCacheService.AUDIOCACHESERVICE_EXTRA_STATUS, status.name() );
        broadcastIntent.putExtra( AudioCacheService.AUDIOCACHESERVICE_EXTRA_FILE, file );
        sendBroadcast( broadcastIntent );
    }

    /**
     * Android creates services through a public no-argument constructor; all setup happens in
     * onCreate.
     */
    public AudioCacheService() {}


    // Implementation
    private final Handler handler = new Handler();

    private void registerLocalReceiver( BroadcastReceiver receiver, IntentFilter filter ) {
        // The three-argument overload with RECEIVER_NOT_EXPORTED exists only from API 33. With it,
        // only broadcasts from this app reach the receiver; older versions fall back to the plain
        // overload.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ) {
            registerReceiver( receiver, filter, Context.RECEIVER_NOT_EXPORTED );
        }
        else {
            registerReceiver( receiver, filter );
        }
    }

    @Override
    public void onCreate() {
        // Replaces a missing cache, or the AudioCacheMap.nullCache instance, with a new map so the
        // listener below attaches to a real store.
        if( cache == null || cache == AudioCacheMap.nullCache ) {
            cache = new AudioCacheMap();
        }

        // Set the listener for the cache
        cache.setListener( new ServiceCacheListener(this) );

        // Each receiver is registered at most once per service life: the null checks skip
        // registration while the field is set, and onDestroy clears the fields after
        // unregistering. The filter actions must match the literal actions tested in
        // FileDownloaderReceiver.onReceive.
        if( downloaderReceiver == null ) {
            IntentFilter listener = new IntentFilter( "com.example.allsongs.FileDownloader.broadcast.DOWNLOADED" );
            listener.addAction( "com.example.allsongs.FileDownloader.broadcast.DOWNLOADING" );
            listener.addAction( "com.example.allsongs.FileDownloader.broadcast.CANCELLED" );
            listener.addAction( "com.example.allsongs.FileDownloader.broadcast.ERROR" );
            listener.addCategory( Intent.CATEGORY_DEFAULT );
            downloaderReceiver = new FileDownloaderReceiver( this );
            if( downloaderReceiver != null ) {
                registerLocalReceiver( downloaderReceiver, listener );
            }
        }

        if( saverReceiver == null ) {
            IntentFilter saverListener = new IntentFilter( "com.example.allsongs.AudioCacheSaver.broadcast.SAVED" );
            saverListener.addAction( "com.example.allsongs.AudioCacheSaver.broadcast.CANCELLED" );
            saverListener.addAction( "com.example.allsongs.AudioCacheSaver.broadcast.ERROR" );
            saverListener.addCategory( Intent.CATEGORY_DEFAULT );
            saverReceiver = new AudioCacheSaverReceiver( this );
            if( saverReceiver != null ) {
                registerLocalReceiver( saverReceiver, saverListener );
                // A freshly registered saver receiver starts with no save in flight, so the first
                // saveCache is never skipped as a duplicate.
                saving      = false;
                savingFile  = "";
            }
        }

        if( loaderReceiver == null ) {
            IntentFilter loaderListener = new IntentFilter( "com.example.allsongs.AudioCacheLoader.broadcast.LOADED" );
            loaderListener.addAction( "com.example.allsongs.AudioCacheLoader.broadcast.CANCELLED" );
            loaderListener.addAction( "com.example.allsongs.AudioCacheLoader.broadcast.ERROR" );
            loaderListener.addCategory( Intent.CATEGORY_DEFAULT );
            loaderReceiver = new AudioCacheLoaderReceiver(this);
            if( loaderReceiver != null ) {
                registerLocalReceiver( loaderReceiver, loaderListener );
                // Likewise, a new loader receiver starts idle, so the first loadCache is never
                // skipped as a duplicate.
                loading         = false;
                loadingFile     = "";
            }
        }
    }

    @Override
    public void onDestroy() {
        // After unregistering, replies from helpers still running are no longer received, so their
        // status updates and pending loads are lost.
        if( downloaderReceiver != null ) {
            unregisterReceiver( downloaderReceiver );
            downloaderReceiver = null;
        }

        // Clearing savingFile here means the final saveCache of loadedFile below is never skipped
        // as a duplicate of an in-flight save. It is still skipped when no file was ever loaded,
        // since loadedFile is then empty.
        if( saverReceiver != null ) {
            unregisterReceiver( saverReceiver );
            this.saverReceiver  = null;
            this.saving         = false;
            this.savingFile     = "";
        }

        if( loaderReceiver != null ) {
            unregisterReceiver( loaderReceiver );
            this.loaderReceiver = null;
            this.loading        = false;
            this.loadingFile    = "";
        }

        // Save the currently loaded cache
        saveCache( loadedFile );

        // The listener is detached before the field is dropped so the old map no longer calls back
        // into a destroyed service; the save above has already put the map into the saver intent.
        if( cache != null ) { cache.setListener( null ); }
        cache = null;
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {
        // The intent must carry an action; a null action throws NullPointerException at the first
        // equals below.
        String action = intent.getAction();

        if( action.equals( AUDIOCACHESERVICE_ACTION_START ) )
        {
            // No work for this action
        }
        else if( action.equals( AUDIOCACHESERVICE_ACTION_SAVE_CACHE ) ) {
            String filename = intent.getStringExtra( AUDIOCACHESERVICE_EXTRA_FILENAME );
            if( filename == null || filename.length() == 0 ) {
                // Falls back to a fixed default filename when the extra is missing or empty; the
                // load branch uses the same name, so default saves and loads refer to the same
                // file.
                filename = "com.demo.anashid_cache.dat";
            }
            saveCache( filename );
        }
        else if( action.equals( AUDIOCACHESERVICE_ACTION_LOAD_CACHE ) ) {
            String filename = intent.getStringExtra( AUDIOCACHESERVICE_EXTRA_FILENAME );
            if( filename == null || filename.length() == 0 ) {
                filename = "com.demo.anashid_cache.dat";
            }
            loadCache( filename );
        }
        else if( action.equals( AUDIOCACHESERVICE_ACTION_SET_ITEM ) ) {
            // No work for this action
        }
        else if( action.equals( AUDIOCACHESERVICE_ACTION_DOWNLOAD ) ) {
            // A missing FROM_URI extra yields null, which downloadFile rejects; both flags default
            // to false.
            String  uri         = intent.getStringExtra( AUDIOCACHESERVICE_EXTRA_FROM_URI );
            boolean overwrite   = intent.getBooleanExtra( AUDIOCACHESERVICE_EXTRA_OVERWRITE, false );
            boolean autoplay    = intent.getBooleanExtra( AUDIOCACHESERVICE_EXTRA_AUTOPLAY, false );
            downloadFile( uri, overwrite, autoplay );
        }
        else if( action.equals( AUDIOCACHESERVICE_ACTION_DELETE ) ) {
            String uri = intent.getStringExtra( AUDIOCACHESERVICE_EXTRA_FROM_URI );
            deleteCachedFile( uri );
        }

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // just to redeliver these commands.
        return START_NOT_STICKY;
    }

    /**
     * Each AudioCacheStore item method here forwards to the current cache. When cache is null, as
     * after onDestroy, getters return CacheItem.empty(), false, an empty string or
     * CacheStatus.NONE, and setters do nothing.
     */
    @Override
    public final CacheItem getItem( String item ) {
        if( cache != null ) {
            return cache.getItem( item );
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean hasItem( String item ) {
        if( cache != null ) {
            return cache.hasItem( item );
        }
        return false;
    }

    @Override
    public final String getCacheDirectory() {
        if( cache != null ) {
            return cache.getCacheDirectory();
        }
        return "";
    }

    @Override
    public final String generateFilePath( String item ) {
        if( cache != null ) {
            return cache.generateFilePath( item );
        }
        return "";
    }

    @Override
    public final String getFilePath( String item ) {
        if( cache != null ) {
            return cache.getFilePath( item );
        }
        return "";
    }

    @Override
    public final void setFilePath( String item, String filepath ) {
        if( cache != null ) { cache.setFilePath( item, filepath ); }
    }

    @Override
    public final String getFileName( String item ) {
        if( cache != null ) {
            return cache.getFileName( item );
        }
        return "";
    }

    /**
     * Returns true when a download was started or the file is already on disk. It returns false
     * for an empty item, a null cache, or when offline and not already served from the cache.
     * Trace without overwrite: item cached and file present → status READY plus an
     * ALREADY_IN_CACHE broadcast, with no download. Item cached but its file is gone → falls
     * through and downloads again.
     */
    public final boolean downloadFile( String item, boolean overwrite, boolean autoplay ) {

        if( cache == null || item == null || item.length() <= 0 ) { return false; }

        // Check cache first
        if( !overwrite && cache.isCached( item ) ) {
            String filePath = cache.getFilePath( item );
            File cacheFile = new File( filePath );
            if( cacheFile.exists() ) {
                cache.setStatus( item, CacheStatus.READY );

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction( AUDIOCACHESERVICE_BROADCAST_ALREADY_IN_CACHE );
                broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                broadcastIntent.putExtra( AUDIOCACHESERVICE_EXTRA_FROM_URI, item );
                broadcastIntent.putExtra( AUDIOCACHESERVICE_EXTRA_TO_PATH, filePath );
                broadcastIntent.putExtra( AUDIOCACHESERVICE_EXTRA_AUTOPLAY, autoplay );
                sendBroadcast( broadcastIntent );
                return true;
            }
        }

        // The connectivity check comes after the cache check, so cached files are still served
        // when offline.
        if( !NetworkUtils.isConnected() ) { return false; }

        // QUEUED marks the request; the status only becomes DOWNLOADING once the downloader
        // broadcasts that it has started.
        cache.setStatus( item, CacheStatus.QUEUED );

        // Create directory if it doesn't exist
        File cacheDir = new File( cache.getCacheDirectory() );
        // mkdirs returns false when the directory already exists, so its result does not decide
        // anything here.
        cacheDir.mkdirs();

        // Get cache file path from item
        String toPath = cache.generateFilePath( item );
        // The generated path is stored before the downloader starts, so getFilePath returns the
        // destination while the download runs and afterwards.
        cache.setFilePath( item, toPath );

        // Start file downloader
        Intent downloadIntent = new Intent( this, FileDownloader.class );
        downloadIntent.putExtra( AUDIOCACHESERVICE_EXTRA_FROM_URI, item );
        downloadIntent.putExtra( AUDIOCACHESERVICE_EXTRA_TO_PATH, cache.getFilePath( item ) );
        // The accept header and the unacceptable-types list below travel together to
        // FileDownloader with the request.
        downloadIntent.putExtra( "com.example.allsongs.extra.ACCEPT_HEADER", "audio/*" );
        downloadIntent.putExtra( AUDIOCACHESERVICE_EXTRA_AUTOPLAY, autoplay );
        // Always false to the downloader: the caller's overwrite flag only decides whether the
        // cache check above is skipped.
        downloadIntent.putExtra( AUDIOCACHESERVICE_EXTRA_OVERWRITE, false );

        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add( "text/html");
        downloadIntent.putStringArrayListExtra( "com.example.allsongs.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes );
        startService( downloadIntent );

        return true;
    }

    @Override
    public final void setListener( AudioCacheListener listener ) {
        // Stored on the service only; the cache keeps its own ServiceCacheListener or
        // LoadedCacheListener.
        this.listener = listener;
    }

    @Override
    public final void setStatus( String item, CacheStatus status ) {
        if( cache != null ) {
            cache.setStatus( item, status );
        }
    }

    @Override
    public final void setProgress( String item, int progress ) {
        if( cache != null ) {
            cache.setProgress( item, progress );
        }
    }

    @Override
    public final void setProgressWithState( String item, int progress, com.prinovio.allsongs.CacheStatus status ) {
        if( cache != null ) {
            cache.setProgressWithState( item, progress, status );
        }
    }

    @Override
    public final void setCached( String item, boolean cached ) {
        if( cache != null ) {
            cache.setCached( item, cached );
        }
    }

    @Override
    public final boolean isCached( String item ) {
        if( cache != null ) {
            return cache.isCached( item );
        }
        return false;
    }

    @Override
    public final CacheStatus getStatus( String item ) {
        if( cache != null ) {
            return cache.getStatus( item );
        }
        return CacheStatus.NONE;
    }

    /**
     * Cancels only while the status is DOWNLOADING, so a QUEUED item whose downloader has not
     * reported yet is not cancelled. The downloader's later CANCELLED broadcast sets the status
     * through FileDownloaderReceiver.
     */
    public final void cancelDownload( String item ) {
        if( cache == null || item == null || item.length() <= 0 ) { return; }

        // Only running downloads are cancelled
        CacheStatus itemStatus  = cache.getStatus( item );
        if( itemStatus == CacheStatus.DOWNLOADING ) {
            Intent cancelIntent = new Intent( "com.example.allsongs.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class );
            cancelIntent.putExtra( AUDIOCACHESERVICE_EXTRA_FROM_URI, item );
            startService( cancelIntent );
        }
    }

    /**
     * Returns false for a null cache, an empty item, no connectivity or an uncached item, and true
     * otherwise. An empty stored path counts as done and changes nothing.
     */
    public final boolean deleteCachedFile( String item ) {

        if( cache == null || item == null || item.length() <= 0 ) { return false; }
        if( !NetworkUtils.isConnected() ) { return false; }
        if( !cache.isCached( item ) ) { return false; }

        String deleteFilePath = cache.getFilePath( item );
        if( deleteFilePath == null || deleteFilePath.length() <= 0 ) { return true; }

        File deleteFile = new File( deleteFilePath );
        // An existing file is deleted asynchronously by CacheDeleteTask, and the cache flags are
        // left to CacheDeleteCallback, which gets the item and path. A file already missing is
        // marked uncached and READY at once.
        if( deleteFile.exists() ) {
            CacheDeleteCallback callback = new CacheDeleteCallback(this, item, deleteFilePath);
            CacheDeleteTask deleteTask = new CacheDeleteTask( callback );
            deleteTask.execute(deleteFilePath);
        }
        else {
            cache.setCached( item, false );
            cache.setStatus( item, CacheStatus.READY );
        }

        return true;
    }

    /**
     * Handles three cases. With nothing loaded, the file loads at once. With another file loaded,
     * for example loadedFile "a.dat" and a request for "b.dat", pendingFile becomes "b.dat" and
     * "a.dat" is saved; the saver's reply then loads "b.dat". A request for the file already
     * loaded only clears pendingFile.
     */
    public final void requestLoad( String filename ) {
        if( filename != null && filename.length() > 0 ) {
            if( loadedFile == null || loadedFile.length() == 0 ) {
                loadCache( filename );
            }
            else if( !filename.equals( loadedFile ) ) {
                pendingFile = filename;
                saveCache( loadedFile );
            }
            else {
                pendingFile = "";
            }
        }
    }

    final void loadCache( String filename )  {

        // Skips a file that is already loading; the loaded map itself arrives later in the
        // loader's LOADED broadcast.
        if( filename != null && filename.length() > 0 && cache != null && !filename.equals( loadingFile ) )
        {
            Intent loaderIntent = new Intent( this, AudioCacheLoader.class);
            loaderIntent.putExtra( AUDIOCACHESERVICE_EXTRA_FILENAME, filename );
            loading     = true;
            loadingFile = filename;
            startService( loaderIntent );

            // A direct load of the parked file satisfies the pending request, so the saver
            // receiver will not load it a second time.
            if( filename.equals( pendingFile ) ) {
                pendingFile = "";
            }
        }
    }

    // Member variables
    AudioCacheStore cache = new AudioCacheMap();
    /**
     * Set through setListener and kept only on the service.
     */
    AudioCacheListener listener;

    /**
     * Empty until the first LOADED reply; requestLoad compares against it, and onDestroy saves it.
     */
    String loadedFile = "";
    /**
     * Names a file waiting for the current save to finish before loading; empty means nothing is
     * waiting.
     */
    String pendingFile = "";

    /**
     * Each flag is paired with a filename; the receivers act on a reply only when its filename
     * equals savingFile or loadingFile, and clear both afterwards.
     */
    boolean  saving;
    String  savingFile;
    boolean  loading;
    String  loadingFile;

    /**
     * Non-null between onCreate and onDestroy; each one holds the service so it can update the
     * cache and re-broadcast.
     */
    private FileDownloaderReceiver      downloaderReceiver;
    private AudioCacheSaverReceiver     saverReceiver;
    private AudioCacheLoaderReceiver    loaderReceiver;

    // Constants
    public static final String  AUDIOCACHESERVICE_BROADCAST_DELETED                 = "com.example.allsongs.AudioCache.broadcast.DELETED";
    /**
     * Outgoing broadcast actions for listeners; ERROR is shared by broadcastErrorFile,
     * broadcastErrorMessage and broadcastError.
     */
    public static final String  AUDIOCACHESERVICE_BROADCAST_DOWNLOADING             = "com.example.allsongs.AudioCache.broadcast.DOWNLOADING";
    public static final String  AUDIOCACHESERVICE_BROADCAST_DOWNLOADED              = "com.example.allsongs.AudioCache.broadcast.DOWNLOADED";
    public static final String  AUDIOCACHESERVICE_BROADCAST_ERROR                   = "com.example.allsongs.AudioCache.broadcast.ERROR";
    public static final String  AUDIOCACHESERVICE_BROADCAST_STATUS_CHANGE           = "com.example.allsongs.AudioCache.broadcast.STATUS_CHANGE";
    public static final String  AUDIOCACHESERVICE_BROADCAST_ALREADY_IN_CACHE        = "com.example.allsongs.AudioCache.broadcast.ALREADY_IN_CACHE";


    public static final String  AUDIOCACHESERVICE_BROADCAST_LOADED       = "com.example.allsongs.AudioCache.broadcast.LOADED";
    public static final String  AUDIOCACHESERVICE_BROADCAST_CANCELLED    = "com.example.allsongs.AudioCache.broadcast.CANCELLED";
    public static final String  AUDIOCACHESERVICE_BROADCAST_SAVED        = "com.example.allsongs.AudioCache.broadcast.SAVED";


    /**
     * Start actions handled by onStartCommand; SET_ITEM and START do no work there.
     */
    public static final String  AUDIOCACHESERVICE_ACTION_SET_ITEM = "com.example.allsongs.AudioCache.action.SET_ITEM";
    public static final String  AUDIOCACHESERVICE_ACTION_SAVE_CACHE = "com.example.allsongs.AudioCache.action.SAVE_CACHE";
    public static final String  AUDIOCACHESERVICE_ACTION_LOAD_CACHE = "com.example.allsongs.AudioCache.action.LOAD_CACHE";
    public static final String  AUDIOCACHESERVICE_ACTION_DELETE = "com.example.allsongs.AudioCache.action.DELETE";
    public static final String  AUDIOCACHESERVICE_ACTION_DOWNLOAD = "com.example.allsongs.AudioCache.action.DOWNLOAD";
    public static final String  AUDIOCACHESERVICE_ACTION_START = "com.example.allsongs.AudioCache.action.START";

    /**
     * Extra keys used both in this service's broadcasts and in the intents sent to the downloader,
     * saver and loader.
     */
    public static final String  AUDIOCACHESERVICE_EXTRA_AUDIOCACHE     = "com.example.allsongs.extra.AUDIO_CACHE";
    public static final String  AUDIOCACHESERVICE_EXTRA_FILENAME        = "com.example.allsongs.extra.FILENAME";
    public static final String  AUDIOCACHESERVICE_EXTRA_FILE            = "com.example.allsongs.extra.FILE";
    public static final String  AUDIOCACHESERVICE_EXTRA_STATUS          = "com.example.allsongs.extra.STATUS";
    public static final String  AUDIOCACHESERVICE_EXTRA_AUTOPLAY        = "com.example.allsongs.extra.AUTOPLAY";
    public static final String  AUDIOCACHESERVICE_EXTRA_FROM_URI        = "com.example.allsongs.extra.FROM_URI";
    public static final String  AUDIOCACHESERVICE_EXTRA_TO_PATH         = "com.example.allsongs.extra.TO_PATH";
    public static final String  AUDIOCACHESERVICE_EXTRA_OVERWRITE       = "com.example.allsongs.extra.OVERWRITE";
    public static final String  AUDIOCACHESERVICE_EXTRA_ERROR_MESSAGE   = "com.example.allsongs.extra.ERROR_MESSAGE";

    /**
     * Turns downloader broadcasts into cache updates. Every branch ignores URIs the current cache
     * does not hold, so replies for items missing from a newly loaded map are dropped. It reads
     * service.cache on each call, so it always sees the current map.
     */
    static class FileDownloaderReceiver extends BroadcastReceiver {
        final AudioCacheService service;

        public FileDownloaderReceiver(AudioCacheService service) {
            super();
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Downloading
            if ("com.example.allsongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String originUri = intent.getStringExtra(AudioCacheService.AUDIOCACHESERVICE_EXTRA_FROM_URI);
                if (originUri != null && originUri.length() > 0 && service.cache.hasItem(originUri)) {
                    String destinationPath = intent.getStringExtra(AudioCacheService.AUDIOCACHESERVICE_EXTRA_TO_PATH);

                    service.cache.setStatus(originUri, CacheStatus.DOWNLOADING);
                    service.broadcastDownloading(originUri, destinationPath);
                }
            }

            // Downloaded
            if ("com.example.allsongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String originUri = intent.getStringExtra(AudioCacheService.AUDIOCACHESERVICE_EXTRA_FROM_URI);
                if (originUri != null && originUri.length() > 0 && service.cache.hasItem(originUri)) {
                    String destinationPath = intent.getStringExtra(AudioCacheService.AUDIOCACHESERVICE_EXTRA_TO_PATH);

                    // Marks the item cached, so later non-overwrite downloadFile calls take the
                    // already-in-cache path while the file exists.
                    service.cache.setCached(originUri, true);
                    service.cache.setStatus(originUri, CacheStatus.DOWNLOADED);

                    boolean autoplay = intent.getBooleanExtra(AudioCacheService.AUDIOCACHESERVICE_EXTRA_AUTOPLAY, false);
                    service.broadcastDownloaded(originUri, destinationPath, autoplay);
                }
            } else if ("com.example.allsongs.FileDownloader.broadcast.CANCELLED".equals(action)) {   // Cancelled
                String originUri = intent.getStringExtra(AudioCacheService.AUDIOCACHESERVICE_EXTRA_FROM_URI);
                if (originUri != null && originUri.length() > 0 && service.cache.hasItem(originUri)) {
                    service.cache.setStatus(originUri, CacheStatus.CANCELLED);
                }
            } else if ("com.example.allsongs.FileDownloader.broadcast.ERROR".equals(action)) {   // Error
                String originUri = intent.getStringExtra(AudioCacheService.AUDIOCACHESERVICE_EXTRA_FROM_URI);
                if (originUri != null && originUri.length() > 0 && service.cache.hasItem(originUri)) {
                    service.cache.setStatus(originUri, CacheStatus.ERROR);

                    // The downloader's error message goes out as the FILE extra; a missing or
                    // empty message falls back to the generic error with an empty FILE.
                    String errorFile = intent.getStringExtra(AudioCacheService.AUDIOCACHESERVICE_EXTRA_ERROR_MESSAGE);
                    if (errorFile != null && errorFile.length() > 0) {
                        service.broadcastErrorFile(errorFile);
                    } else {
                        service.broadcastError();
                    }
                }
            }
        }
    }

    /**
     * Turns saver replies into saved, cancelled or error broadcasts. Only a reply whose filename
     * equals savingFile is handled, so replies for any other name are ignored.
     */
    static class AudioCacheSaverReceiver extends BroadcastReceiver {
        final AudioCacheService service;

        public AudioCacheSaverReceiver(AudioCacheService service) {
            super();
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.allsongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.AUDIOCACHESERVICE_EXTRA_FILENAME);
                // On each outcome the saving state is cleared before the pending load starts, so
                // loadCache is never blocked by a stale save and a failed save still switches
                // files.
                if (filename != null && filename.equals(service.savingFile)) {
                    service.broadcastSaved(filename);
                    service.saving = false;
                    service.savingFile = "";
                    if (service.pendingFile != null && service.pendingFile.length() > 0) {
                        service.loadCache(service.pendingFile);
                        service.pendingFile = "";
                    }
                }
            } else if ("com.example.allsongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.AUDIOCACHESERVICE_EXTRA_FILENAME);
                if (filename != null && filename.equals(service.savingFile)) {
                    service.broadcastCancelled(filename);
                    service.saving = false;
                    service.savingFile = "";
                    if (service.pendingFile != null && service.pendingFile.length() > 0) {
                        service.loadCache(service.pendingFile);
                        service.pendingFile = "";
                    }
                }
            } else if ("com.example.allsongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.AUDIOCACHESERVICE_EXTRA_FILENAME);
                if (filename != null && filename.equals(service.savingFile)) {
                    service.broadcastError();
                    service.saving = false;
                    service.savingFile = "";
                    if (service.pendingFile != null && service.pendingFile.length() > 0) {
                        service.loadCache(service.pendingFile);
                        service.pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Turns loader replies into loaded, cancelled or error broadcasts, matching replies against
     * loadingFile the same way the saver receiver matches savingFile.
     */
    static class AudioCacheLoaderReceiver extends BroadcastReceiver {
        final AudioCacheService service;

        public AudioCacheLoaderReceiver(AudioCacheService service) {
            super();
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.allsongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.AUDIOCACHESERVICE_EXTRA_FILENAME);
                if (filename != null && filename.equals(service.loadingFile)) {
                    // loadedFile and cache are swapped before broadcastLoaded, so listeners that
                    // react by querying the service already see the new map. The cast requires the
                    // parcelled extra to be an AudioCacheMap.
                    service.loadedFile = filename;
                    service.cache = (AudioCacheMap) intent.getParcelableExtra(AudioCacheService.AUDIOCACHESERVICE_EXTRA_AUDIOCACHE);
                    if (filename.equals(service.pendingFile)) {
                        service.pendingFile = "";
                    }

                    service.cache.setListener(new LoadedCacheListener(this));
                    service.broadcastLoaded(filename);
                    service.loading = false;
                    service.loadingFile = "";

                }
            } else if ("com.example.allsongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Cancelled and failed loads leave loadedFile and the current cache unchanged;
                // only the loading state is cleared.
                String filename = intent.getStringExtra(AudioCacheService.AUDIOCACHESERVICE_EXTRA_FILENAME);
                if (filename != null && filename.equals(service.loadingFile)) {
                    service.broadcastCancelled(filename);
                    service.loading = false;
                    service.loadingFile = "";
                }
            } else if ("com.example.allsongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.AUDIOCACHESERVICE_EXTRA_FILENAME);
                if (filename != null && filename.equals(service.loadingFile)) {
                    service.broadcastError();
                    service.loading = false;
                    service.loadingFile = "";
                }
            }
        }
    }
}
