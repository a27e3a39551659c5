/*
 * Bound service that answers Messenger requests to sync, clean up or cancel, and downloads the
 * files GDriveSync lists into DEFAULT_PATH + "/GDrive". IncomingHandler handles start (2001),
 * clean (2002) and cancel (2003), keeping each sender's replyTo, and the send* helpers reply with
 * finished (2101), progress (2102), secondary progress (2103), clean finished (2104) or canceled
 * (2105). startSync connects GDriveSync and runs the download loop as an AsyncTaskRunner task
 * whose result goes to finishSync. The paths are static and set on the first bind; the GDriveSync
 * object and the instance are set on bind and cleared in onUnbind.
 */
package com.weldabex.avarSync;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.a.a.b.b.a.b.a.d;
import com.google.a.a.f.k;
import com.google.a.b.a.a.a_2;
import com.weldabex.TtsSetup.AppUtils;
import com.weldabex.TtsSetup.AsyncTaskRunner;
import com.weldabex.TtsSetup.BookDb;
import com.weldabex.TtsSetup.TtsLog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SyncService extends Service {

  private static String externalFilesPath;
  private static String defaultPath;
  
  private static SyncService instance = null;
  /**
   * Other classes reach this through getGdriveSync(). It is null from onUnbind until the next
   * bind, rebind or startSync.
   */
  private static GDriveSync gdriveSync = null;
  /**
   * This is non-null only while the download task runs. It is set inside runInBackground and
   * cleared in onFinished.
   */
  private AsyncTaskRunner.RunningTask syncTask = null;
  /**
   * A cancel request sets this, and a new start or sendCanceled clears it. finishSync checks it to
   * send a canceled reply instead of a finished one.
   */
  private boolean cancelRequested = false;
  
  /**
   * This holds the replyTo of the latest message. Every send* helper does nothing while it is
   * null.
   */
  private Messenger replyMessenger = null;
  final Messenger messenger = new Messenger(new IncomingHandler());

  class IncomingHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {
      // Message id is in the what field
      switch (msg.what) {
      case 2001: {
        cancelRequested = false;
        TtsLog.log("Got MSG_GSYNC_START in SyncService");
        replyMessenger = msg.replyTo;    
        startSync();
        break; 
      }
      case 2002: {
        TtsLog.log("Got MSG_GSYNC_CLEAN in SyncService");
        replyMessenger = msg.replyTo;    
        // The cleanup runs off the handler thread and always answers with the clean-finished
        // message, even when nothing was deleted.
        AsyncTaskRunner.run(SyncApp.getContext(), new AsyncTaskRunner.TaskCallback() {
          @Override
          public Object runInBackground() {
            queueNewFiles(gdriveSync);
            return null;
          }
          @Override
          public void onComplete(Object result) {
            sendCleanFinished();
          }
        });
        break; 
      }
      case 2003: {
        TtsLog.log("Got MSG_GSYNC_CANCEL in SyncService");
        replyMessenger = msg.replyTo;    
        cancelSync();
        break; 
      }
      default:
        super.handleMessage(msg);
      }
    } 
  }
  
  void cancelSync() {
    // With a running task the cancel is cooperative: cancel(false) does not interrupt, and the
    // download loop stops at its next isCancelled check and reports through finishSync. With no
    // task, the canceled reply is sent at once.
    cancelRequested = true;
    if (syncTask != null)
      syncTask.cancel(false);
    else
      sendCanceled();
  }
  
  boolean isCancelled() {
    return syncTask != null && syncTask.isCancelled();
  }

  static GDriveSync getGdriveSync() {
    return gdriveSync;
  }
  
  static final SyncService getInstance() {
    return instance;
  }
  
  @Override
  public IBinder onBind(Intent intent) {
    TtsLog.setTag("avarSync");
    TtsLog.log("SyncService: onBind()");
    if (externalFilesPath == null) {
      externalFilesPath = intent.getStringExtra("EXTERNAL_FILES");
      defaultPath = intent.getStringExtra("DEFAULT_PATH");
      BookDb.init(SyncApp.getContext(), defaultPath + "/.config", defaultPath);
    }

    if (gdriveSync == null)
      gdriveSync = new GDriveSync(getApplicationContext());
        
    instance = this;
    return messenger.getBinder();
  } 
  
  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true makes Android call onRebind instead of onBind when a client binds again, and
    // onRebind recreates the cleared GDriveSync.
    gdriveSync = null;
    instance = null;
    return true;
  }
  
  @Override
  public void onRebind(Intent intent) {
    if (gdriveSync == null) {
      instance = this;
      gdriveSync = new GDriveSync(getApplicationContext());
    }  
  }
  
  void startSync() {
    // When b.a.a.c.a returns false for WRITE_EXTERNAL_STORAGE, InvisibleActivity is started with
    // runOp 4. No sync runs and no reply is sent on this path.
    if (! b.a.a.c.a(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
      Intent startIntent = new Intent(this, InvisibleActivity.class);
      startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      startIntent.putExtra("runOp", 4); // run request write storage permission
      startActivity(startIntent);
    } else {
      if (gdriveSync == null)
        gdriveSync = new GDriveSync(getApplicationContext());
      // The sync keeps this instance: onUnbind clears the field while a sync may still run.
      final GDriveSync gdriveSync = SyncService.gdriveSync;
  
      gdriveSync.connect(new Runnable() {
        @Override
        public void run() {
          final String downloadPath = defaultPath + "/GDrive";
          
          // Crashlytics and Answers are set up only when a.a.a.a.c.j() returns false, before the
          // SyncStart event is logged.
          if (!a.a.a.a.c.j()) {
            a.a.a.a.c.a(SyncApp.getContext(), new Crashlytics(), new Answers());
          }
          Answers.getInstance().logCustom(new CustomEvent("SyncStart"));
  
          AsyncTaskRunner.runWithProgress(SyncService.this, false, SyncService.this.getString(R.string.app_name), "", 100, new AsyncTaskRunner.TaskCallback() {
  
            @Override
            public Object runInBackground() {
              syncTask = this.getTask();
              // The GDriveLastDownload mark defaults to 0 on the first run. It is passed to
              // setModifiedSince before listing and stays unchanged if this run fails or is
              // canceled.
              k lastDownload = new k(SyncApp.getPrefs().getLong("GDriveLastDownload", 0));
              
              gdriveSync.setModifiedSince(lastDownload);
              List<a_2> driveFiles = gdriveSync.listFiles();
              boolean success = true;
              // A null list or an error after listFiles makes the task return true, which
              // finishSync treats as a failure.
              if (driveFiles != null && gdriveSync.getLastError() == null) {
                BookDb bookDb = BookDb.getInstance();
                bookDb.open();
                // These are entries already recorded with a "GDrive:" source. A file whose df.a()
                // is a key here is skipped but still counted for progress.
                Map<String, String> bkIds = bookDb.getSourceMap("GDrive:", false);
                File avarColDir = new File(downloadPath);
                avarColDir.mkdirs();
                BufferedWriter w = null;
                File dlf = new File(downloadPath + "/.download.lst");
                dlf.delete();
                try {
                  w = new BufferedWriter(new FileWriter(dlf));
                  
                  int iProgr = 0;
                  for(a_2 df : driveFiles) {
                    TtsLog.log(df.f());
                    if (SyncService.this.isCancelled()) {
                      // Clearing the mark stops a partial run from saving it. The loop ends and
                      // the task returns false, and finishSync then sends the canceled reply
                      // because cancelRequested is set.
                      lastDownload = null;
                      break;
                    }
                    sendSecondaryProgress(0);  // clear the secondary progress bar
                    if (bkIds.get(df.a()) != null) {
                      ++iProgr;
                      continue;
                    }
                    
                    boolean known = false;
                    if (df.g() != null) {
                      // Progress is the number of files handled so far over the total; for
                      // example, 3 of 8 gives 300 / 8 = 37.
                      sendProgress(SyncApp.getContext().getString(R.string.downloading) + df.f(), iProgr * 100 / driveFiles.size());
                      // The web link may be split over the "url0", "url1", ... properties
                      int i = 0;
                      String url = "";
                      // This concatenates url0, url1, ... in order and stops at the first missing
                      // index, so a gap cuts off all later parts.
                      for(;;) {
                        String urlPart = (String) df.g().get("url" + i++);
                        if (urlPart == null) 
                          break;
                        url += urlPart;
                      }
                      // Only joined text that starts with "http" counts as a link; anything else
                      // falls through to the file download below.
                      if (url.startsWith("http")) {
                        known = true;
                        // Record into file as title|url|GDrive:fileId
                        String title = df.f();
                        if (title != null && title.endsWith(".url"))
                          title = title.substring(0, title.length() - 4);
                        w.write(title + '|' + url + "|GDrive:" + df.a() + '\n');
                        // A link entry moves the mark to df.b() whenever df.b() is non-null,
                        // without comparing it to the current mark.
                        if (df.b() != null)
                          lastDownload = df.b();
                      }
                    }
  
                    if (! known) {
                      // No, we really need that file
                      if (AppUtils.supportedFilePattern.matcher(df.f()).matches() && AppUtils.isExcluded(df.f()) == false) {
                        // A name that resolves outside the download folder, such as "../x.epub",
                        // is skipped but still counted.
                        String localPath = downloadPath + "/" + df.f();
                        if (!isInsideDir(avarColDir, localPath)) {
                          ++iProgr;
                          continue;
                        }
                        sendProgress(SyncApp.getContext().getString(R.string.downloading) + df.f(), iProgr * 100 / driveFiles.size());
                        long sz = df.get("size") == null ? 0 : (Long)df.get("size");
                        gdriveSync.download(df.a(), localPath, sz, SyncService.this);
                        // A download error ends the task at once with true and closes the list
                        // file and the database. The mark is not saved, so the next run starts
                        // from the previous one.
                        if (gdriveSync.getLastError() != null) {
                          w.close();
                          bookDb.close();
                          return Boolean.valueOf(true);
                        }
                        if (SyncService.this.isCancelled()) {
                          lastDownload = null;
                          break;
                        }
                        // Only a file that exists after the download is added to the book
                        // database. The mark advances only when df.b().a() is greater than the
                        // current mark's a().
                        if (new File(localPath).exists()) {
                          if (df.b() != null && lastDownload.a() < df.b().a())
                            lastDownload = df.b();
                          // Add the downloaded file to the book database.
                          BookDb.getInstance().addBook(localPath, 0, -1, -1, null, 0, null, 0, 0, "GDrive:" + df.a(), "");
                        }
                      }
                    }
                
                    ++iProgr;
                  }
                  w.flush();
                  w.close();
                } catch (IOException e1) {
                  if (w != null) {
                    try { w.close(); } catch (IOException ignore) {}
                  }
                  dlf.delete(); 
                  bookDb.close();
                  gdriveSync.setLastError(e1);
                  return Boolean.valueOf(true);
                }

                if (syncTask != null) 
                  sendProgress(null, 100); 
                BookDb.getInstance().close();
  
                // The mark is saved as the a() value of the latest df.b() kept above.
                if (lastDownload != null)
                  SyncApp.getPrefs().edit().putLong("GDriveLastDownload", lastDownload.a()).apply();
                bookDb.close();
              } else
                success = false;
              
              // The Boolean means failure: true for a listing, download or write error, and false
              // for a complete or canceled run.
              return Boolean.valueOf(!success);
            }
            
            @Override
            public void onComplete(Object result) {
              onFinished((Boolean) result);
            }

            public void onFinished(Boolean canceled) {
              syncTask = null;
              finishSync(canceled, null);
            }
          }, false, null);
          
        }
      });
      // If GDriveSync already holds an error once connect returns, finishSync reports a failure.
      if (gdriveSync.getLastError() != null)
        finishSync(true, null);
    }
  }
    
  /**
   * canceled is true on failure. Some error types open InvisibleActivity with a runOp (1 for
   * AuthException, 2 for NetworkException, 3 for d) and return without any reply, and the first
   * two also reset the account. Other errors become errMsg for the finished reply, and a pending
   * cancel request turns the reply into a canceled one.
   */
  void finishSync(Boolean canceled, String errMsg) {
    if (canceled) {
      try {
        Exception logExc = gdriveSync.getLastError();
        if (logExc instanceof GDriveSync.AuthException) {
          Intent startIntent = new Intent(this, InvisibleActivity.class);
          startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
          startIntent.putExtra("runOp", 1);
          gdriveSync.resetAccount();
          startActivity(startIntent);
          return;
        } else if (logExc instanceof GDriveSync.NetworkException) {
          Intent startIntent = new Intent(this, InvisibleActivity.class);
          startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
          startIntent.putExtra("runOp", 2);
          gdriveSync.resetAccount();
          startActivity(startIntent);
          return;
        } else if (logExc instanceof d) {
          Intent startIntent = new Intent(this, InvisibleActivity.class);
          startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
          startIntent.putExtra("runOp", 3);
          startActivity(startIntent);
          return;
        } else if (logExc instanceof FileNotFoundException 
            && "@Voice".equals(logExc.getMessage())) {
          errMsg = getString(R.string.chrome_info);
        } else if (logExc != null) 
          errMsg = getString(R.string.gdrive_err) + "\n" + logExc.getMessage();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
        
    if (InvisibleActivity.instance != null)
      InvisibleActivity.instance.finish();
    if (cancelRequested) 
      sendCanceled();
    else
      sendFinished(! canceled, errMsg);
  }
  
  /**
   * Comparing canonical paths resolves "..", "." and symbolic links first. The separator suffix
   * keeps a sibling such as "GDrive2" from matching the "GDrive" folder, and an I/O error counts
   * as outside.
   */
  private static boolean isInsideDir(File dir, String path) {
    try {
      String base = dir.getCanonicalPath();
      String target = new File(path).getCanonicalPath();
      return target.startsWith(base + File.separator);
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * This collects the keys of "GDrive:" source entries whose value is no longer a book id in
   * BookDb and hands them to deleteFiles in one call. Nothing is deleted when every entry still
   * matches.
   */
  private void queueNewFiles(GDriveSync gds) {
    ArrayList<String> idList = new ArrayList<String>();
    Map<String, String> bkIdTts = BookDb.getInstance().getSourceMap("GDrive:", true);
    ArrayList<String> ids = BookDb.getBookIds();
    if (bkIdTts.size() > 0) {
      for (Map.Entry<String, String> e : bkIdTts.entrySet()) {
        if (! ids.contains(e.getValue()))
          idList.add(e.getKey());
      }
    }
    
    if (idList.size() > 0)
      gds.deleteFiles(idList);
  }
  
  /**
   * progr goes in arg1, and title, when given, goes under MSG_TEXT; a null title sends the
   * progress without text.
   */
  private void sendProgress(String title, int progr) {
    if (replyMessenger == null)
      return;
    Message msg = Message.obtain();   
    msg.what = 2102;
    msg.arg1 = progr;
    if (title != null) {
      Bundle b = new Bundle();
      b.putString("MSG_TEXT", title);
      msg.setData(b);
    }
    try {
      replyMessenger.send(msg);
    } catch (RemoteException e) {
      TtsLog.log("Could not send SYNC_PROGRESS message.");
      e.printStackTrace();
    }
  }
  
  void sendSecondaryProgress(int progr) {
    if (replyMessenger == null)
      return;
    Message msg = Message.obtain();   
    msg.what = 2103;
    msg.arg1 = progr;
    try {
      replyMessenger.send(msg);
    } catch (RemoteException e) {
      TtsLog.log("Could not send SYNC_SEC_PROGR message.");
      e.printStackTrace();
    }
  }

  /**
   * arg1 is 1 for success and 0 otherwise, and errMsg travels under ERR_TEXT.
   */
  private void sendFinished(boolean success, String errMsg) {
    if (replyMessenger == null)
      return;
    Message msg = Message.obtain();   
    msg.what = 2101;
    msg.arg1 = success ? 1 : 0;
    if (errMsg != null) {
      Bundle b = new Bundle();
      b.putString("ERR_TEXT", errMsg);
      msg.setData(b);
    }
    
    TtsLog.log("Sending SYNC_FINISHED message to @Voice...");
    try {
      replyMessenger.send(msg);
      TtsLog.log("- done.");
    } catch (RemoteException e) {
      TtsLog.log("Could not send SYNC_FINISHED message.");
      e.printStackTrace();
    }
  }
  
  private void sendCleanFinished() {
    if (replyMessenger == null)
      return;
    Message msg = Message.obtain();   
    msg.what = 2104;
    
    TtsLog.log("Sending SYNC_CLEAN_FINISHED message to @Voice...");
    try {
      replyMessenger.send(msg);
      TtsLog.log("- done.");
    } catch (RemoteException e) {
      TtsLog.log("Could not send SYNC_CLEAN_FINISHED message.");
      e.printStackTrace();
    }
  }

  /**
   * The flag is cleared before the messenger check, so a cancel request is used up even when no
   * client can be told.
   */
  private void sendCanceled() {
    cancelRequested = false;
    if (replyMessenger == null)
      return;
    Message msg = Message.obtain();   
    msg.what = 2105;
    TtsLog.log("Sending SYNC_CANCELED message to @Voice...");
    try {
      replyMessenger.send(msg);
      TtsLog.log("- done.");
    } catch (RemoteException e) {
      TtsLog.log("Could not send SYNC_CANCELED message.");
      e.printStackTrace();
    }
  }
}
