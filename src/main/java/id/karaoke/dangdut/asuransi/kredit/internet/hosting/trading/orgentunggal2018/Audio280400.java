package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * <p>App for playing audio files with a playlist.</p>
 */
public class Audio280400
   extends AndromoActivity
   implements View.OnClickListener,
      TrackListAdapter.TrackSelectListener,
      TrackListAdapter.TrackMenuListener
{
   private static boolean resumeOnStart = true;

   /**
    * Shared by all instances of this screen; isParentReachable asks it whether the parent screen
    * can be navigated to.
    */
   private static AndromoActivity.NavigationHelper navHelper =
      new AndromoActivity.NavigationHelper();
   ///////////////////////////////////////////////////////////////////////////////////////////////

   private String statusText;

   /**
    * Taken from the binder in playbackConnection; onStop unbinds without clearing it and only
    * onDestroy sets it to null, so most code paths test it for null rather than serviceBound
    * before sending intents.
    */
   private AudioService audioService;
   private boolean serviceBound;         // set to true when service connection succeeded
   /**
    * Set when bindService is called and cleared in onStop after unbinding, so onStart does not
    * issue a second bind while the first connection is still on its way; playTrackAt sets it too
    * when it binds.
    */
   private boolean bindRequested;

   /**
    * Filled in by cacheConnection, which also selects the cache file; while it is null, the
    * download and delete actions fall back to start intents and isCachedFilePresent reports false.
    */
   private AudioCacheService cacheService;
   private boolean cacheBound;

   /**
    * Dark vibrant swatch color from onToolbarSwatchReady, painted as the background of the music
    * controls.
    */
   private int toolbarColor;
   private CacheLoadTask cacheTask;

   /**
    * Read from the podcast preferences on every onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;

   /**
    * Looked up again by every bindSeekBar call and dropped in onStop, so a bar from an old layout
    * is not kept.
    */
   private SeekBar seekBar;
   private TextView totalTimeView;
   private TextView currentTimeView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * Kept null at times on purpose: setTrackTitle then looks the view up again, and bindSeekBar
    * writes the service's now-playing text only while this is null, which is how playTrackAt makes
    * the service text replace the current title.
    */
   private TextView titleView;
   /**
    * One toast reused by showToast, so a new message replaces the one on screen instead of
    * queueing behind it.
    */
   private Toast shortToast = null;

   /**
    * Each receiver is non-null only between onStart creating and registering it and onStop
    * unregistering it and setting it back to null, which keeps a receiver from being registered
    * twice.
    */
   private AudioServiceReceiver audioReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;

   /**
    * String resource id of the app's default title, -1 until onCreate looks it up; the share
    * actions use it as fallback text when no track label can be built.
    */
   int defaultTitle = -1;

   /**
    * If we need to request external storage permission in order to set the ringtone,
    * we have to save the parameters for when we get the callback.
    */
   private int pendingRequestCode = -1;
   /**
    * Playlist position for the pending request; -1 in both fields means nothing is pending, and
    * onActivityResult resumes only when both hold other values.
    */
   private int pendingRequestArg = -1;

   /**
    * Created in onCreate; playTrackAt, the previous and next buttons and the receivers read its
    * adapter without checking the view itself for null.
    */
   protected RecyclerView recyclerView;
   /**
    * Supplies the first fully visible row that savePlaylistState stores and scrolls to the row
    * refreshAdapter restores.
    */
   protected LinearLayoutManager layoutManager;

   /**
    * Display rotation read once in onCreate.
    */
   private int rotation = -1;

   /**
    * Whether the options menu keeps the refresh item; set when the playlist is expandable and
    * carried through the instance state bundle.
    */
   private boolean needRefresh;
   /**
    * True when the track resources call for the playlist manager to load and expand the list
    * rather than building it at once; onStop and onRestart work with the manager only when it is
    * set.
    */
   private boolean playlistExpandable;

   /**
    * Tint for play, pause, previous, next and the title and time texts; applyThemeColors replaces
    * this starting value with a theme or swatch color.
    */
   private int defaultColor = -536870913;
   /**
    * Tint for the shuffle and repeat indicators, derived by applyThemeColors as the theme's
    * secondary color against defaultColor.
    */
   private int activeColor  = -536870913;

   /**
    * These flags decide which context menu entries onCreateTrackContextMenu adds and which ones
    * onContextItemSelected acts on; shareMenuEnabled controls the toolbar share item instead.
    */
   private boolean ringtoneEnabled = true;
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareEnabled = true;
   private boolean shareMenuEnabled = true;

   /**
    * Cancelled and dropped in onStop; its loop checks isCancelled, so the cancel ends the scan
    * early.
    */
   private CacheSyncTask syncTask;

   /**
    * When true, refreshAdapter or onServiceConnected starts track 0 as soon as both the playlist
    * and the service exist, then clears it so the start happens once.
    */
   private boolean refreshOnResume;

   /**
    * Refresh entry from the options menu, or null when the menu has not been built or has no
    * refresh entry; the spinner is attached to it as an action view.
    */
   private MenuItem refreshMenuItem;
   /**
    * Remembers that a spinner was asked for before refreshMenuItem existed, so onCreateOptionsMenu
    * can show it then; it survives recreation through the instance state bundle.
    */
   private boolean progressRunning;

   /**
    * True from onRetainCustomNonConfigurationInstance until the next onPause.
    */
   private boolean retainingInstance;

   /**
    * Playlist shown in the list; after the service connects or a load finishes it may be replaced
    * by the service's own instance or by the manager's loaded list.
    */
   private Playlist playlist;
   /**
    * Whether the next blink tick shows or hides the current time label.
    */
   private boolean blinkOn = false;

   /**
    * Created on the thread that builds the activity, so work that showTrackInfo and
    * onPrepareDialog post to it runs on the UI thread.
    */
   private final Handler handler = new Handler();

   /**
    * Builds a title to display by combining all the pieces we have.
    *
    * @param item The current audio item.
    *
    * @return A single string containing all the parts that we know.
    */
   private String buildTrackLabel(AudioItem item)
   {
      String label = "";

      if (item != null)
      {
         String title = item.title;
         String album = item.album;
         String artist = item.artist;
         String year = item.year;
         // Null and empty strings count the same, so an item whose title is empty is handled as
         // having no title.
         boolean haveTitle = (title != null && title.length() > 0);
         boolean haveAlbum = (album != null && album.length() > 0);
         boolean haveArtist = (artist != null && artist.length() > 0);
         boolean haveYear = (year != null && year.length() > 0);

         if (haveTitle)
         {
            // If we have tag information, we can append it after the title.
            if (haveAlbum || haveArtist || haveYear)
            {
               // With title Song, album A, artist B and year 1999 this branch builds Song (A, B,
               // 1999); with only the year known it builds Song (1999).
               title = title + " (";

               if (haveAlbum)
               {
                  title = title + album;

                  if (haveArtist)
                  {
                     title = title + ", " + artist;
                  }

                  if (haveYear)
                  {
                     title = title + ", " + year;
                  }
               }
               else if (haveArtist)
               {
                  // Without an album the artist leads, so Song, B and 1999 give Song (B, 1999).
                  title = title + artist;

                  if (haveYear)
                  {
                     title = title + ", " + year;
                  }
               }
               else if (! haveArtist && haveYear)
               {
                  // Reached with only a year known, since haveArtist is already false in this
                  // branch.
                  title = title + year;
               }

               title = title + ")";
            }

            label = title;

            // The URI is appended only when there is a title and the item has details. Without a
            // title the URI alone is the label, whatever hasUri returns.
            if (item.hasUri())
            {
               // title cannot be empty here because haveTitle held and text was only appended, so
               // the separating space is always added before the URI.
               if (title.length() > 0)
               {
                  label = title + " ";
               }

               // The URI is also part of the label.
               label = label + item.uri;
            }
         }
         else if (item.uri != null && item.uri.length() > 0)
         {
            // No usable title: the bare URI becomes the label, with no tag details.
            label = item.uri;
         }
      }

      // The label, empty when the item is null or has neither title nor URI, is placed into the
      // listening_to string resource.
      return getString(R.string.listening_to, label);
   }

   /**
    * Second step of setting a sound: makes sure external storage can be written, then calls
    * setRingtone with the sound type that reqCode selects. When the permission is missing, the
    * answer arrives later in onRequestPermissionsResult, so the request is parked in the pending
    * fields first.
    */
   private void requestRingtonePermission(int reqCode, int position)
   {
      // Here's how the request code and argument map to the ringtone type:
      //
      // reqCode  arg     type
      //    1      *      RingtoneManager.TYPE_RINGTONE
      //    2      *      RingtoneManager.TYPE_NOTIFICATION
      //    3      *      RingtoneManager.TYPE_ALARM

      this.pendingRequestCode = reqCode;
      // Both fields are written before any dialog or system prompt, since those answer
      // asynchronously and only these fields tell the callback which track and type were meant.
      this.pendingRequestArg = position;

      int permission = ContextCompat.checkSelfPermission(this,
         Manifest.permission.WRITE_EXTERNAL_STORAGE);

      if (permission != PackageManager.PERMISSION_GRANTED)
      {
         // When the user has denied once already, an explanation dialog comes first; its OK button
         // then asks the system with the same code 1 to 3, so onRequestPermissionsResult can map
         // it back to a sound type.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            showPermissionDialog(
               getString(R.string.file_save_permission_request),
               new DialogInterface.OnClickListener()
               {
                  @Override
                  public void onClick(final DialogInterface dialog, final int which)
                  {
                     switch (which)
                     {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                           ActivityCompat.requestPermissions(Audio280400.this,
                              new String[]{
                                 Manifest.permission.WRITE_EXTERNAL_STORAGE
                              },
                              pendingRequestCode);

                           break;
                        }

                        case DialogInterface.BUTTON_NEGATIVE:
                        {
                           // Declining or dismissing the explanation drops the pending request, so
                           // a later onActivityResult cannot resume it.
                           pendingRequestCode = -1;
                           pendingRequestArg = -1;

                           break;
                        }

                        default:
                        {
                           pendingRequestCode = -1;
                           pendingRequestArg = -1;

                           break;
                        }
                     }
                  }
               },
               new DialogInterface.OnCancelListener()
               {
                  @Override
                  public void onCancel(final DialogInterface dialog)
                  {
                     pendingRequestCode = -1;
                     pendingRequestArg = -1;
                  }
               });
         }
         else
         {
            // We don't have permission yet, so ask for it.
            ActivityCompat.requestPermissions(this,
               new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
               reqCode);
         }
      }
      else
      {
         // Permission already granted: the sound is set right away, without a callback round trip.
         switch (reqCode)
         {
            case 1:
            {
               setRingtone(position, RingtoneManager.TYPE_RINGTONE);
               break;
            }

            case 2:
            {
               setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
               break;
            }

            case 3:
            {
               setRingtone(position, RingtoneManager.TYPE_ALARM);
               break;
            }

            // Codes other than 1 to 3 set nothing but still clear the pending request below.
            default:
            {
               // Unknown request code.
               break;
            }
         }

         // Cleared here because no callback will consume the request on this path.
         this.pendingRequestCode = -1;
         this.pendingRequestArg = -1;
      }
   }

   /**
    * Starts the playlist manager with a LOAD action for the stored JSON file; it answers through
    * broadcasts handled by PlaylistManagerReceiver, either PLAYLIST_LOADED with the list or
    * PLAYLIST_NOT_LOADED, which leads to expandPlaylist. maxAge is passed on unchanged, and
    * onCreate passes 0 when the track info dialog was showing or pending.
    */
   private void loadPlaylistAsync(long maxAge)
   {
      // Start Audio280400_PlaylistManager service to get the playlist.
      Intent intent;

      intent = new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280400.PlaylistManager.action.LOAD",
         null, this, Audio280400_PlaylistManager.class);

      intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME",
         "Audio280400_playlist.json");

      intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.MAX_AGE_MILLISECS",
         maxAge);

      // Start the service.
      startService(intent);
   }

   /**
    * Asks the playlist manager to build the full playlist from the track resource arrays and save
    * it afterwards, then shows the refresh spinner, which a PLAYLIST_EXPANDED or ERROR_EXPANDING
    * broadcast hides again.
    */
   private void expandPlaylist()
   {
      Intent intent = new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280400.PlaylistManager.action.EXPAND",
         null, getApplicationContext(), Audio280400_PlaylistManager.class);

      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      // Same id string as the resource-built playlist in onCreate.
      builder.id = "Audio280400/playlist_762122_643747_280400";
      builder.source = Playlist.PlaylistSource.AUTOMATIC;
      // The stored shuffle and repeat modes go into the base list; the receiver applies the stored
      // modes again once the expanded list arrives.
      builder.shuffleMode = loadShuffleMode();
      builder.repeatMode = loadRepeatMode();
      builder.className = getClass().getName();

      // Hand the base playlist to the manager; it expands it from the track resources.
      Audio280400_PlaylistManager.setCurrentPlaylist(builder.build());

      intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILES_RES_ID",
         R.array.Audio280400_track_files);
      intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.TITLES_RES_ID",
         R.array.Audio280400_track_titles);
      intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
         R.array.Audio280400_track_descriptions);
      intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.TRACK_TYPES_RES_ID",
         R.array.Audio280400_track_types);
      intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME",
         "Audio280400_playlist.json");
      // Tells the manager to write the expanded list to the same JSON file that loadPlaylistAsync
      // reads.
      intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
         true);

      // Started only after setCurrentPlaylist, because the manager takes its base list from that
      // static slot rather than from the intent.
      startService(intent);

      showRefreshProgress();
   }


   /**
    * Texts shown by dialog 2: showTrackInfo fills them, onPrepareDialog copies them into the
    * views, and they go through the instance state bundle so the dialog survives recreation.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;

   /**
    * Item whose details are being fetched while dialog 3 is up; saved as a parcelable so a
    * recreated screen can start the lookup again.
    */
   AudioItem pendingTrackItem;
   /**
    * Running lookup task, cancelled by dialog 3's cancel listener and in onDestroy.
    */
   TrackInfoTask pendingTask;
   /**
    * A URI equal to this is refused by hasNewHtml, so its stream metadata is not fetched again;
    * volatile so a write from another thread is seen by the UI thread.
    */
   volatile String lastBadHtml;

   /**
    * True while dialog 2 is open; onPrepareDialog fills the views only when it is set, and
    * onSaveInstanceState reads the scroll offset only then.
    */
   boolean showingTrackInfo;
   /**
    * Content view of dialog 2, inflated in onCreateDialog and searched by onPrepareDialog and
    * onSaveInstanceState.
    */
   private View trackInfoView;

   /**
    * Clears the track info task.
    */
   void resetTrackInfo()
   {
      pendingTask = null;
   }

   /**
    * Shows the track info text from its top.
    */
   void resetTrackInfoScroll()
   {
      trackInfoScrollY = 0;
   }

   /**
    * Clears the item whose track info was requested.
    */
   void clearTrackInfoItem()
   {
      pendingTrackItem = null;
   }

   /**
    * Finishes a track info lookup: closes the progress dialog 3 and opens dialog 2 with the item's
    * title, description and any stream metadata. The pending task and item are cleared at once,
    * while the dialog work is posted to the handler so it runs on the UI thread even when the
    * caller is on another thread.
    */
   void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
   {
      pendingTask = null;
      pendingTrackItem = null;

      if (handler != null)
      {
         handler.post(new Runnable()
         {
            @Override
            public void run()
            {
               removeDialog(3);

               // The empty check compares by reference, so only null or the shared
               // StreamMetadata.empty() instance takes this short path.
               if (metadata == null || metadata == StreamMetadata.empty())
               {
                  trackInfoTitle = item.title;
                  trackInfoShoutcast = "";
               }
               else
               {
                  String nl = System.getProperty("line.separator");

                  // For item title Radio and song title Tune the dialog title is Radio, a blank
                  // line, then Tune, joined with the platform line separator.
                  if (metadata.getSongTitle().length() > 0)
                  {
                     trackInfoTitle = item.title + nl + nl + metadata.getSongTitle();
                  }
                  else
                  {
                     trackInfoTitle = item.title;
                  }

                  // A status of 0 picks the offline text; every other status counts as online.
                  int templateId = (metadata.status == 0) ?
                     R.string.metadata_status_offline : R.string.metadata_status_online;

                  trackInfoShoutcast = getString(templateId) + nl +
                     getString(R.string.metadata_current_listeners,
                        metadata.currentListeners, metadata.uniqueListeners) + nl +
                     getString(R.string.metadata_peak_listeners,
                        metadata.peakListeners) + nl +
                     getString(R.string.metadata_max_listeners,
                        metadata.maxListeners) + nl +
                     getString(R.string.metadata_bitrate,
                        metadata.bitrate);
               }

               // Artist, album and year are emptied so values from an earlier track do not linger;
               // onPrepareDialog hides empty sections.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;

               trackInfoScrollY = 0;
               showingTrackInfo = true;
               // The dialog is shown only after the fields are set, because onPrepareDialog reads
               // them when it runs.
               showDialog(2);

               hasNewHtml(item.uri);
            }
         });
      }
   }

   /**
    * Applies a shuffle mode to the local playlist and to the service's playlist, updates the
    * indicator, stores the mode under PLAYLIST_MODE and shows msg if one is given.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String msg)
   {
      if (this.playlist != null)
      {
         this.playlist.shuffleMode = mode;

         if (mode == Playlist.ShuffleMode.SHUFFLE)
         {
            // The local list is reshuffled each time SHUFFLE is applied, even if it was already
            // shuffled.
            this.playlist.shuffle();
         }
      }

      Playlist playlist = null;

      if (audioService != null)
      {
         playlist = audioService.getPlaylist();
      }

      if (playlist != null)
      {
         playlist.shuffleMode = mode;

         // When hasSameOrder reports that the service list already matches the local one, which
         // was just shuffled, it is not shuffled a second time, so both stay in step; an unrelated
         // order gets its own shuffle.
         if (mode == Playlist.ShuffleMode.SHUFFLE &&
            (this.playlist == null || ! playlist.hasSameOrder(this.playlist)))
         {
            playlist.shuffle();
         }
      }

      updateShuffleIcon(mode);

      SharedPreferences prefs = getPrefs();

      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();

         if (editor != null)
         {
            editor.putString("PLAYLIST_MODE", mode.name());
            // commit writes synchronously, so loadShuffleMode, which reads the same key, sees the
            // new mode straight away.
            editor.commit();
         }
      }

      // The options menu passes null, so a menu choice changes the mode silently, while the
      // indicator button shows a toast.
      if (msg != null && msg.length() > 0)
      {
         showToast(msg);
      }
   }

   /**
    * Shows the shuffle mode on the indicator: SHUFFLE keeps the current drawable and is tinted
    * defaultColor, while SEQUENTIAL and any other mode reset the shuffle drawable and use
    * activeColor.
    */
   private void updateShuffleIcon(Playlist.ShuffleMode mode)
   {
      ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

      if (button != null)
      {
         int color;

         switch (mode)
         {
            case SEQUENTIAL:
            {
               button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               color = this.activeColor;
               break;
            }

            case SHUFFLE:
            {
               color = this.defaultColor;
               break;
            }

            default:
            {
               button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               color = this.activeColor;
               break;
            }
         }

         button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Shows the repeat mode on the indicator: OFF gets the plain repeat drawable in activeColor,
    * ONE_TRACK the repeat-one drawable and ALL_TRACKS the plain drawable, both ending in
    * defaultColor.
    */
   private void updateRepeatIcon(Playlist.RepeatMode mode)
   {
      ImageView view = (ImageView) findViewById(R.id.indicator_repeat);

      if (view != null)
      {
         int color;

         switch (mode)
         {
            case OFF:
               view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               color = this.activeColor;
               break;

            case ONE_TRACK:
               view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               color = this.defaultColor;
               break;

            case ALL_TRACKS:
               view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
               view.setColorFilter(color);
               color = this.defaultColor;
               break;

            default:
               view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               color = this.activeColor;
               break;
         }

         view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   ///////////////////////////////////////////////////////////////////////////////////

   @Override
   public void onTrackSelected(int position)
   {
      // Negative positions, such as a row that no longer has an adapter position, are ignored.
      if (position < 0)
      {
         return;
      }

      playTrackAt(position);

      buildEventName();
      getActivityTitleForAnalytics();
   }

   /**
    * Applies a repeat mode to the service and the local playlist, then updates the indicator and
    * stores it under REPEAT_MODE, which loadRepeatMode reads; msg is shown only when not empty.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String msg)
   {
      if (audioService != null)
      {
         audioService.setRepeatMode(mode);
      }

      if (this.playlist != null)
      {
         this.playlist.repeatMode = mode;
      }

      updateRepeatIcon(mode);

      SharedPreferences prefs = getPrefs();

      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();

         if (editor != null)
         {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if (msg != null && msg.length() > 0)
      {
         showToast(msg);
      }
   }

   /**
    * Both buttons share one listener, which tells them apart by the which argument; the cancel
    * listener covers closing the dialog with back or a tap outside, which neither button reports.
    */
   private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener)
   {
      new AlertDialog.Builder(this)
         .setMessage(message)
         .setPositiveButton(android.R.string.ok, listener)
         .setNegativeButton(android.R.string.cancel, listener)
         .setOnCancelListener(cancelListener)
         .create()
         .show();
   }

   /**
    * Play and pause swap places: pause shows only when buttonsEnabled is true and the service is
    * playing from this screen's playlist, play otherwise. The receiver passes true for Preparing
    * and Playing and false for Paused and Stopped; both buttons are looked up lazily.
    */
   private void updateControlsVisibility(boolean buttonsEnabled)
   {
      boolean playlistIsPlaying = buttonsEnabled && isPlaylistActive();

      if (playButton == null)
      {
         playButton = (ImageButton) findViewById(R.id.play);
      }

      if (playButton != null)
      {
         playButton.setVisibility((playlistIsPlaying) ? View.GONE : View.VISIBLE);
      }

      if (pauseButton == null)
      {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }

      if (pauseButton != null)
      {
         if (playlistIsPlaying)
         {
            pauseButton.setVisibility(View.VISIBLE);
         }
         else
         {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * True only with a bound cache service, a non-empty URI and an existing file at the path the
    * service maps that URI to.
    */
   private boolean isCachedFilePresent(String uri)
   {
      return this.cacheService != null && uri != null && uri.length() > 0 &&
         new File(this.cacheService.getFilePath(uri)).exists();
   }

   /**
    * False for a null URI or one equal to lastBadHtml, true otherwise; onPrepareDialog uses it to
    * decide between fetching a stream's metadata and opening the dialog with empty metadata.
    */
   private boolean hasNewHtml(String uri)
   {
      if (uri == null || uri.equals(lastBadHtml))
      {
         return false;
      }

      return true;
   }

   /**
    * First step of setting a sound when canWriteSettings is false: explains the need, then opens
    * the system write-settings screen for this package. onActivityResult picks the request back up
    * from the pending fields and continues with requestRingtonePermission.
    */
   private void requestWriteSettingsPermission(int reqCode, int position)
   {
      this.pendingRequestCode = reqCode;
      this.pendingRequestArg = position;
      String msg = getString(R.string.write_settings_permission_request);

      showPermissionDialog(msg,
         new DialogInterface.OnClickListener()
         {
            @Override
            public void onClick(final DialogInterface dialog, final int which)
            {
               switch (which)
               {
                  case DialogInterface.BUTTON_POSITIVE:
                  {
                     Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                     String uri = "package:id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018";
                     intent.setData(Uri.parse(uri));
                     // Request code 50 is the one onActivityResult checks for.
                     startActivityForResult(intent, 50);
                     break;
                  }

                  case DialogInterface.BUTTON_NEGATIVE:
                  {
                     // Declining or dismissing clears the request, so a later return from the
                     // settings screen does not resume it.
                     pendingRequestCode = -1;
                     pendingRequestArg = -1;

                     break;
                  }

                  default:
                  {
                     pendingRequestCode = -1;
                     pendingRequestArg = -1;

                     break;
                  }
               }
            }
         },
         new DialogInterface.OnCancelListener()
         {
            @Override
            public void onCancel(final DialogInterface dialog)
            {
               pendingRequestCode = -1;
               pendingRequestArg = -1;
            }
         });
   }

   /**
    * Null or empty messages are ignored.
    */
   private void showToast(String msg)
   {
      if (msg != null && msg.length() > 0)
      {
         if (shortToast == null)
         {
            // Created once with empty text; later calls only change the text and show it again.
            shortToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if (shortToast != null)
         {
            shortToast.setText(msg);
            shortToast.show();
         }
      }
   }

   /**
    * Sets defaultColor and activeColor and tints the controls with them. -1 means no color was
    * given, so the primary color of the toolbar theme is used, and if that theme attribute does
    * not resolve, defaultColor keeps its previous value. activeColor is then the theme's secondary
    * color against defaultColor, or equal to defaultColor when there is no toolbar theme.
    */
   private void applyThemeColors(int accentColor)
   {
      // Without a given color, derive the accent color from the toolbar theme.
      if (accentColor == -1)
      {
         int originalTone = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

         if (originalTone != 0)
         {
            accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, originalTone));
            this.defaultColor = accentColor;
         }
      }
      else
      {
         this.defaultColor = accentColor;
      }

      this.activeColor = this.defaultColor;

      int originalTone = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

      if (originalTone != 0)
      {
         this.activeColor = ThemeUtils.getSecondaryColor(
            ThemeUtils.obtainTheme(this, originalTone), this.defaultColor);
      }

      // Play, pause, previous, next, the title and both time labels take defaultColor; the shuffle
      // and repeat indicators take activeColor. Views not in the layout are skipped.
      ImageView image = (ImageView) findViewById(R.id.play);

      if (image != null)
      {
         image.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
      }

      image = (ImageView) findViewById(R.id.pause);

      if (image != null)
      {
         image.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
      }

      TextView textView = (TextView) findViewById(R.id.track_title);

      if (textView != null)
      {
         textView.setTextColor(this.defaultColor);
      }

      textView = (TextView) findViewById(R.id.time_current);

      if (textView != null)
      {
         textView.setTextColor(this.defaultColor);
      }

      ImageView imageView = (ImageView) findViewById(R.id.prev);

      if (imageView != null)
      {
         imageView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView) findViewById(R.id.next);

      if (imageView != null)
      {
         imageView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView) findViewById(R.id.indicator_shuffle);

      if (imageView != null)
      {
         imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView) findViewById(R.id.indicator_repeat);

      if (imageView != null)
      {
         imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      textView = (TextView) findViewById(R.id.time_total);

      if (textView != null)
      {
         textView.setTextColor(this.defaultColor);
      }
   }

   /**
    * Checks in order that external storage is mounted, a playlist exists, the position is valid,
    * the item is not a live stream and, for ringtones only, that the device has phone capability;
    * the first failing check shows a long toast and stops. When all pass, SetRingtoneService gets
    * the item, the playlist folder and the type, and answers with broadcasts to
    * SetRingtoneReceiver.
    */
   private void setRingtone(final int position, final int type)
   {
      // Need WRITE_EXTERNAL_STORAGE on SD card
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
      {
         if (this.playlist != null)
         {
            AudioItem selectedItem = null;

            if (this.playlist.isValidIndex(position))
            {
               selectedItem = this.playlist.getItem(position);
            }

            // An invalid position leaves selectedItem null, so it reports the same error as a
            // position that holds no item.
            if (selectedItem != null)
            {
               // Live streams cannot be used as ringtones.
               if (selectedItem.type.isLiveStream())
               {
                  Toast.makeText(this,
                     getString(R.string.unable_to_set_live_stream,
                        getRingtoneTypeName(type)),
                     Toast.LENGTH_LONG).show();
               }
               else if (! isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE)
               {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                     Toast.LENGTH_LONG).show();
               }
               else
               {
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.AUDIO_ITEM",
                     selectedItem);
                  intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.AUDIO_FOLDER",
                     this.playlist.folder);
                  intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.RINGTONE_TYPE",
                     type);

                  startService(intent);
               }
            }
            else
            {
               Toast.makeText(this, R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
            }
         }
         else
         {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else
      {
         // getRingtoneTypeName throws for types other than the three RingtoneManager constants,
         // which are the only ones this class passes in.
         Toast.makeText(this,
            getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
            Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Looks the label up lazily and ignores the call when the layout has none.
    */
   private void setTotalTime(final String time)
   {
      if (totalTimeView == null)
      {
         totalTimeView = (TextView) findViewById(R.id.time_total);
      }

      if (totalTimeView != null)
      {
         totalTimeView.setText(time);
      }
   }

   /**
    * Plays the track at a list position: marks it current in the local playlist, hands that
    * playlist to the service and sends the play action with the index. Nothing is sent when the
    * adapter has no item there or the service is not known yet.
    */
   private void playTrackAt(int index)
   {
      if (this.playlist != null)
      {
         this.playlist.setCurrentIndex(index);
      }

      TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
      // The index is an adapter position; the adapter is absent until refreshAdapter has run.
      AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;

      if (item != null && this.audioService != null)
      {
         // Tell the audio service what is playing.
         this.audioService.setPlaylist(this.playlist);

         // startIndex and autoplay are reset before the play intent; the track to play travels in
         // the TRACK_INDEX extra.
         this.audioService.startIndex = 0;
         this.audioService.setAutoPlay(false);

         Intent intent = new Intent(this.audioService.getPlayAction(),
            null, this, this.audioService.getClass());

         // Include the index. Needed in case the playlist is shuffled.
         intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.TRACK_INDEX",
            index);
         startService(intent);

         // This will force the title to be written from the service.
         this.titleView = null;

         // If the service is not bound yet, binding with the same intent leads to
         // onServiceConnected, which calls bindSeekBar; otherwise the bar is rebound now.
         if (! this.serviceBound)
         {
            this.bindRequested = true;
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
         }
         else
         {
            bindSeekBar();
         }
      }
   }

   /**
    * Lazily looked-up label, as with the total time.
    */
   private void setCurrentTime(final String time)
   {
      if (this.currentTimeView == null)
      {
         this.currentTimeView = (TextView) findViewById(R.id.time_current);
      }

      if (this.currentTimeView != null)
      {
         this.currentTimeView.setText(time);
      }
   }

   /**
    * Always returns audio_event, the lower-cased type name followed by _event.
    */
   private static String buildEventName()
   {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Maps a RingtoneManager type to its display string for toast messages; any other value throws
    * IllegalArgumentException.
    */
   private String getRingtoneTypeName(int type)
   {
      int resId;

      switch (type)
      {
         case RingtoneManager.TYPE_RINGTONE:
         {
            resId = R.string.ringtone;
            break;
         }

         case RingtoneManager.TYPE_NOTIFICATION:
         {
            resId = R.string.notification_sound;
            break;
         }

         case RingtoneManager.TYPE_ALARM:
         {
            resId = R.string.alarm_sound;
            break;
         }

         default:
         {
            throw new IllegalArgumentException("Invalid type: " + type);
         }
      }

      return getString(resId);
   }

   /**
    * Stores the text in statusText even when the view is missing, because statusText is saved in
    * the instance state and compared with the no_track text when playback stops.
    */
   private void setTrackTitle(final String title)
   {
      this.statusText = title;

      if (this.titleView == null)
      {
         this.titleView = (TextView) findViewById(R.id.track_title);
      }

      if (this.titleView != null)
      {
         this.titleView.setText(title);
      }
   }


   /**
    * Points the list at the current playlist, creating the adapter on first use and only swapping
    * its playlist afterwards, then scrolls back to the saved row and, when refreshOnResume is set,
    * starts track 0.
    */
   private void refreshAdapter()
   {
      if (this.recyclerView == null)
      {
         return;
      }

      if (this.recyclerView.getAdapter() == null)
      {
         TrackListAdapter audioListAdapter;

         // The activity serves as context, track selection listener and track menu listener.
         audioListAdapter = new TrackListAdapter(
            this, this, this, this.playlist,
            R.layout.audio_list_row_audio280400);

         this.recyclerView.setAdapter(audioListAdapter);
      }
      else
      {
         TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();

         if (adapter != null)
         {
            adapter.setPlaylist(this.playlist);
         }
      }

      // Restore the previously selected list item.
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

      if (prefs != null)
      {
         // listIndex is the first fully visible row saved by savePlaylistState, 0 when none was
         // saved.
         int position = prefs.getInt("listIndex", 0);

         if (this.layoutManager != null)
         {
            this.layoutManager.scrollToPosition(position);
         }
      }

      if (this.refreshOnResume && this.playlist != null && this.audioService != null)
      {
         // Track 0 starts when the service is stopped, or paused on a different list; a service
         // paused on this same list is left alone so its position is kept.
         boolean sameList = this.playlist.isSameAs(this.audioService.getPlaylist());

         if (this.audioService.isStopped() ||
            (this.audioService.isPaused() && ! sameList))
         {
            playTrackAt(0);
         }

         this.refreshOnResume = false;
      }

   }

   /**
    * Named preferences file for the shuffle and repeat modes, separate from the activity-private
    * preferences of getPreferences that hold the list position.
    */
   private SharedPreferences getPrefs()
   {
      return getSharedPreferences("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioActivity",
         MODE_PRIVATE);
   }

   /**
    * Returns the stored repeat mode, OFF when none was stored. valueOf throws
    * IllegalArgumentException for a stored name that is not a RepeatMode constant and never
    * returns null, so the fallbacks to the playlist, the service and OFF run only when no
    * preferences object is available.
    */
   private Playlist.RepeatMode loadRepeatMode()
   {
      SharedPreferences prefs = getPrefs();

      Playlist.RepeatMode mode = null;

      if (prefs != null)
      {
         String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
         mode = Playlist.RepeatMode.valueOf(value);
      }

      if (mode == null)
      {
         if (this.playlist != null)
         {
            mode = this.playlist.repeatMode;
         }
         else if (audioService != null)
         {
            mode = audioService.getRepeatMode();
         }
         else
         {
            mode = Playlist.RepeatMode.OFF;
         }
      }

      return mode;
   }

   /**
    * Same lookup as loadRepeatMode, for PLAYLIST_MODE, with SEQUENTIAL as both the default and the
    * last fallback.
    */
   private Playlist.ShuffleMode loadShuffleMode()
   {
      SharedPreferences prefs = getPrefs();

      Playlist.ShuffleMode mode = null;

      if (prefs != null)
      {
         String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
         mode = Playlist.ShuffleMode.valueOf(value);
      }

      if (mode == null)
      {
         if (this.playlist != null)
         {
            mode = this.playlist.shuffleMode;
         }
         else if (this.audioService != null)
         {
            mode = audioService.getShuffleMode();
         }
         else
         {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return mode;
   }

   /**
    * Saves in the activity's private preferences the first fully visible row, which refreshAdapter
    * scrolls back to, plus the playlist's playback state name and current index. Nothing is
    * written before the layout manager exists.
    */
   private void savePlaylistState()
   {
      if (this.layoutManager != null)
      {
         int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();

         // NO_POSITION, when no row is fully visible, is stored as 0.
         if (index == RecyclerView.NO_POSITION)
         {
            index = 0;
         }

         // Save the current selection.
         SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

         if (prefs != null)
         {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
               editor.putInt("listIndex", index);

               if (this.playlist != null)
               {
                  editor.putString("playerState", this.playlist.playbackState.name());
                  editor.putInt("currentTrack", this.playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }
   }

   /**
    * True when the service is known and playing from a list that isSameAs this screen's playlist;
    * the controls and the service receiver are tied to this check.
    */
   private boolean isPlaylistActive()
   {
      return this.audioService != null && this.playlist != null &&
         this.playlist.isSameAs(this.audioService.getPlaylist());
   }

   /**
    * Below API 23 there is no runtime write-settings grant, so it reports true.
    */
   private boolean canWriteSettings()
   {
      boolean canWrite = true;

      if (Build.VERSION.SDK_INT >= 23)
      {
         canWrite = Settings.System.canWrite(this);
      }

      return canWrite;
   }

   /**
    * Only a telephony manager reporting PHONE_TYPE_NONE makes this false; a missing telephony
    * service counts as phone capable. It hides and blocks the ringtone action on devices without
    * phone service.
    */
   private boolean isPhoneCapable()
   {
      boolean phoneCapable;
      TelephonyManager tm =
         (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

      if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
      {
         phoneCapable = false;
      }
      else
      {
         phoneCapable = true;
      }

      return phoneCapable;
   }

   /**
    * Replaces the refresh item with a spinner; before the menu exists it only sets
    * progressRunning, and onCreateOptionsMenu calls back here once the item is known.
    */
   private void showRefreshProgress()
   {
      if (this.refreshMenuItem != null)
      {
         MenuItemCompat.setActionView(this.refreshMenuItem, new ProgressBar(this));
         this.progressRunning = false;
      }
      else
      {
         this.progressRunning = true;
      }
   }

   /**
    * Restores the refresh icon and drops any spinner request still waiting for the menu.
    */
   private void hideRefreshProgress()
   {
      if (this.refreshMenuItem != null)
      {
         MenuItemCompat.setActionView(this.refreshMenuItem, null);
      }

      this.progressRunning = false;
   }

   /**
    * Syncs the seek bar with the service: it is enabled only when the service plays this screen's
    * list, and once the player is prepared the bar's maximum becomes the duration, the position,
    * time labels and title are filled in, and a progress updater is scheduled while playing. It
    * also installs the listener that turns user drags into seeks.
    */
   private void bindSeekBar()
   {
      this.seekBar = (SeekBar) findViewById(R.id.seekbar);

      if (this.seekBar != null)
      {
         boolean playlistIsPlaying =
            this.audioService != null && isPlaylistActive();

         if (playlistIsPlaying)
         {
            this.seekBar.setEnabled(true);

            if (this.audioService.isPrepared())
            {
               int duration = this.audioService.getDuration();
               this.seekBar.setMax(duration);

               if (this.titleView == null)
               {
                  setTrackTitle(this.audioService.getNowPlayingText());
               }

               int currentPos = this.audioService.getPosition();

               // A position of -1 means none is known, so the bar and label show zero.
               if (currentPos != -1)
               {
                  this.seekBar.setProgress(currentPos);
                  setCurrentTime(TimeFormatter.format(currentPos));
               }
               else
               {
                  this.seekBar.setProgress(0);
                  setCurrentTime("0:00");
               }

               // Duration is read again for the total time label; -1 shows 0:00.
               duration = this.audioService.getDuration();

               if (duration != -1)
               {
                  setTotalTime(TimeFormatter.format(duration));
               }
               else
               {
                  setTotalTime("0:00");
               }

               if (this.audioService.isPlaying())
               {
                  // Starts the once-per-second refresh; progressUpdater reposts itself only while
                  // the service keeps playing.
                  this.seekBar.postDelayed(this.progressUpdater, 1000);
               }
            }
            else
            {
               this.seekBar.setProgress(0);
            }

            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
               @Override
               public void onProgressChanged(SeekBar s, int progress, boolean fromUser)
               {
                  // Only drags by the user seek; without this check every setProgress from
                  // progressUpdater would call back here and seek to the position just read.
                  if (fromUser)
                  {
                     if (audioService != null)
                     {
                        if (isPlaylistActive())
                        {
                           audioService.seekTo(progress);
                        }

                        // The label follows the drag even when the service is playing another
                        // list, although no seek happens then.
                        setCurrentTime(TimeFormatter.format(progress));
                     }
                  }
               }

               @Override public void onStartTrackingTouch(SeekBar s) {}
               @Override public void onStopTrackingTouch(SeekBar s) {}
            });

            // Play and pause visibility follow whether the service is playing right now.
            updateControlsVisibility(this.audioService.isPlaying());
         }
         else
         {
            // The bar stays disabled while the service plays nothing from this list.
            this.seekBar.setEnabled(false);
         }
      }
   }

   // Background blink
   private BlinkController blinker =
      new BlinkController(new Runnable()
      {
         // Each tick flips the current time label between visible and invisible; it is started
         // when the service is Paused, and the Preparing, Playing and Stopped broadcasts stop it
         // and force the label visible again.
         @Override
         public void run()
         {
            if (currentTimeView != null)
            {
               currentTimeView.setVisibility(
                  Audio280400.this.blinkOn ? View.VISIBLE : View.INVISIBLE);

               Audio280400.this.blinkOn = ! Audio280400.this.blinkOn;
            }
         }
      });

   /**
    * Refreshes the bar and current time from the service's position, then reposts itself one
    * second later only while the service is playing, so it ends on its own after a pause or stop.
    */
   private Runnable progressUpdater = new Runnable()
   {
      @Override
      public void run()
      {
         if (audioService != null)
         {
            if (seekBar != null)
            {
               int position = audioService.getPosition();

               if (position != -1)
               {
                  seekBar.setProgress(position);
                  setCurrentTime(TimeFormatter.format(position));
               }
               else
               {
                  seekBar.setProgress(position);
                  setCurrentTime("0:00");
               }

               if (audioService.isPlaying())
               {
                  seekBar.postDelayed(this, 1000);
               }
            }
         }
      }
   };

   /**
    * Receives the service object once binding completes. It rebinds the seek bar, starts the blink
    * when the service is paused, then reconciles playlists: a non-empty service list that isSameAs
    * the local one replaces it so both share one instance, an empty or missing service list
    * receives the local one, and an unrelated service list is left as it is.
    */
   private ServiceConnection playbackConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName service, IBinder binder)
      {
         ServiceBinder sb = (ServiceBinder) binder;
         // serviceRef inside the binder holds the service instance.
         audioService = (AudioService) sb.serviceRef.get();
         serviceBound = true;

         bindSeekBar();

         if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
         {
            if (blinker != null)
            {
               blinker.start();
            }
         }

         if (playlist != null && audioService != null)
         {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null && servicePlaylist.size() != 0)
            {
               if (playlist.isSameAs(servicePlaylist))
               {
                  // Adopting the service's instance keeps its current index and state visible in
                  // the list.
                  playlist = servicePlaylist;
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);

                  TrackListAdapter adapter =
                     (TrackListAdapter) recyclerView.getAdapter();

                  if (adapter != null)
                  {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            }
            else
            {
               // Offer it to the service
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
            }

            // A pending start of track 0 runs now that the service exists.
            if (refreshOnResume)
            {
               playTrackAt(0);
               refreshOnResume = false;
            }
         }

         // Indicators are redrawn from the stored modes, not from either playlist.
         updateShuffleIcon(loadShuffleMode());
         updateRepeatIcon(loadRepeatMode());
      }

      @Override
      public void onServiceDisconnected(ComponentName service)
      {
         // Only the flag is cleared; audioService keeps its last reference until onDestroy.
         serviceBound = false;
      }
   };

   /**
    * Records the cache service and selects this playlist's cache data file as soon as it connects;
    * on disconnect the bound flag and cacheTask are cleared while cacheService itself is kept.
    */
   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName service, IBinder binder)
      {
         ServiceBinder sb = (ServiceBinder) binder;
         cacheService = (AudioCacheService) sb.serviceRef.get();
         cacheBound = true;

         cacheService.selectCache("Audio280400_cache.dat");
      }

      @Override
      public void onServiceDisconnected(ComponentName service)
      {
         cacheBound = false;
         cacheTask = null;
      }
   };

   /**
    * Writes the current playlist to the JSON file through the manager; its PLAYLIST_SAVED answer
    * needs no action.
    */
   private void savePlaylist()
   {
      Intent intent = new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280400.PlaylistManager.action.SAVE",
         null, this, Audio280400_PlaylistManager.class);

      intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME",
         "Audio280400_playlist.json");

      // Store the current playlist in the playlist manager's static storage area.
      Audio280400_PlaylistManager.setCurrentPlaylist(playlist);

      // Start the service. It will use the stored value to write to the file system.
      startService(intent);
   }

   /**
    * Passes a newly loaded playlist to the audio service, carrying over the
    * service's current track and playback state.
    */
   private void mergePlaylists(Playlist loaded)
   {
      if (this.audioService != null && loaded != null)
      {
         Playlist servicePlaylist = this.audioService.getPlaylist();

         if (servicePlaylist != null)
         {
            Playlist.checkConsistency();

            // When the service already holds exactly the local playlist, the loaded list is handed
            // over without moving its current index.
            if (! servicePlaylist.isEqualTo((Object) this.playlist))
            {
               // A service list unrelated to the loaded one keeps playing untouched, and the
               // loaded list is not given to the service.
               if (! servicePlaylist.isSameAs(loaded))
               {
                  return;
               }

               // The service's own index is trusted when its item matches what the service is
               // playing; otherwise the current item is looked up in the loaded list, first as an
               // item and then by URI. For example, with service index -1 and a current item whose
               // URI sits at position 5 of the loaded list, index becomes 5.
               int index = servicePlaylist.getCurrentIndex();

               if (index == -1 ||
                  ! AudioItem.areSame(servicePlaylist.getItem(index),
                     this.audioService.getCurrentItem()))
               {
                  AudioItem current = this.audioService.getCurrentItem();

                  if (current != null)
                  {
                     index = loaded.indexOf(current);

                     if (index == -1)
                     {
                        index = loaded.indexOfUri(current.uri);
                     }
                  }
                  else
                  {
                     index = -1;
                  }
               }

               // Out-of-range results, including -1 when the item cannot be found, leave the
               // loaded list's index as it was.
               if (loaded.isValidIndex(index))
               {
                  loaded.setCurrentIndex(index);
               }
            }

            // Playback state is copied whenever the service has a playlist, whichever branch ran
            // above.
            loaded.playbackState = this.audioService.getPlaybackState();
         }

         this.audioService.setPlaylist(loaded);
         // startIndex is reset after the service gets the loaded list.
         this.audioService.startIndex = 0;
      }
   }

   // endregion
   /////////////////////////////////////////////////////////////////////////////////////////////////

   @Override
   public void onClick(View view)
   {
      // Routes the control buttons. Play, pause and stop become start intents to the service;
      // previous and next go to the service only when it plays this list, otherwise they move the
      // local current index and redraw the rows. Shuffle toggles between SEQUENTIAL and SHUFFLE
      // and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, both starting from the
      // stored modes.
      if (view == null)
      {
         return;
      }

      int id = view.getId();

      if (id == R.id.play)
      {
         if (this.audioService != null)
         {
            // Play always hands the local playlist to the service first, so a tap on play switches
            // the service to this list.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;

            // Index 0 is sent when there is no local playlist.
            int trackIndex = 0;

            if (this.playlist != null)
            {
               trackIndex = this.playlist.getCurrentIndex();
            }

            Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
               this.audioService.getClass());

            intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.TRACK_INDEX",
               trackIndex);
            // Player type 0 goes with the play request, as with the bind intent in onStart.
            intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.PLAYER_TYPE",
               0);
            startService(intent);

            buildEventName();
            getActivityTitleForAnalytics();
         }
      }
      else if (id == R.id.pause)
      {
         if (this.audioService != null)
         {
            Intent intent = new Intent(this.audioService.getPauseAction(), null, this,
               this.audioService.getClass());

            startService(intent);
         }
      }
      else if (id == R.id.stop)
      {
         if (this.audioService != null)
         {
            Intent intent = new Intent(this.audioService.getStopAction(), null, this,
               this.audioService.getClass());

            startService(intent);
         }
      }
      else if (id == R.id.prev)
      {
         if (isPlaylistActive())
         {
            Intent intent = new Intent(this.audioService.getPreviousAction(), null, this,
               this.audioService.getClass());

            startService(intent);
         }
         else
         {
            if (this.playlist != null)
            {
               // With the service not playing this list, previous and next only move the
               // highlighted track.
               this.playlist.previous();

               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
            else
            {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
      }
      else if (id == R.id.next)
      {
         if (isPlaylistActive())
         {
            Intent intent = new Intent(this.audioService.getNextAction(), null, this,
               this.audioService.getClass());

            startService(intent);
         }
         else
         {
            if (this.playlist != null)
            {
               this.playlist.next(Playlist.AdvanceReason.MANUAL);

               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
            else
            {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
      }
      else if (id == R.id.indicator_shuffle)
      {
         Playlist.ShuffleMode mode = loadShuffleMode();

         // Any stored mode other than SEQUENTIAL counts as shuffled, so the tap turns shuffle off.
         if (mode == Playlist.ShuffleMode.SEQUENTIAL)
         {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
         }
         else
         {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
         }
      }
      else if (id == R.id.indicator_repeat)
      {
         Playlist.RepeatMode mode = loadRepeatMode();

         switch (mode)
         {
            case OFF:
            {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
               break;
            }

            case ONE_TRACK:
            {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
               break;
            }

            case ALL_TRACKS:
            {
               setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
               break;
            }
         }
      }
   }

   /**
    * Builds the screen: inflates the music controls into their stub, wires the buttons and the
    * list, restores the track info and title state from savedInstanceState, then gets the playlist
    * in one of three ways. An expandable playlist is loaded through the manager, a plain one is
    * built at once from the four track arrays, and when the manager is already loading the screen
    * waits for its broadcast. Theme colors are applied last, after every view they tint exists.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      setToolbarTitle(R.string.Audio280400_activity_title);

      // Inflate the music controls.
      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

      if (stub != null)
      {
         stub.setLayoutResource(R.layout.music_controls);
         // NO_ID lets the inflated layout keep the id given in its own layout file.
         stub.setInflatedId(View.NO_ID);
         View inflated = stub.inflate();

         if (inflated == null)
         {
            stub.setVisibility(View.GONE);
         }
      }

      // The buttons are looked up only after the stub is inflated, since they live in the inflated
      // layout.
      if (this.playButton == null)
      {
         this.playButton = (ImageButton) findViewById(R.id.play);
      }

      if (this.playButton != null)
      {
         this.playButton.setOnClickListener(this);
      }

      if (this.pauseButton == null)
      {
         this.pauseButton = (ImageButton) findViewById(R.id.pause);
      }

      if (this.pauseButton != null)
      {
         this.pauseButton.setOnClickListener(this);
      }

      ImageButton button = (ImageButton) findViewById(R.id.prev);

      if (button != null)
      {
         button.setOnClickListener(this);
      }

      button = (ImageButton) findViewById(R.id.next);

      if (button != null)
      {
         button.setOnClickListener(this);
      }

      button = (ImageButton) findViewById(R.id.indicator_shuffle);

      if (button != null)
      {
         button.setOnClickListener(this);
      }

      button = (ImageButton) findViewById(R.id.indicator_repeat);

      if (button != null)
      {
         button.setOnClickListener(this);
      }

      this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
      // Fixed size lets RecyclerView skip re-measuring itself when the adapter contents change.
      this.recyclerView.setHasFixedSize(true);

      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);

      // Get the default title.
      if (this.defaultTitle == -1)
      {
         this.defaultTitle = AppDefaults.getDefaultTitleId(this);
      }

      boolean trackInfoPending = false;

      if (savedInstanceState != null)
      {
         // trackInfoPending is true when the dialog was open, or a lookup was running, at the time
         // the state was saved.
         trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.showingTrackInfo = trackInfoPending;
         this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
         this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

         if (this.pendingTrackItem != null)
         {
            trackInfoPending = true;
         }

         this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         this.statusText = savedInstanceState.getString("StatusText");

         // A saved title is put back on screen at once, before the service reports anything.
         if (this.statusText != null)
         {
            setTrackTitle(this.statusText);
         }

         this.progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      refreshOnResume = false;

      // Track information
      if (! Audio280400_PlaylistManager.isLoading(this))
      {
         // Check whether the playlist can be expanded.
         this.playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio280400_track_types,
            R.array.Audio280400_track_files);

         // Expandable lists keep the refresh menu item and are read from the manager's saved file,
         // which is expanded instead if the load reports PLAYLIST_NOT_LOADED.
         if (this.playlistExpandable)
         {
            this.needRefresh = true;

            long maxAgeMillis = 86400000L;

            // 0 is passed instead of the usual maximum age while the track info dialog is
            // involved.
            if (this.showingTrackInfo || trackInfoPending)
            {
               maxAgeMillis = 0;
            }

            loadPlaylistAsync(maxAgeMillis);
         }
         else
         {
            // Plain lists are built synchronously from the four resource arrays and shown right
            // away; no manager broadcast follows.
            Playlist.PlaylistBuilder builder =
               new Playlist.PlaylistBuilder(this);

            builder.id = "Audio280400/playlist_762122_643747_280400";

            Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this,
               R.array.Audio280400_track_files,
               R.array.Audio280400_track_titles,
               R.array.Audio280400_track_descriptions,
               R.array.Audio280400_track_types);

            trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
            trackBuilder.shuffleMode = loadShuffleMode();
            trackBuilder.repeatMode = loadRepeatMode();
            trackBuilder.className = getClass().getName();
            this.playlist = trackBuilder.build();

            // Configure the RecyclerView with the adapter.
            refreshAdapter();
         }
      }
      else
      {
         // A load is already running: on a fresh start expandability is worked out again, while
         // after recreation the flags come from the bundle; the result arrives through
         // PlaylistManagerReceiver once onStart has registered it.
         if (savedInstanceState == null)
         {
            // Check if it is expandable.
            this.needRefresh = this.playlistExpandable =
               Playlist.isExpandable(this, R.array.Audio280400_track_types,
                  R.array.Audio280400_track_files);
         }

         // The spinner request is remembered until the options menu exists.
         if (Audio280400_PlaylistManager.isExpanding(this))
         {
            showRefreshProgress();
         }
      }

      // Hardware volume keys then adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdManager.loadContentAd(this,
         (LinearLayout) findViewById(R.id.contentAdLayout));

      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

      if (display != null)
      {
         this.rotation = display.getRotation();
      }

      // -1 makes applyThemeColors use the toolbar theme; onToolbarSwatchReady may recolor the
      // controls later.
      applyThemeColors(-1);
   }

   @Override
   protected void onActivityResult(int reqCode, int resultCode, Intent intent)
   {
      // Code 50 is the return from the system write-settings screen opened by
      // requestWriteSettingsPermission; resultCode is not consulted, only whether writing is now
      // allowed.
      if (reqCode == 50)
      {
         if (canWriteSettings())
         {
            // The saved request continues to the storage permission step only when both pending
            // fields are set.
            if (this.pendingRequestCode != -1 &&
               this.pendingRequestArg != -1)
            {
               // Write settings granted. Now request file system permission.
               requestRingtonePermission(this.pendingRequestCode, this.pendingRequestArg);
            }
         }
         else
         {
            // Write settings denied (the setting is still turned off).
            this.pendingRequestCode = -1;
            this.pendingRequestArg = -1;
         }
      }

      super.onActivityResult(reqCode, resultCode, intent);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      // Codes 1, 2 and 3 are the storage permission requests for ringtone, notification and alarm;
      // a denial or an empty result array, as for an interrupted request, sets nothing. Other
      // codes go to the superclass.
      switch (requestCode)
      {
         case 1:
         {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setRingtone(this.pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
            }

            break;
         }

         case 2:
         {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setRingtone(this.pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
            }

            break;
         }

         case 3:
         {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setRingtone(this.pendingRequestArg, RingtoneManager.TYPE_ALARM);
            }

            break;
         }

         default:
         {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
         }
      }

      // The pending request is cleared for every code, after any setRingtone call has read the
      // position.
      this.pendingRequestCode = -1;
      this.pendingRequestArg = -1;
   }

   /**
    * Overridden with an empty body, so the superclass version does not run when the user leaves.
    */
   @Override
   protected void onUserLeaveHint() {}

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   /**
    * Handles the playlist manager's answers while registered between onStart and onStop: a loaded
    * or expanded list replaces the local one and is merged with the service, a missing saved list
    * triggers expansion, and an expansion error hides the spinner.
    */
   public class PlaylistManagerReceiver
      extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280400.PlaylistManager.broadcast.PLAYLIST_LOADED"
            .equals(action))
         {
            // Worked out before playlist is replaced: true when the service has no list yet or is
            // playing the old local one, in which case it is pointed at the new list as well.
            boolean rePlay = audioService != null &&
               (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

            // Save the shuffle and repeat state
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();

            Playlist loaded = Audio280400_PlaylistManager.getCurrentPlaylist();

            if (loaded != null)
            {
               // The stored modes read above override whatever modes the loaded list carried.
               playlist = loaded;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               // Compare the loaded playlist with the one the service is playing.
               mergePlaylists(playlist);

               refreshAdapter();

               // Update the shuffle and repeat icons.
               updateShuffleIcon(loadShuffleMode());
               updateRepeatIcon(loadRepeatMode());

               // The merged list is written back to the JSON file.
               savePlaylist();

               if (rePlay)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }

               bindSeekBar();

               // If the service plays this list while paused, the time label starts blinking.
               if (audioService != null && isPlaylistActive())
               {
                  if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                  {
                     if (blinker != null)
                     {
                        blinker.start();
                     }
                  }
               }
            }
         }
         else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280400.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
            .equals(action))
         {
            // Nothing saved to load, so the list is built by expansion instead.
            expandPlaylist();
         }
         else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280400.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
            .equals(action))
         {
            // Same replacement as for a loaded list, but without savePlaylist, since the expand
            // request sent by expandPlaylist already asks the manager to save.
            boolean rePlay = audioService != null &&
               (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

            // Save the shuffle and repeat state
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();

            Playlist loaded = Audio280400_PlaylistManager.getCurrentPlaylist();

            if (loaded != null)
            {
               playlist = loaded;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               // Compare the loaded playlist with the one the service is playing.
               mergePlaylists(playlist);

               refreshAdapter();

               // Update the shuffle and repeat icons.
               updateShuffleIcon(loadShuffleMode());
               updateRepeatIcon(loadRepeatMode());

               if (rePlay)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
            }

            // The spinner is hidden even when no expanded list was available.
            hideRefreshProgress();
         }
         else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280400.PlaylistManager.broadcast.PLAYLIST_SAVED"
            .equals(action))
         {
            // Nothing to do.
         }
         else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280400.PlaylistManager.broadcast.ERROR"
            .equals(action))
         {
            String statusString = intent.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.STATUS");

            if (statusString != null)
            {
               // The status extra must name a PlaylistStatus constant; valueOf throws otherwise.
               PlaylistStatus status = PlaylistStatus.valueOf(statusString);

               switch (status)
               {
                  case ERROR_EXPANDING:
                  {
                     hideRefreshProgress();
                     break;
                  }

                  case ERROR_LOADING:
                  case ERROR_SAVING:
                  default:
                  {
                     // No message.
                     break;
                  }
               }
            }
         }
      }
   }

   /**
    * Both ringtone outcomes are received but produce nothing on screen.
    */
   public class SetRingtoneReceiver
      extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.RINGTONE_SET"
            .equals(action))
         {
            // Currently, we don't display the notification
         }
         else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.ERROR"
            .equals(action))
         {
            // Currently, we don't display the error
         }
      }
   }

   /**
    * Mirrors the service's broadcasts in the controls: state changes toggle play and pause, the
    * blink, the seek bar and the title, position changes move the bar, text changes update the
    * title, and errors replace the title with the message.
    */
   public class AudioServiceReceiver
      extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         // Everything is ignored while the service is unknown or playing a list other than this
         // screen's.
         if (! isPlaylistActive())
         {
            return;
         }

         if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.STATE_CHANGED"
            .equals(action))
         {
            String stateString = intent.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.STATE");

            intent.getIntExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.PLAYER_TYPE",
               0);

            // The state extra must hold a PlaybackState name; valueOf throws for a missing or
            // unknown one.
            AudioService.PlaybackState state =
               AudioService.PlaybackState.valueOf(stateString);

            switch (state)
            {
               case Preparing:
               {
                  // Preparing a new track: the title comes from the service, pause is shown, the
                  // blink stops and the clock restarts at 0:00.
                  if (audioService != null)
                  {
                     setTrackTitle(audioService.getNowPlayingText());
                  }

                  updateControlsVisibility(true);

                  if (blinker != null && currentTimeView != null)
                  {
                     blinker.stop();
                     // Make sure it is visible
                     currentTimeView.setVisibility(View.VISIBLE);
                  }

                  if (seekBar != null)
                  {
                     seekBar.setProgress(0);
                  }

                  setCurrentTime("0:00");
                  break;
               }

               case Playing:
               {
                  // Rebinding sets the duration and starts the progress updater for the new
                  // playback.
                  bindSeekBar();
                  updateControlsVisibility(true);

                  if (blinker != null && currentTimeView != null)
                  {
                     blinker.stop();
                     // Make sure it is visible
                     currentTimeView.setVisibility(View.VISIBLE);
                  }

                  break;
               }

               case Paused:
               {
                  // Paused shows play and starts the blink on the current time.
                  updateControlsVisibility(false);

                  if (blinker != null)
                  {
                     blinker.start();
                  }

                  break;
               }

               case Stopped:
               {
                  // The bar may have been dropped in onStop, so it is looked up again before being
                  // reset.
                  if (seekBar == null)
                  {
                     seekBar = (SeekBar) findViewById(R.id.seekbar);
                  }

                  if (seekBar != null)
                  {
                     seekBar.setProgress(0);
                  }

                  setCurrentTime("0:00");
                  updateControlsVisibility(false);

                  if (blinker != null && currentTimeView != null)
                  {
                     blinker.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }

                  // Stopping blanks the title unless it already shows the no_track text.
                  if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
                  {
                     setTrackTitle("");
                  }

                  break;
               }

               default:
               {
                  break;
               }
            }

            // Update the list.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            // Rows are redrawn after any state change so their playing indicators follow the
            // service.
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }

            return;
         }
         else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.POSITION_CHANGED"
            .equals(action))
         {
            // A new position has been seeked to in a stream.
            if (seekBar != null)
            {
               // SEEK_POSITION defaults to 0 when absent.
               int position = intent.getIntExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.SEEK_POSITION",
                  0);

               // Change the seek bar to show the new position.
               seekBar.setProgress(position);
               setCurrentTime(TimeFormatter.format(position));
            }

            return;
         }
         else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.NOW_PLAYING_TEXT_CHANGED"
            .equals(action))
         {
            String nowPlayingText = intent.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.NOW_PLAYING_TEXT");

            // A missing or empty text becomes the no_track string. For a stopped service with
            // another title on screen the text is blanked instead, so the title is cleared much as
            // the Stopped state does.
            if (nowPlayingText == null || nowPlayingText.length() == 0)
            {
               nowPlayingText = getString(R.string.no_track);
            }
            else if (audioService != null &&
               audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
            {
               if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
               {
                  nowPlayingText = "";
               }
            }

            setTrackTitle(nowPlayingText);

            return;
         }
         else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.TRACK_CHANGED"
            .equals(action))
         {
            // Nothing to do.
         }
         else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.ERROR"
            .equals(action))
         {
            String message = intent.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.ERROR_MESSAGE");

            if (message != null)
            {
               // The error message replaces the title and stays until the next title change.
               setTrackTitle(message);
            }
         }
      }
   }

   public class AudioCacheServiceReceiver
      extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
      }
   }

   /**
    * Background pass that reconciles the cache service's records with the files on disk and with
    * what the service is playing, returning a Boolean that tells onPostExecute whether the list
    * needs redrawing. activity must be assigned before execute, since doInBackground reads it
    * without a check.
    */
   final class CacheSyncTask
      extends AsyncTask
   {
      Audio280400 activity;

      @Override
      protected final Object doInBackground(Object[] params)
      {
         boolean hasChanges = false;

         if (this.activity.playlist != null && this.activity.cacheService != null)
         {
            boolean cacheEnabled = CacheSettings.isCacheEnabled();
            boolean queueDownloads = CacheSettings.isAutoDownloadEnabled();

            if (this.activity.audioService != null)
            {
               // When the service plays another list, every item is compared with
               // AudioItem.empty() instead of the real current item.
               boolean checkPlaying = this.activity.playlist.isSameAs(
                  this.activity.audioService.getPlaylist());

               AudioItem itemPlaying = checkPlaying ?
                  this.activity.audioService.getCurrentItem() : AudioItem.empty();

               int count = this.activity.playlist.size();

               // isCancelled is checked on each pass, so the cancel from onStop ends the scan
               // early.
               for (int i = 0; i < count && ! isCancelled(); ++i)
               {
                  AudioItem item = this.activity.playlist.getItem(i);

                  if (item != null)
                  {
                     String uri = item.uri;

                     boolean isSamePlaying = item.isSameAs(itemPlaying);

                     if (this.activity.cacheService.contains(uri))
                     {
                        CacheItem cacheItem = this.activity.cacheService.getItem(uri);

                        // Clear the download flag unless the cached file is confirmed to exist.
                        if (cacheItem.downloaded &&
                           ! (cacheEnabled && this.activity.isCachedFilePresent(uri)))
                        {
                           this.activity.cacheService.setDownloaded(uri, false);
                           hasChanges = true;
                        }

                        // Optionally kick off unstarted downloads
                        CacheItem.CacheState status = cacheItem.state;

                        // Queued items start downloading when auto-download is on, but only items
                        // that are cacheable and not live streams.
                        if (queueDownloads && status == CacheItem.CacheState.QUEUED)
                        {
                           if (item.isCacheable() && ! item.type.isLiveStream())
                           {
                              this.activity.cacheService.download(item.uri, false, false);
                           }
                        }
                        else if ((status == CacheItem.CacheState.PLAYING ||
                           status == CacheItem.CacheState.STREAMING) &&
                           (! checkPlaying || ! isSamePlaying))
                        {
                           // Stop the item if it is not current.
                           this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                           hasChanges = true;
                        }
                     }

                     // Update the current playback status of the item, if necessary.

                     if (checkPlaying && isSamePlaying)
                     {
                        // The current item's record follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused, and no change in any other state.
                        CacheItem.CacheState status;

                        if (this.activity.audioService.isPlaying())
                        {
                           if (this.activity.audioService.isStreaming())
                           {
                              status = CacheItem.CacheState.STREAMING;
                           }
                           else
                           {
                              status = CacheItem.CacheState.PLAYING;
                           }
                        }
                        else if (this.activity.audioService.isPaused())
                        {
                           status = CacheItem.CacheState.PAUSED;
                        }
                        else
                        {
                           // Not playing or paused. No status change.
                           status = null;
                        }

                        if (status != null)
                        {
                           this.activity.cacheService.setStatus(uri, status);
                           hasChanges = true;
                        }
                     }
                  }
               }
            }
            else
            {
               // Without a service only the downloaded flags are checked.
               int count = this.activity.playlist.size();

               for (int i = 0; i < count && ! isCancelled(); ++i)
               {
                  AudioItem item = this.activity.playlist.getItem(i);

                  if (item != null)
                  {
                     String uri = item.uri;

                     if (this.activity.cacheService.contains(uri) &&
                        this.activity.cacheService.getItem(uri).downloaded &&
                        ! (cacheEnabled && this.activity.isCachedFilePresent(uri)))
                     {
                        this.activity.cacheService.setDownloaded(uri, false);
                        hasChanges = true;
                     }
                  }
               }
            }
         }

         // The result is boxed because the task is an untyped AsyncTask.
         return new Boolean(hasChanges);
      }

      @Override
      protected final void onPostExecute(Object result)
      {
         // A cancelled task, or a pass without changes, leaves the list as it is.
         if (! isCancelled() && (Boolean) result && this.activity.recyclerView != null)
         {
            // Update the list.
            RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();

            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
      }

      @Override
      protected final void onCancelled()
      {
      }
   }

   @Override
   public String[] getParentClassNamesArray()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Audio";
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Audio280400_activity_title);
   }

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   /**
    * Builds the options menu: the share item is pinned to the toolbar when shareMenuEnabled is set
    * and removed otherwise, and the refresh item is kept only when needRefresh is set, in which
    * case it is remembered so a spinner requested earlier can be shown on it now.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      if (this.shareMenuEnabled)
      {
         // Move the share menu item up to the toolbar.
         MenuItem menuItem = menu.findItem(R.id.share);

         if (menuItem != null)
         {
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (menuItem != null)
            {
               menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
      {
         menu.removeItem(R.id.share);
      }

      if (this.needRefresh)
      {
         this.refreshMenuItem = menu.findItem(R.id.refresh);

         if (this.progressRunning)
         {
            showRefreshProgress();
         }
      }
      else
      {
         // Clearing the reference makes showing and hiding the spinner skip the menu.
         this.refreshMenuItem = null;

         // Remove the menu
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      // Make the shuffle & repeat menu checkboxes agree with what is set.
      MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

      if (menuItem != null)
      {
         SubMenu submenu = menuItem.getSubMenu();

         if (submenu != null)
         {
            int menuId;
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();

            // Any mode other than SEQUENTIAL checks the on entry.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
               menuId = R.id.shuffle_mode_off;
            }
            else
            {
               menuId = R.id.shuffle_mode_on;
            }

            menuItem = submenu.findItem(menuId);

            if (menuItem != null)
            {
               menuItem.setChecked(true);
            }
         }
      }

      menuItem = menu.findItem(R.id.repeat_mode);

      if (menuItem != null)
      {
         SubMenu submenu = menuItem.getSubMenu();

         if (submenu != null)
         {
            // The switch has no default branch, so repeat_mode_off stays the checked entry for any
            // mode it does not list.
            int menuId = R.id.repeat_mode_off;
            Playlist.RepeatMode repeatMode = loadRepeatMode();

            switch (repeatMode)
            {
               case OFF:
                  menuId = R.id.repeat_mode_off;
                  break;

               case ONE_TRACK:
                  menuId = R.id.repeat_mode_single;
                  break;

               case ALL_TRACKS:
                  menuId = R.id.repeat_mode_all;
                  break;
            }

            menuItem = submenu.findItem(menuId);

            if (menuItem != null)
            {
               menuItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Handles the options menu. Shuffle and repeat entries set the mode without a toast and then
    * report false so the superclass also sees the item, and repeat entries need a playlist;
    * unknown ids go to the superclass too.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      final int id = item.getItemId();
      boolean selected = true;

      if (id == R.id.refresh)
      {
         // The scroll position is saved before the list is rebuilt.
         savePlaylistState();
         expandPlaylist();

         buildEventName();
         getActivityTitleForAnalytics();
      }
      else if (id == R.id.share)
      {
         String shareText = "";

         // Sharing prefers what the service is playing: its now-playing text, unless empty or the
         // no_track text, inside the listening_to string, followed by a space and the current
         // item's URI. For example, with no usable title and a current item with URI u, the shared
         // text is just u.
         if (this.audioService != null && this.audioService.isPrepared())
         {
            // Something is playing - share what is playing
            String title = this.audioService.getNowPlayingText();

            if (title != null && title.length() > 0 &&
               ! title.equals(getString(R.string.no_track)))
            {
               shareText = getString(R.string.listening_to, title);
            }

            // Append the stream text
            AudioItem streamItem = this.audioService.getCurrentItem();

            if (streamItem != null && streamItem.hasUri())
            {
               if (shareText.length() > 0)
               {
                  shareText += " ";
               }

               shareText = shareText + streamItem.uri;
            }
         }
         else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
         {
            // Nothing is playing, but we have a selected track (the highlight)
            shareText = buildTrackLabel(this.playlist.getCurrentItem());
         }

         // Any path that leaves the text empty falls back to the app's default title.
         if (shareText.length() == 0)
         {
            shareText = getString(R.string.listening_to,
               AppDefaults.getTitle(this, this.defaultTitle));
         }

         Intent intent = new Intent(Intent.ACTION_SEND);
         intent.setType("text/plain");
         intent.putExtra(Intent.EXTRA_TEXT, shareText);
         startActivity(intent);
      }
      else if (id == R.id.shuffle_mode_on)
      {
         setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);   // save shuffle mode
         selected = false;
      }
      else if (id == R.id.shuffle_mode_off)
      {
         setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);// save shuffle mode
         selected = false;
      }
      else if (id == R.id.repeat_mode_off)
      {
         if (this.playlist != null)
         {
            setRepeatMode(Playlist.RepeatMode.OFF, null);
         }
         else
         {
            selected = false;
         }
      }
      else if (id == R.id.repeat_mode_single)
      {
         if (this.playlist != null)
         {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
         }
         else
         {
            selected = false;
         }
      }
      else if (id == R.id.repeat_mode_all)
      {
         if (this.playlist != null)
         {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
         }
         else
         {
            selected = false;
         }
      }
      else if (id == R.id.goto_current_track)
      {
         // This entry only shows the no_current_track message.
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      }
      else if (id == R.id.stop)
      {
         if (this.audioService != null)
         {
            Intent intent = new Intent(this.audioService.getStopAction(), null, this,
               this.audioService.getClass());

            startService(intent);
         }
      }
      else
      {
         selected = false;
      }

      if (! selected)
      {
         return super.onOptionsItemSelected(item);
      }

      return true;
   }

   // endregion

   /////////////////////////////////////////////////////////////////////////////////////////////////
   // region Event Handlers

   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      int id = item.getItemId();

      // Id -1 marks an entry with no track position, so the superclass handles it.
      if (id == -1)
      {
         return super.onContextItemSelected(item);
      }

      int menuGroup = item.getGroupId();
      Intent intent = null;

      // The menu item id carries the track's playlist position, as added by
      // onCreateTrackContextMenu, and the group id picks the action. Ringtone, notification and
      // alarm first pass the write-settings check, which only applies from API 23, then the
      // storage permission.
      switch (menuGroup)
      {
         case 1: // Set as ringtone
         {
            // Each sound action checks its flag again, so a disabled entry does nothing even if a
            // menu added it.
            if (this.ringtoneEnabled)
            {
               if (canWriteSettings())
               {
                  requestRingtonePermission(1, id);
               }
               else
               {
                  requestWriteSettingsPermission(1, id);
               }
            }

            break;
         }

         case 2: // Set as notification sound
         {
            if (this.notificationEnabled)
            {
               if (canWriteSettings())
               {
                  requestRingtonePermission(2, id);
               }
               else
               {
                  requestWriteSettingsPermission(2, id);
               }
            }

            break;
         }

         case 3: // Set as alarm sound
         {
            if (this.alarmEnabled)
            {
               if (canWriteSettings())
               {
                  requestRingtonePermission(3, id);
               }
               else
               {
                  requestWriteSettingsPermission(3, id);
               }
            }

            break;
         }

         case 4: // Share the track
         {
            if (this.shareEnabled)
            {
               AudioItem item2 = null;

               if (this.playlist != null)
               {
                  // The raw position is passed to getItem; a null result reports an error toast
                  // and nothing is shared.
                  item2 = this.playlist.getItem(id);

                  if (item2 != null)
                  {
                     String shareText = buildTrackLabel(item2);

                     if (shareText.length() == 0)
                     {
                        shareText = getString(R.string.listening_to,
                           AppDefaults.getTitle(this, this.defaultTitle));
                     }

                     intent = new Intent(Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(Intent.EXTRA_TEXT, shareText);
                  }
                  else
                  {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                  }
               }
               else
               {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }

               if (intent != null)
               {
                  startActivity(intent);
               }
            }

            break;
         }

         case 14: // Play the track
         case 15:
         {
            playTrackAt(id);

            buildEventName();
            getActivityTitleForAnalytics();

            break;
         }

         case 6: // Track info
         {
            if (this.playlist != null)
            {
               AudioItem item2 = this.playlist.getItem(id);

               if (item2 != null)
               {
                  item2.type.isLiveStream();
                  this.pendingTrackItem = item2;
                  // Dialog 3 is the progress dialog; its onPrepareDialog step reads
                  // pendingTrackItem, so the item is set before this call.
                  showDialog(3);
               }
            }

            break;
         }

         case 16: // Pause the current track
         {
            // Pause and stop act only when the position is the current track of the list the
            // service is playing; otherwise nothing is sent.
            if (this.audioService != null && this.playlist != null &&
               this.playlist.isSameAs(this.audioService.getPlaylist()) &&
               this.playlist.isCurrentIndex(id))
            {
               this.audioService.startIndex = 0;
               this.audioService.setAutoPlay(false);

               intent = new Intent(this.audioService.getPauseAction(), null, this,
                  this.audioService.getClass());
            }

            if (intent != null)
            {
               startService(intent);
            }

            break;
         }

         case 17: // Stop the current track
         {
            if (this.audioService != null && this.playlist != null &&
               this.playlist.isSameAs(this.audioService.getPlaylist()) &&
               this.playlist.isCurrentIndex(id))
            {
               this.audioService.startIndex = 0;
               this.audioService.setAutoPlay(false);

               intent = new Intent(this.audioService.getStopAction(), null, this,
                  this.audioService.getClass());
            }

            if (intent != null)
            {
               startService(intent);
            }

            break;
         }

         case 18: // Rewind the track to the beginning
         {
            if (this.audioService != null && this.playlist != null)
            {
               boolean changed = false;

               // For the playing track the service seeks to 0 and the cached progress is reset;
               // for any other track only the cached progress is reset, which needs the cache
               // service.
               if (this.playlist.isSameAs(this.audioService.getPlaylist()) &&
                  this.playlist.isCurrentIndex(id))
               {
                  this.audioService.startIndex = 0;
                  this.audioService.setAutoPlay(false);
                  this.audioService.seekTo(0);

                  if (this.cacheService != null)
                  {
                     this.cacheService.setProgress(this.playlist.getUri(id), 0);
                  }

                  changed = true;
               }
               else if (this.cacheService != null)
               {
                  this.cacheService.setProgress(this.playlist.getUri(id), 0);
                  changed = true;
               }

               if (changed)
               {
                  RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                  if (adapter != null)
                  {
                     adapter.notifyDataSetChanged();
                  }
               }
            }

            break;
         }

         case 12: // Enqueue download
         {
            if (this.playlist != null)
            {
               AudioItem item2 = this.playlist.getItem(id);

               // Downloads are offered only for cacheable items that are not live streams; without
               // a bound cache service the request goes out as a DOWNLOAD start intent with the
               // same autoplay choice.
               if (item2 != null && item2.isCacheable() && ! item2.type.isLiveStream())
               {
                  if (this.cacheService != null)
                  {
                     this.cacheService.download(item2.uri, false, false);
                  }
                  else
                  {
                     intent = new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);

                     intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.FROM_URI",
                        item2.uri);
                     intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.AUTOPLAY",
                        false);

                     startService(intent);
                  }
               }
            }

            break;
         }

         case 11: // Download and play
         {
            if (this.playlist != null)
            {
               AudioItem item2 = this.playlist.getItem(id);

               if (item2 != null && item2.isCacheable() && ! item2.type.isLiveStream())
               {
                  if (this.cacheService != null)
                  {
                     // The last argument true asks for playback after the download, matching the
                     // AUTOPLAY extra used when the service is not bound.
                     this.cacheService.download(item2.uri, false, true);
                  }
                  else
                  {
                     intent = new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);

                     intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.FROM_URI",
                        item2.uri);
                     intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.AUTOPLAY",
                        true);

                     startService(intent);
                  }

                  buildEventName();
                  getActivityTitleForAnalytics();
               }
            }

            break;
         }

         case 13: // Cancel download
         {
            // Cancelling needs the bound cache service; there is no intent fallback.
            if (this.playlist != null && this.cacheService != null)
            {
               AudioItem item2 = this.playlist.getItem(id);

               if (item2 != null)
               {
                  this.cacheService.cancelDownload(item2.uri);
               }
            }

            break;
         }

         case 19: // Delete download
         {
            if (this.playlist != null)
            {
               AudioItem item2 = this.playlist.getItem(id);

               if (item2 != null)
               {
                  // Deletion falls back to a DELETE intent when the cache service is not bound.
                  if (this.cacheService != null)
                  {
                     this.cacheService.deleteCachedFile(item2.uri);
                  }
                  else
                  {
                     intent = new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioCache.action.DELETE",
                        null, getApplicationContext(), AudioCacheService.class);

                     intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.FROM_URI",
                        item2.uri);

                     startService(intent);
                  }
               }
            }

            break;
         }

         default:
         {
            return super.onContextItemSelected(item);
         }
      }

      // Every listed group reports the event as handled, even when its checks kept it from acting.
      return true;
   }

   /**
    * Builds a track's context menu with the list position as every entry's item id and the action
    * as its group id, which is how onContextItemSelected reads them back.
    */
   @Override
   public void onCreateTrackContextMenu(ContextMenu menu, int position)
   {
      if (this.playlist != null && this.playlist.isValidIndex(position))
      {
         AudioItem item = this.playlist.getItem(position);

         // Track info is offered only when an item exists at the position; otherwise the header
         // falls back to a generic title.
         if (item != null)
         {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         }
         else
         {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         // The ringtone entry is also hidden on devices without phone capability.
         if (this.ringtoneEnabled && isPhoneCapable())
         {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }

         if (this.notificationEnabled)
         {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }

         if (this.alarmEnabled)
         {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }

         if (this.shareEnabled)
         {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }
      }
   }

   /**
    * Saves everything onCreate reads back: the pending lookup item, the last failed URI, the track
    * info texts and scroll offset, the title and the menu flags.
    */
   @Override
   public void onSaveInstanceState(Bundle bundle)
   {
      super.onSaveInstanceState(bundle);

      if (this.pendingTrackItem != null)
      {
         bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
      }

      // Always pass in the lastBadHtml value, even if it's null.
      bundle.putString("LastBad7Html", this.lastBadHtml);

      bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

      // The scroll offset is read from the live view only while dialog 2 is showing; otherwise the
      // key is left out and onCreate restores 0.
      if (this.showingTrackInfo)
      {
         if (this.trackInfoView != null)
         {
            View scrollView;
            scrollView = this.trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
               this.trackInfoScrollY = scrollView.getScrollY();
               bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
         }
      }

      bundle.putString("TrackInfoTitle", this.trackInfoTitle);
      bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
      bundle.putString("TrackInfoArtist", this.trackInfoArtist);
      bundle.putString("TrackInfoYear", this.trackInfoYear);
      bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      bundle.putString("TrackInfoDescription", this.trackInfoDescription);

      bundle.putBoolean("StartProgressWhenActionReady", this.progressRunning);
      bundle.putBoolean("NeedRefreshAction", this.needRefresh);
      bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

      bundle.putString("StatusText", this.statusText);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   protected void onPause()
   {
      super.onPause();

      // The list position is saved on every pause so refreshAdapter can restore it.
      savePlaylistState();

      this.retainingInstance = false;
   }

   @Override
   protected void onResume()
   {
      super.onResume();
   }

   /**
    * Called when the activity is about to be recreated for a configuration change.
    *
    * @return the object instance you want to save.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      this.retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Binds the audio service unless a bind is done or pending, registers the three receivers if
    * they are not registered yet, and rebinds the seek bar; the service's broadcasts reach this
    * screen only from here on.
    */
   @Override
   protected void onStart()
   {
      super.onStart();

      // Set the player type.
      this.playerType = PodcastPreferences.getPlayerType(this);

      if (! this.serviceBound && ! this.bindRequested)
      {
         this.bindRequested = true;

         // The bind intent carries the START action and player type 0.
         Intent intent = new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.audio.action.START",
            null, this, AudioService.class);

         intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.PLAYER_TYPE",
            0);

         bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
      }

      // region Register broadcast listeners from services

      if (this.audioReceiver == null)
      {
         IntentFilter intentFilters = new IntentFilter(
            "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.STATE_CHANGED");

         intentFilters.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
         intentFilters.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.POSITION_CHANGED");
         intentFilters.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.TRACK_CHANGED");
         intentFilters.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.ERROR");

         intentFilters.addCategory(Intent.CATEGORY_DEFAULT);

         this.audioReceiver = new AudioServiceReceiver();

         if (this.audioReceiver != null)
         {
            registerReceiver(this.audioReceiver, intentFilters);
         }
      }

      if (this.ringtoneReceiver == null)
      {
         IntentFilter intentFilters = new IntentFilter(
            "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.RINGTONE_SET");

         intentFilters.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.ERROR");

         intentFilters.addCategory(Intent.CATEGORY_DEFAULT);

         this.ringtoneReceiver = new SetRingtoneReceiver();

         if (this.ringtoneReceiver != null)
         {
            registerReceiver(this.ringtoneReceiver, intentFilters);
         }
      }

      if (this.playlistReceiver == null)
      {
         IntentFilter intentFilters = new IntentFilter(
            "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280400.PlaylistManager.broadcast.PLAYLIST_LOADED");

         intentFilters.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280400.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         intentFilters.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280400.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intentFilters.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280400.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intentFilters.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280400.PlaylistManager.broadcast.ERROR");

         intentFilters.addCategory(Intent.CATEGORY_DEFAULT);

         this.playlistReceiver = new PlaylistManagerReceiver();

         if (this.playlistReceiver != null)
         {
            registerReceiver(this.playlistReceiver, intentFilters);
         }
      }

      // endregion

      bindSeekBar();
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   /**
    * Undoes onStart: saves an expandable playlist unless the manager is already saving, cancels
    * the sync task, unbinds, unregisters the receivers and drops the cached title and seek bar
    * views. Hiding the spinner also clears progressRunning.
    */
   @Override
   protected void onStop()
   {
      super.onStop();

      if (this.playlistExpandable && ! Audio280400_PlaylistManager.isSaving(this))
      {
         // Write the local playlist to disk.
         savePlaylist();
      }

      if (this.syncTask != null)
      {
         this.syncTask.cancel(true);
         this.syncTask = null;
      }

      if (this.serviceBound)
      {
         unbindService(this.playbackConnection);
         this.serviceBound = false;
         // Both flags are reset so the next onStart binds again.
         this.bindRequested = false;
      }

      if (this.audioReceiver != null)
      {
         unregisterReceiver(this.audioReceiver);
         this.audioReceiver = null;
      }

      if (this.ringtoneReceiver != null)
      {
         unregisterReceiver(this.ringtoneReceiver);
         this.ringtoneReceiver = null;
      }

      if (this.playlistReceiver != null)
      {
         unregisterReceiver(this.playlistReceiver);
         this.playlistReceiver = null;
      }

      this.titleView = null;
      this.seekBar = null;

      hideRefreshProgress();
   }

   /**
    * Perform any final cleanup before an activity is destroyed.
    */
   @Override
   protected void onDestroy()
   {
      super.onDestroy();

      // A lookup still running is cancelled and forgotten.
      if (this.pendingTask != null)
      {
         this.pendingTask.cancel(true);
         this.pendingTask = null;
      }

      this.pendingTrackItem = null;
      this.audioService = null;
   }

   /**
    * After a stop, an expandable playlist is refreshed by the manager's stored status: EXPANDED
    * expands again and SAVED reloads from the file; any other status leaves the list alone.
    */
   @Override
   protected void onRestart()
   {
      super.onRestart();

      if (this.playlistExpandable)
      {
         // Check whether a stale playlist needs to be expanded or reloaded.
         AdManager.refresh();
         PlaylistStatus playlistStatus = Audio280400_PlaylistManager.readStatus(this);

         if (playlistStatus == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
         }
         else if (playlistStatus == PlaylistStatus.SAVED)
         {
            loadPlaylistAsync(86400000L);
         }
      }
   }

   @Override
   protected boolean isParentReachable()
   {
      return Audio280400.navHelper.isReachable(this, "material");
   }

   /**
    * -1 for the dark color leaves the controls' background unchanged; the light color goes to
    * applyThemeColors, where -1 again falls back to the toolbar theme.
    */
   @Override
   protected void onToolbarSwatchReady(int darkVibrantColor, int lightVibrantColor)
   {
      if (darkVibrantColor != -1)
      {
         this.toolbarColor = darkVibrantColor;

         LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

         if (controls != null)
         {
            controls.setBackgroundColor(this.toolbarColor);
         }
      }

      applyThemeColors(lightVibrantColor);
   }

   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();

      AdManager.loadContentAd(this,
         (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   // endregion
   //////////////////////////////////////////////////////////////////////////////////////////////////////
   // region Dialogs

   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog = null;

      switch (id)
      {
         case 2:
         {
            // Create the dialog for displaying track info.
            AlertDialog.Builder builder;

            LayoutInflater inflater = LayoutInflater.from(this);
            // The inflated view is kept because onPrepareDialog and onSaveInstanceState look its
            // children up later.
            this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            builder = new AlertDialog.Builder(this)
               .setTitle(R.string.audio_context_menu_track_info)
               .setView(this.trackInfoView)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
               {
                  @Override
                  public void onClick(DialogInterface dialog, int id)
                  {
                     // Close the dialog.
                     Audio280400.this.showingTrackInfo = false;
                  }

               })
               .setOnCancelListener(new DialogInterface.OnCancelListener()
               {
                  @Override
                  public void onCancel(DialogInterface dialog)
                  {
                     // Close the dialog.
                     Audio280400.this.showingTrackInfo = false;
                  }
               });

            dialog = builder.create();
            break;
         }

         case 3:
         {
            // Create the dialog for displaying this message while we get the metadata
            ProgressDialog gettingInfo = new ProgressDialog(this);
            dialog = gettingInfo;

            gettingInfo.setMessage(getString(R.string.getting_track_info));
            gettingInfo.setIndeterminate(true);

            gettingInfo.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  // If the pendingTask object is still active, cancel it.
                  if (pendingTask != null)
                  {
                     pendingTask.cancel(true);
                     pendingTask = null;
                     pendingTrackItem = null;
                     // removeDialog makes onCreateDialog build a fresh progress dialog the next
                     // time it is shown.
                     removeDialog(3);
                  }
               }
            });

            break;
         }

         default:
         {
            dialog = super.onCreateDialog(id);
            break;
         }
      }

      return dialog;
   }

   /**
    * Dialog 2 is filled from the trackInfo fields, and each section of heading, divider and text
    * is hidden when its value is null or empty. Dialog 3 starts the lookup for pendingTrackItem
    * with a task chosen by item kind, and the result reaches the screen's track info helpers.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);

      if (id == 2)
      {
         if (this.showingTrackInfo)
         {
            if (this.trackInfoView != null)
            {
               TextView textView;

               textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);

               if (textView != null)
               {
                  String title;

                  // An empty title shows the track_has_no_title text rather than a blank line.
                  if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
                  {
                     title = this.trackInfoTitle;
                  }
                  else
                  {
                     title = getString(R.string.track_has_no_title);
                  }

                  textView.setText(title);
               }

               final View artistHeading, artistLine;
               artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
               artistLine = this.trackInfoView.findViewById(R.id.artist_line);
               textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);

               if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
               {
                  if (artistHeading != null)
                  {
                     artistHeading.setVisibility(View.VISIBLE);
                  }

                  if (artistLine != null)
                  {
                     artistLine.setVisibility(View.VISIBLE);
                  }

                  if (textView != null)
                  {
                     textView.setText(this.trackInfoArtist);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (artistHeading != null)
                  {
                     artistHeading.setVisibility(View.GONE);
                  }

                  if (artistLine != null)
                  {
                     artistLine.setVisibility(View.GONE);
                  }

                  if (textView != null)
                  {
                     textView.setVisibility(View.GONE);
                  }
               }

               final View albumHeading, albumLine;
               albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
               albumLine = this.trackInfoView.findViewById(R.id.album_line);
               textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);

               if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
               {
                  if (albumHeading != null)
                  {
                     albumHeading.setVisibility(View.VISIBLE);
                  }

                  if (albumLine != null)
                  {
                     albumLine.setVisibility(View.VISIBLE);
                  }

                  if (textView != null)
                  {
                     textView.setText(this.trackInfoAlbum);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (albumHeading != null)
                  {
                     albumHeading.setVisibility(View.GONE);
                  }

                  if (albumLine != null)
                  {
                     albumLine.setVisibility(View.GONE);
                  }

                  if (textView != null)
                  {
                     textView.setVisibility(View.GONE);
                  }
               }

               final View yearHeading, yearLine;
               yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
               yearLine = this.trackInfoView.findViewById(R.id.year_line);
               textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);

               if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
               {
                  if (yearHeading != null)
                  {
                     yearHeading.setVisibility(View.VISIBLE);
                  }

                  if (yearLine != null)
                  {
                     yearLine.setVisibility(View.VISIBLE);
                  }

                  if (textView != null)
                  {
                     textView.setText(this.trackInfoYear);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (yearHeading != null)
                  {
                     yearHeading.setVisibility(View.GONE);
                  }

                  if (yearLine != null)
                  {
                     yearLine.setVisibility(View.GONE);
                  }

                  if (textView != null)
                  {
                     textView.setVisibility(View.GONE);
                  }
               }

               final View shoutcastHeading, shoutcastLine;
               shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
               shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
               textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);

               if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
               {
                  if (shoutcastHeading != null)
                  {
                     shoutcastHeading.setVisibility(View.VISIBLE);
                  }

                  if (shoutcastLine != null)
                  {
                     shoutcastLine.setVisibility(View.VISIBLE);
                  }

                  if (textView != null)
                  {
                     textView.setText(this.trackInfoShoutcast);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (shoutcastHeading != null)
                  {
                     shoutcastHeading.setVisibility(View.GONE);
                  }

                  if (shoutcastLine != null)
                  {
                     shoutcastLine.setVisibility(View.GONE);
                  }

                  if (textView != null)
                  {
                     textView.setVisibility(View.GONE);
                  }
               }

               final View descHeading, descLine;
               descHeading = this.trackInfoView.findViewById(R.id.description_heading);
               descLine = this.trackInfoView.findViewById(R.id.description_line);
               textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);

               if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
               {
                  if (descHeading != null)
                  {
                     descHeading.setVisibility(View.VISIBLE);
                  }

                  if (descLine != null)
                  {
                     descLine.setVisibility(View.VISIBLE);
                  }

                  if (textView != null)
                  {
                     textView.setText(this.trackInfoDescription);
                     textView.setVisibility(View.VISIBLE);

                     final ScrollView scrollView;
                     scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);

                     // The saved scroll is applied in a posted runnable, after layout has measured
                     // the text; this restore runs only when a description is shown.
                     if (scrollView != null)
                     {
                        scrollView.post(new Runnable()
                        {
                           @Override
                           public void run()
                           {
                              scrollView.scrollTo(0, Audio280400.this.trackInfoScrollY);
                           }
                        });
                     }
                  }
               }
               else
               {
                  if (descHeading != null)
                  {
                     descHeading.setVisibility(View.GONE);
                  }

                  if (descLine != null)
                  {
                     descLine.setVisibility(View.GONE);
                  }

                  if (textView != null)
                  {
                     textView.setVisibility(View.GONE);
                  }
               }
            }
         }
      }
      else if (id == 3)
      {
         final AudioItem item;
         item = this.pendingTrackItem;

         if (item != null)
         {
            // Live streams fetch stream metadata through StreamInfoTask unless their URI equals
            // lastBadHtml, in which case the info dialog opens at once with empty metadata.
            if (item.type.isLiveStream())
            {
               // Only fetch stream metadata when the URI has not already failed.
               if (hasNewHtml(item.uri))
               {
                  this.pendingTrackItem = item;

                  final StreamInfoTask.DialogListener listener;

                  listener = new Audio280400_StreamInfoListener(this, item);

                  StreamInfoTask task = new StreamInfoTask(listener);
                  this.pendingTask = task;
                  task.execute(item.uri);
               }
               else
               {
                  showTrackInfo(item, StreamMetadata.empty());
               }
            }
            else
            {
               this.pendingTrackItem = item;

               final TrackInfoListener listener;

               listener = new Audio280400_TrackInfoListener(this, item);

               // Asset tracks are opened from the app's assets, prefixed by the playlist folder
               // when it is not empty; for folder music and URI a.mp3 the asset path is
               // music/a.mp3.
               if (item.isAsset())
               {
                  AssetInfoTask task = new AssetInfoTask(listener);
                  this.pendingTask = task;

                  try
                  {
                     String uri = item.uri;
                     String folder = (this.playlist != null) ? this.playlist.folder : null;

                     if (! (folder == null || "".equals(folder)))
                     {
                        uri = folder + "/" + uri;
                     }

                     AssetFileDescriptor afd = getAssets().openFd(uri);
                     task.execute(afd);
                  }
                  catch (IOException e)
                  {
                     e.printStackTrace();
                     this.pendingTask = null;
                     this.pendingTrackItem = null;

                     if (handler != null)
                     {
                        // Fall back to showing the track info without any metadata
                        handler.post(new Audio280400_TrackInfoFallback(this, item));
                     }
                  }
               }
               else
               {
                  // Any other item is looked up by its URI with ItemInfoTask.
                  ItemInfoTask task = new ItemInfoTask(listener);
                  this.pendingTask = task;
                  task.execute(item.uri);
               }
            }
         }
         else
         {
            // With no pending item the progress dialog is removed on the next handler turn, with an
            // error toast, instead of being left open.
            if (this.handler != null)
            {
               this.handler.post(new Audio280400_TrackInfoErrorRunnable(this));
            }
         }
      }
   } // onPrepareDialog
}
