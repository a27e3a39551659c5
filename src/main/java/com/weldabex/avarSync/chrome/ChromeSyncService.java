/*
 * Bound service through which a client app drives Google Drive sync by Messenger. The client sends
 * request codes (2001 start, 2003 cancel, 2004 download one file, 2005 list files, 2006 file
 * received, 2007 trash remote files, 2009 trash a local and a remote file) and gets replies on the
 * replyTo messenger of the latest message that set it. IncomingHandler dispatches each code, runs
 * Drive work in BackgroundTask callbacks under partial wake locks, and starts InvisibleActivity
 * when an account or authorization step is needed. State is shared through static fields: instance
 * and syncManager are set in onBind and cleared in onUnbind, and defaultPath is fixed on the first
 * bind from a new enough client. onSyncResult turns a sync error into either an InvisibleActivity
 * step or a SYNC_FINISHED or SYNC_CANCELED reply.
 */
package com.weldabex.avarSync.chrome;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;

import androidx.core.content.FileProvider;

import com.google.api.client.util.DateTime;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.Property;
import com.weldabex.avarSync.InvisibleActivity;
import com.weldabex.avarSync.R;
import com.weldabex.avarSync.SyncApp;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import app.taskutil.AppContext;
import app.taskutil.AppLog;
import app.taskutil.BackgroundTask;
import app.taskutil.FileEx;
import app.taskutil.FileRecord;
import app.state.StateManager;
import daldaria.AvarConnector;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

public class ChromeSyncService extends Service {
  /**
   * Set once per process, on the first bind from a new enough client; later binds do not change
   * it.
   */
  private static String defaultPath = null;

  private static ChromeSyncService instance = null;
  /**
   * Cleared by onUnbind. getSyncManager refills it lazily, while the handler reads the field
   * directly.
   */
  private static GoogleDriveSupport syncManager = null;

  public static ChromeSyncService getInstance() {
    return instance;
  }
  public static GoogleDriveSupport getSyncManager() {
    if (syncManager == null)
      syncManager = GoogleDriveSupport.getInstance();
    return syncManager;
  }

  /**
   * Returns the value of the first property whose key matches, or null when the file has no
   * properties or none match.
   */
  private static String findProperty(File f, String key) {
    List<Property> props = f.getProperties();
    if (props == null)
      return null;
    for (Property p : props) {
      if (p.getKey() != null && p.getKey().equals(key))
        return p.getValue();
    }
    return null;
  }

  public static String getDefaultPath() {
      return defaultPath;
  }

  private BackgroundTask task = null;
  /**
   * Set by cancelSync and cleared by each 2001 start and by sendSyncCanceled. onSyncResult reads
   * it to choose between a canceled reply and a finished reply.
   */
  private boolean cancelRequested = false;

  /**
   * Replies go to the replyTo of the latest message that set this field. Every send helper returns
   * silently while it is null.
   */
  private Messenger replyMessenger = null;


  void sendSyncStarted() {
    if (replyMessenger == null)
      return;

    Message m = Message.obtain();

    m.what = 2001; // MSG_GSYNC_START
    m.arg1 = 1; // assume success...
    try {
      replyMessenger.send(m);
      }
      catch (RemoteException e) {
        AppLog.debug("Could not send MSG_GSYNC_START reply message.");
        e.printStackTrace();
      }
  }

  public boolean isCancelled() {
    // Only the task stored last, a listing or a download, is checked; trash tasks are never stored
    // in task.
    return (task != null && task.isCancelled());
  }

  public void cancelSync() {
    cancelRequested = true;
    // A running task is cancelled (a download stops at its next check); the client hears at once.
    if (task != null)
      task.cancel(false);
    // sendSyncCanceled resets cancelRequested to false before sending, so the flag set above does
    // not outlast this call.
    sendSyncCanceled();
  }


  private ServiceConnection serviceConnection =
    new ServiceConnection() {
      @Override
      public void onServiceConnected(final ComponentName className, final IBinder binder) {
        AppLog.debug("SyncService connected...");
      }

      @Override
      public void onServiceDisconnected(final ComponentName arg0) {
      }
    };


  /**
   * Handler of incoming messages from clients.
   */
  static class IncomingHandler extends Handler {
    IncomingHandler() {
    }

    @Override
    public void handleMessage(final Message msg) {
      // Ignore messages that come on or after shutting down...
      if (ChromeSyncService.instance == null)
        return;

      switch (msg.what) {
        case 2001: // MSG_GSYNC_START
          // A new start clears any earlier cancel request and makes this client the reply target
          // before connecting.
          ChromeSyncService.instance.cancelRequested = false;
          instance.replyMessenger = msg.replyTo;
          // first find out if we are connected/logged in, if not, return error...
          ChromeSyncService.syncManager.connectThen(new Runnable() {
            @Override
            public void run() {
              Exception ex = syncManager.getError();
              Message reply = Message.obtain();
              reply.what = 2001;
              // On a connection error, the account chooser (runOp 2) is launched and the client
              // gets arg1 0. The error itself is left set.
              if (ex != null) {
                Intent intent = new Intent(ChromeSyncService.instance, InvisibleActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("runOp", 2);
                instance.startActivity(intent);
                reply.arg1 = 0;
              }
              else {
                // we are connected and ready to play...
                reply.arg1 = 1;
              }
              try {
                instance.replyMessenger.send(reply);
              } catch (RemoteException e) {
                AppLog.debug("Could not send MSG_GSYNC_START reply message.");
                e.printStackTrace();
              }
            }
          });
          break;

        case 2005: // MSG_GSYNC_DL_LIST_FILES
          final Bundle listData = msg.getData();
          if (listData != null) {
            // This wake lock has no timeout, so both exits of onFilesListed release it. compute
            // and onFilesListed share it through the closure.
            final PowerManager.WakeLock wakeLock = ((PowerManager) SyncApp.getContext().getSystemService(POWER_SERVICE))
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "avarSync:wakeLock4");
            wakeLock.acquire();

            instance.replyMessenger = msg.replyTo;
            // A missing lastDownloadedTime reads as 0, so the filter time becomes the epoch.
            final long lastDownloadedTime = listData.getLong("lastDownloadedTime");
            BackgroundTask.TaskCallback listCallback = new BackgroundTask.TaskCallback() {
              @Override
              public void onResult(Object result) {
                onFilesListed((ArrayList<File>) result);
              }

              public ArrayList<File> compute() {
                ArrayList<File> filesList = null;
                if (syncManager != null) {
                  syncManager.setLastModifiedFilter(new DateTime(lastDownloadedTime));
                  filesList = syncManager.listAtVoiceFiles();
                  // A list is returned only when no error is recorded. Any error turns even a
                  // non-null list into null, which onFilesListed treats as a failure.
                  if (filesList != null && syncManager != null && syncManager.getError() == null)
                    return filesList;
                }
                return null;
              }

              public void onFilesListed(ArrayList<File> filesList) {
                if (filesList == null) {
                  if (syncManager != null) {
                    Exception ex = syncManager.getError();
                    // A recoverable auth error opens InvisibleActivity with runOp 3. Any other
                    // error, or no recorded error, ends the sync with an error result. Nothing is
                    // sent when syncManager has become null.
                    if (ex instanceof UserRecoverableAuthIOException && instance != null) {
                      final Intent intent = new Intent(instance, InvisibleActivity.class);
                      intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                      intent.putExtra("runOp", 3);
                      instance.startActivity(intent);
                    }
                    else if (instance != null)
                      instance.onSyncResult(true, null);
                  }
                  if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                  }
                  return;
                }
                ArrayList<String> fileRecsList = new ArrayList<>();
                for (File f : filesList) {
                  String url = "";
                  int ihtml = 0;
                  String s = findProperty(f, "url" + ihtml++);
                  while (s != null) {
                    url += s;
                    s = findProperty(f, "url" + ihtml++);
                  }
                  // A result that does not start with http becomes null. This includes the empty
                  // string produced when url0 is missing.
                  if (!url.startsWith("http")) {
                    url = null;
                  }
                  long sz = 0;
                  try {
                    sz = f.getFileSize();
                  } catch (Exception ex) { /* just means unknown */}
                  FileRecord fr = new FileRecord(f.getId(), f.getMimeType(), sz, f.getModifiedDate().getValue(), url, f.getTitle());
                  // Each file goes to the client as FileRecord.toString() text in the filesList
                  // string list.
                  fileRecsList.add(fr.toString());
                }
                Message reply = Message.obtain();
                reply.what = 2005;
                // The request bundle is reused as the reply, so the keys the client sent, such as
                // lastDownloadedTime, come back along with filesList.
                listData.putStringArrayList("filesList", fileRecsList);
                reply.setData(listData);
                try {
                  instance.replyMessenger.send(reply);
                } catch (Exception e) {
                  AppLog.debug("Could not send MSG_GSYNC_DL_LIST_FILES message.");
                  e.printStackTrace();
                }
                if (wakeLock != null && wakeLock.isHeld()) {
                  wakeLock.release();
                }
              }
            };
            (instance.task = BackgroundTask.create("MSG_GSYNC_DL_LIST_FILES", SyncApp.getContext(), listCallback)).execute(new Void[0]);
          }
          break;

        case 2004: // MSG_GSYNC_DL_FILE
          final Bundle fileData = msg.getData();
          // A 2004 message without data is dropped before any wake lock is taken.
          if (fileData == null)
            return;
          // This lock also has no timeout; onResult releases it on both the success path and the
          // failure path.
          final PowerManager.WakeLock wakeLock2 = ((PowerManager) SyncApp.getContext().getSystemService(POWER_SERVICE))
                  .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "avarSync:wakeLock3");
          wakeLock2.acquire();

          instance.replyMessenger = msg.replyTo;

          final String id = fileData.getString("fileId");
          final String title = fileData.getString("title");
          final String mime = fileData.getString("mimeType");
          final long knownSize = fileData.getLong("knownSize");
          BackgroundTask.TaskCallback downloadCallback = new BackgroundTask.TaskCallback() {
            @Override
            public String compute() {
              // instance is read once, so the null check and the later uses see the same service.
              // A null syncManager, a null service or a failed download all yield null.
              ChromeSyncService srv = instance;
              if (syncManager == null || srv == null)
                return null;
              FileEx fileEx = syncManager.downloadFileWithProgress(id, title, mime, knownSize, srv);
              if (fileEx == null)
                return null;
              // The downloaded file is exposed through the FileProvider authority, and read access
              // is granted to the client package. The URI string is the task's result.
              Uri uri = FileProvider.getUriForFile(srv.getApplicationContext(), "com.weldabex.avarSync.folder.fileprovider", fileEx.getFile());
              srv.grantUriPermission("com.weldabex.avar", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
              return uri.toString();
            }

            @Override
            public void onResult(Object result) {
              String uriStr = (String)result;
              // A failure sends nothing when the task was cancelled, because cancelSync has
              // already told the client. Otherwise it ends the sync with an error.
              if (uriStr != null) {
                Message reply = Message.obtain();
                reply.what = 2004;
                // As with listing, the request bundle is echoed back with uriStr added.
                fileData.putString("uriStr", uriStr);
                reply.setData(fileData);
                try {
                  instance.replyMessenger.send(reply);
                } catch (Exception e) {
                  AppLog.debug("Could not send MSG_GSYNC_DL_FILE message.");
                  e.printStackTrace();
                }
              }
              else if (instance != null && !instance.isCancelled())
                instance.onSyncResult(true, null);
              if (wakeLock2 != null && wakeLock2.isHeld()) {
                wakeLock2.release();
              }
            }
          };
          (instance.task = BackgroundTask.create("MSG_GSYNC_DL_FILE", SyncApp.getContext(), downloadCallback)).execute(new Void[0]);
          break;

          case 2006: // MSG_GSYNC_FILE_RECEIVED
              final Bundle receiptData = msg.getData();
              if (receiptData != null) {
                  // Handles the client's receipt of a downloaded file. The read grant is
                  // withdrawn, since the package-scoped revoke call exists only from Android O.
                  // Then the file with the same name directly under the external files directory
                  // is deleted.
                  String uriStr = receiptData.getString("uriStr");
                  if (uriStr != null) {
                      Uri uri = Uri.parse(uriStr);
                      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                          instance.revokeUriPermission("com.weldabex.avar", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

                      FileEx fex = new FileEx(uri);
                      String lastLoc = instance.getExternalFilesDir(null) + "/" + fex.getName();
                      boolean deleted = new java.io.File(lastLoc).delete();
                      AppLog.debug("MSG_GSYNC_FILE_RECEIVED, delete file: ", lastLoc, " returned: ", deleted);
                  }
              }
              break;

          case 2003: // MSG_GSYNC_CANCEL
          AppLog.debug("Got MSG_GSYNC_CANCEL in SyncService");
          // The canceller becomes the reply target, so SYNC_CANCELED goes to it.
          instance.replyMessenger = msg.replyTo;
          instance.cancelSync();
          break;

        case 2007: // MSG_TRASH_FILE_REMOTE
            Bundle trashData = msg.getData();
            if (trashData != null) {
                PowerManager pm = ((PowerManager) SyncApp.getContext().getSystemService(POWER_SERVICE));
                final PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "avarSync:wakeLock2");
                // This lock times out after 120000 ms (2 × 60 × 1000), even if onResult never
                // runs.
                wl.acquire(2 * 60 * 1000L /*2 minutes*/);

                final ArrayList<String> fileIdsToTrash = trashData.getStringArrayList("fileIdsToTrash");
                BackgroundTask.TaskCallback trashCallback = new BackgroundTask.TaskCallback() {
                    @Override
                    public Object compute() {
                        // The client gets SYNC_CLEAN_FINISHED after the trash attempt, even when
                        // no ids were given.
                        if (fileIdsToTrash != null && syncManager != null)
                            syncManager.trashFiles(fileIdsToTrash);
                        return null;
                    }

                    @Override
                    public void onResult(final Object o) {
                        if (instance != null)
                            instance.sendSyncCleanFinished();
                        if (wl != null && wl.isHeld())
                            wl.release();
                    }
                };
                // This task is not stored in task, so cancelSync and isCancelled do not affect it.
                BackgroundTask.create("SyncService.IncomingHandler", SyncApp.getContext(), trashCallback).execute(new Void[0]);
            }
            break;

        case 2009: // MSG_TRASH_FILE_LOC_REMOTE
            BaseBundle bb = msg.getData();
            if (bb != null) {
                PowerManager pm = ((PowerManager) SyncApp.getContext().getSystemService(POWER_SERVICE));
                final PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "avarSync:wakeLock1");
                wl.acquire(2*60*1000L /*2 minutes*/);

                String fNameToTrash = bb.getString("fName");
                // The local file is deleted right away on the handler's thread. The remote trash
                // runs only when a fileId is given.
                if (fNameToTrash != null)
                    new FileEx(fNameToTrash).delete();
                String fileIdToTrash = bb.getString("fileId");
                // Without a fileId, no 2009 reply is sent and the wake lock ends only by its
                // 2-minute timeout.
                if (fileIdToTrash != null) {
                    final ArrayList<String> fileIdsToTrash = new ArrayList<>();
                    fileIdsToTrash.add(fileIdToTrash);
                    BackgroundTask.TaskCallback trashCallback2 = new BackgroundTask.TaskCallback() {
                        @Override
                        public Object compute() {
                            if (fileIdsToTrash != null && syncManager != null)
                                syncManager.trashFiles(fileIdsToTrash);
                            return null;
                        }

                        @Override
                        public void onResult(final Object o) {
                            // The 2009 reply carries no data; a failed send is only logged.
                            Message mr = Message.obtain();
                            mr.what = 2009;
                            try {
                                instance.replyMessenger.send(mr);
                            } catch (Exception e) {
                                AppLog.debug("Could not send MSG_TRASH_FILE_LOC_REMOTE message.");
                                e.printStackTrace();
                            }
                            if (wl != null && wl.isHeld())
                                wl.release();
                        }
                    };
                    BackgroundTask.create("SyncService.IncomingHandler", SyncApp.getContext(), trashCallback2).execute(new Void[0]);
                }
            }
            break;

        default:
          // Unknown codes fall through to the base Handler.
          super.handleMessage(msg);
      }
    }
  }

  private void sendSyncFinished(boolean success, String errText) {
    if (replyMessenger == null)
      return;
    Message m = Message.obtain();
    m.what = 2101; // SYNC_FINISHED
    // arg1 is 1 for success and 0 for failure. ERR_TEXT is attached only when errText is non-null.
    m.arg1 = success ? 1 : 0;
    if (errText != null) {
        Bundle b = new Bundle();
        b.putString("ERR_TEXT", errText);
        m.setData(b);
    }
    AppLog.debug("Sending SYNC_FINISHED message to @Voice...");
    try {
      replyMessenger.send(m);
      AppLog.debug("- done.");
    }
    catch (RemoteException e) {
      AppLog.debug("Could not send SYNC_FINISHED message.");
      e.printStackTrace();
    }
  }

  public void sendSyncCanceled() {
    // The flag is cleared before the null check, so a cancel request is used up even when no
    // client is listening.
    cancelRequested = false;
    if (replyMessenger == null)
      return;
    Message m = Message.obtain();
    m.what = 2105; // SYNC_CANCELED
    AppLog.debug("Sending SYNC_CANCELED message to @Voice...");
    try {
      replyMessenger.send(m);
      AppLog.debug("- done.");
    }
    catch (RemoteException e) {
      AppLog.debug("Could not send SYNC_CANCELED message.");
      e.printStackTrace();
    }
  }

  private void sendSyncCleanFinished() {
    if (replyMessenger == null)
      return;
    Message m = Message.obtain();
    m.what = 2104; // SYNC_CLEAN_FINISHED
    AppLog.debug("Sending SYNC_CLEAN_FINISHED message to @Voice...");
    try {
      replyMessenger.send(m);
      AppLog.debug("- done.");
    }
    catch (RemoteException e) {
      AppLog.debug("Could not send SYNC_CLEAN_FINISHED message.");
      e.printStackTrace();
    }
  }

  /**
   * With error true, the recorded Drive error may redirect to an InvisibleActivity step and return
   * without any reply. It may instead replace errText with a localized message.
   */
  public void onSyncResult(Boolean error, String errText) {
    if (error) {
        try {
            Exception ex = syncManager.getError();
            // AuthNeededException and NoAccountException are cleared before runOp 1 or runOp 2 is
            // started, so the next check starts fresh.
            if (ex instanceof GoogleDriveSupport.AuthNeededException) {
                Intent intent = new Intent(this, InvisibleActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("runOp", 1);
                syncManager.clearError();
                startActivity(intent);
                return;
            } else if (ex instanceof GoogleDriveSupport.NoAccountException) {
                Intent intent = new Intent(this, InvisibleActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("runOp", 2);
                syncManager.clearError();
                startActivity(intent);
                return;
            } else if (ex instanceof UserRecoverableAuthIOException) {
                // The recoverable error stays set because InvisibleActivity's runOp 3 reads it to
                // get the recovery intent.
                Intent intent = new Intent(this, InvisibleActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("runOp", 3);
                // Cannot clear this error now...
                startActivity(intent);
                return;
            }

            // A FileNotFoundException whose message is exactly "@Voice" gets the chrome_info text.
            // Any other error gets gdrive_err followed by its message. With no error, errText is
            // kept.
            if (ex instanceof FileNotFoundException && "@Voice".equals(ex.getMessage()))
                errText = getString(R.string.chrome_info);
            else if (ex != null) {
                errText = getString(R.string.gdrive_err) + "\n" + ex.getMessage();  // we fill in the error string on the go...
            }
        }
        catch (Exception ex) {
            // Any exception in this block, such as one caused by a null syncManager, is printed
            // and the reply below is still sent.
            ex.printStackTrace();
        }
    }
    // A live InvisibleActivity is finished before the client is told, whatever the outcome.
    if (AppContext.isActivityAlive(InvisibleActivity.instance))
        InvisibleActivity.instance.finish();
    // A pending cancel request turns the result into SYNC_CANCELED instead of SYNC_FINISHED.
    if (cancelRequested) {
      sendSyncCanceled();
    }
    else {
      sendSyncFinished(!error, errText);
    }
  }

  @Override
  public IBinder onBind(final Intent intent) {
      AppLog.debug("ChromeSyncService: onBind()");

    // A missing AVAR_VERSION reads as 0, so such a client is refused as well. No binder is
    // returned, and checkAvarVersion runs on the main looper after 1 s.
    int avarVersion = intent.getIntExtra("AVAR_VERSION", 0);
    String duri = intent.getStringExtra("DEFAULT_PATH_URI");
    if (avarVersion < 1625000000) {
      Handler handler = new Handler(Looper.getMainLooper());
      handler.postDelayed(new Runnable() {
        public void run() {
          AvarConnector.checkAvarVersion();
        }
      }, 1000);
      return null;
    }

    // DEFAULT_PATH_URI takes precedence over DEFAULT_PATH. One of the two must be present, since
    // the chosen value is dereferenced right after.
    if (ChromeSyncService.defaultPath == null) {
      String dp = intent.getStringExtra("DEFAULT_PATH");
      if (duri != null)
              ChromeSyncService.defaultPath = duri;
      else
              ChromeSyncService.defaultPath = dp;

      String configUri;
      if (ChromeSyncService.defaultPath.startsWith("content://")) {
          configUri = ChromeSyncService.defaultPath + "/document" + ChromeSyncService.defaultPath.substring(ChromeSyncService.defaultPath.lastIndexOf('/')) + "%2F.config";
      }
      else
          configUri = dp + "/.config";

      // StateManager is initialized once, with the config URI, the DEFAULT_PATH extra and a
      // listener that overrides nothing.
      StateManager.init(SyncApp.getContext(), configUri, dp, new StateManager.StateListener() {
      });
    }
    if (ChromeSyncService.syncManager == null) {
      ChromeSyncService.syncManager = GoogleDriveSupport.getInstance();
    }
    // instance is set last, so the handler ignores messages until a bind has fully succeeded.
    ChromeSyncService.instance = this;
    return messenger.getBinder();
  }

  @Override
  public void onRebind(final Intent intent) {
    // Refills the statics only when onUnbind has cleared syncManager.
    if (ChromeSyncService.syncManager == null) {
      ChromeSyncService.instance = this;
      ChromeSyncService.syncManager = GoogleDriveSupport.getInstance();
    }
  }

  @Override
  public boolean onUnbind(final Intent intent) {
    // Clearing both statics makes the handler ignore further messages. Returning true asks the
    // system to call onRebind on the next bind.
    ChromeSyncService.syncManager = null;
    ChromeSyncService.instance = null;
    return true;
  }

  public void sendSecondaryProgress(int prog) {
    if (replyMessenger == null)
      return;
    Message m = Message.obtain();
    m.what = 2103; // SYNC_SEC_PROGR
    // prog is passed unchanged in arg1; nothing is sent without a reply target.
    m.arg1 = prog;
    try {
      replyMessenger.send(m);
    }
    catch (RemoteException e) {
      AppLog.debug("Could not send SYNC_SEC_PROGR message.");
      e.printStackTrace();
    }
  }

  /**
   * The no-argument Handler binds to the looper of the thread that constructs the service, which
   * for a service is the main thread, so handleMessage runs there. onBind hands out this
   * messenger's binder.
   */
  final Messenger messenger = new Messenger(new ChromeSyncService.IncomingHandler());
}
