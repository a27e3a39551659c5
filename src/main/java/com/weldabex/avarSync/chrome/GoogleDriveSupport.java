/*
 * Wraps the Google Drive files API so that reading progress can be synced between devices, keeping
 * state files and a read-me under the "@Voice/.sync" folder. A caller gets the shared instance and
 * calls connectThen with an action. connectIfReady then checks Play services, the stored account
 * and the network, builds the Drive client in initDriveService, and runs the action once. Most
 * methods use the drive field directly, so they must run only after a connection. Failures are
 * stored in lastError instead of being thrown, and the listing methods refuse to run while an
 * error is stored.
 */
package com.weldabex.avarSync.chrome;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.http.HttpTransports;
import app.state.AndroidIds;
import app.state.StateManager;
import app.taskutil.AppContext;
import app.taskutil.AppLog;
import app.taskutil.FileEx;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.util.DateTime;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.google.api.services.drive.model.Property;
import com.weldabex.avarSync.InvisibleActivity;
import com.weldabex.avarSync.R;
import com.weldabex.avarSync.SyncApp;

import com.google.api.client.googleapis.batch.BatchRequest;
import com.google.api.client.googleapis.batch.json.JsonBatchCallback;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Backend support for Google Drive access.
 */
public class GoogleDriveSupport {
  /**
   * Recorded in lastError by connectIfReady when no account name is available; it is created but
   * never thrown here.
   */
  public static class NoAccountException extends RuntimeException {}
  /**
   * Non-static inner class, so each instance belongs to a GoogleDriveSupport. It is stored when
   * Play services are unavailable, when account selection throws SecurityException, or when a
   * listing fails with GooglePlayServicesAvailabilityIOException.
   */
  public class AuthNeededException extends RuntimeException {}
  /**
   *  OAuth scopes requested for Google Drive access.
   */
  static final String[] SCOPES = {"https://www.googleapis.com/auth/drive", "https://www.googleapis.com/auth/drive.appdata"};

  /**
   * Created on the first getInstance call with the application context, then reused; signOut also
   * works through it.
   */
  private static GoogleDriveSupport instance = null;
  /**
   * Static cache of the ".sync" folder. getSyncFolder re-fetches it on every call so that a
   * deleted or trashed folder is replaced.
   */
  private static File syncFolder = null;
  /**
   * Stays null until initDriveService runs. Only the two listing methods check for null; the
   * others assume a connection already exists.
   */
  private Drive             drive = null;
  /**
   * Looked up once by listAtVoiceFiles and then kept for the life of the instance.
   */
  private String            atVoiceFolderId = null;
  /**
   * Holds the last failure for getError. It is reset by clearError, connectThen and both download
   * methods.
   */
  private Exception lastError = null;
  /**
   * Lower bound for the incremental listing in listAtVoiceFiles, which advances it to the newest
   * modifiedDate it returns.
   */
  private DateTime          lastModifiedFilter = null;
  private Context context;
  private GoogleAccountCredential credential;
  /**
   * Action run once after a connection attempt. It is cleared after running so that a later
   * connect does not repeat it.
   */
  protected Runnable pendingAction = null;
  /**
   * Time of the last auth prompt, in milliseconds, used to throttle prompts in getOrCreateFolder2.
   */
  private long lastAuthPromptTime = 0;

  /**
   * Sets up the OAuth2 credential with the Drive scopes and exponential back-off but selects no
   * account; connectIfReady fills that in from preferences.
   */
  public GoogleDriveSupport(Context context) {
    this.context = context;
    credential = GoogleAccountCredential.usingOAuth2(context, Arrays.asList(SCOPES))
            .setBackOff(new ExponentialBackOff());
  }

  /**
   * Builds an authorized Drive client service, then runs the pending action, if any.
   */
  private void initDriveService() {
    // A new transport and client are built on each call, replacing any earlier drive instance.
    HttpTransport transport = HttpTransports.create();
    JsonFactory jsonFactory = GsonFactory.getDefaultInstance();
    drive = new Drive.Builder(transport, jsonFactory, credential).setApplicationName(
            "atVoice Aloud Reader").build();
    // Runs only after drive is assigned, so the action can use the client right away.
    if (pendingAction != null) {
      pendingAction.run();
      pendingAction = null;
    }
  }

  /**
   * The account name is kept in the default preferences under "gDriveAccName" and is null after
   * signOut.
   */
  public static String getAccountName() {
    return AppContext.getDefaultPrefs().getString("gDriveAccName", null);
  }

  /**
   * Lazily creates the single instance bound to SyncApp's context.
   */
  public static GoogleDriveSupport getInstance() {
    if (instance == null)
      instance = new GoogleDriveSupport(SyncApp.getContext());
    return instance;
  }

  private boolean isNetworkAvailable() {
    ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
    return (networkInfo != null && networkInfo.isConnected());
  }

  private boolean isPlayServicesAvailable() {
    return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(SyncApp.getContext())
            == ConnectionResult.SUCCESS;
  }

  /**
   * Removes the stored account and clears the selection on the shared credential; the next
   * connectIfReady then records NoAccountException.
   */
  public static void signOut() {
    AppContext.getDefaultPrefs().edit().remove("gDriveAccName").apply();
    GoogleDriveSupport.getInstance().credential.setSelectedAccountName(null);
  }

  /**
   * Only persists the name. The credential picks it up on the next connectIfReady in which no
   * account is selected yet.
   */
  public static void setAccountName(String accName) {
    SharedPreferences sh = AppContext.getDefaultPrefs();
    SharedPreferences.Editor ed = sh.edit();
    ed.putString("gDriveAccName", accName);
    ed.apply();
  }

  /** Create file in GDrive with given fileName, parent, mime type, if it does not exist, and upload given local file
   data to it. If file with same path/name exists, it will be updated. Returns null in case of error.
   * @param fileName file/folder in GDrive
   * @param folderId folder id of parent, if null the root is assumed.
   * @param fileData List of Properties to set on the file; if the first is "mod_time", it also sets the modified date.
   * @return non-null file if success, null if failure.
   */
  public File createOrUpdateFile(String fileName, String folderId, String mimeType, String localPath, ArrayList fileData) {
    // The upload content wraps the local file; it is read when update or insert executes.
    java.io.File fData = new java.io.File(localPath);
    FileContent uploadStreamContent = new FileContent(mimeType, fData);
    try {
      String q = "";
      if (folderId != null && folderId.length() > 0)
        q += "'" + folderId + "' in parents and ";
      q += "title='" + escapeQuery(fileName) + "' and trashed=false";
      // Looks for an existing, non-trashed file with the same title in the parent, or anywhere
      // when folderId is empty. Only ids are fetched, so the update below sends just the new
      // properties, the date and the content.
      FileList fs = drive.files().list().setQ(q).setMaxResults(1).setFields("items(id)").execute();
      DateTime dateTime = null;
      long t = 0;
      // mod_time (a hex value) is read only when it is the first property. Only a positive value sets the
      // modified date.
      if (fileData != null && fileData.size() > 0 && ((Property)fileData.get(0)).getKey().equals("mod_time"))
        t = AppContext.parseHex(((Property)fileData.get(0)).getValue());
      // A mod_time of zero or less, or its absence, leaves the modified date to the server.
      if (t > 0)
        dateTime = new DateTime(t);
      if (fs.getItems() != null && fs.getItems().size() > 0) { // file exists - update:
        File f1 = fs.getItems().get(0);
        // Properties are replaced with fileData even when it is null.
        f1.setProperties(fileData);
        if (dateTime != null)
          f1.setModifiedDate(dateTime);
        return drive.files().update(f1.getId(), f1, uploadStreamContent).execute();
      }
      // New file...
      File newFile = new File();
      newFile.setTitle(fileName);
      newFile.setMimeType(mimeType);
      if (fileData != null)
        newFile.setProperties(fileData);
      if (dateTime != null)
        newFile.setModifiedDate(dateTime);
      if (folderId != null && folderId.length() > 0)
        newFile.setParents(Arrays.asList(new ParentReference().setId(folderId)));
      return drive.files().insert(newFile, uploadStreamContent).execute();
    } catch(IOException e) {
      // The failure is only printed; lastError is not set.
      System.out.println("An error occurred: " + e);
      return null;
    }
  }

  public void clearError() {
    lastError = null;
  }

  /** Creates a new folder, returns it, or null if unsuccessful. */
  public File createFolder(String title, String parentId) {
    // The folder goes in the root when parentId is null or empty. On failure the error is logged
    // and null is returned, while lastError stays unchanged.
    File body = new File();
    body.setTitle(title);
    body.setMimeType("application/vnd.google-apps.folder");
    if (parentId != null && parentId.length() > 0)
      body.setParents(Arrays.asList(new ParentReference().setId(parentId)));
    try {
      return drive.files().insert(body).execute();
    } catch (IOException ex) {
      AppLog.error("Exception in GoogleDriveSupport.createFolder(): ", ex);
      ex.printStackTrace();
    }
    return null;
  }

  /** Downloads entire file from the drive to local file and returns that fileEx if success,
   * or null in case of error. */
  public FileEx downloadFile(File gdFile, FileEx localFile) {
    // Clears any earlier error first, so getError after a null result describes this call.
    String fileId = (String)gdFile.getId();
    HttpResponse resp = null;
    InputStream i = null;
    OutputStream o = null;
    lastError = null;
    try {

      resp = drive.files().get(fileId).executeMedia();
      // For any non-200 status, null is returned, but an error is recorded only when the server
      // gave a status message.
      if (resp.getStatusCode() != HttpURLConnection.HTTP_OK) {
        String err = resp.getStatusMessage();
        if (err != null)
          lastError = new Exception("Error downloading file from Google Drive: " + err);
        return null;
      }
      // A null stream from the local file yields null with no error recorded.
      o = localFile.openOutputStream2();
      if (o == null)
        return null;
      i = resp.getContent();
      byte[] buffer = new byte[4096];
      int read;
      // Copies the content in 4096-byte chunks until end of stream.
      while ((read = i.read(buffer)) != -1)
        o.write(buffer, 0, read);
      // Closes early so that the data is flushed before the file is returned; the finally block
      // closes again and ignores that error.
      o.close();
      return localFile;
    } catch (IOException e) {
      // GooglePlayServicesAvailabilityIOException and UserRecoverableAuthIOException are recorded
      // without logging. Every other IOException is logged as well.
      if (e instanceof GooglePlayServicesAvailabilityIOException)
        lastError = e;
      else if (e instanceof UserRecoverableAuthIOException)
        lastError = e;
      else {
        AppLog.error("Exception downloading file: " + e);
        AppLog.error("fileName: " + gdFile.getTitle());
        e.printStackTrace();
        lastError = e;
      }
    } catch (Exception e) {
      lastError = e;
      AppLog.error("Exception downloading file: " + e);
      e.printStackTrace();
    } finally {
      // Nothing to do on close errors here, we tried our best...
      if (o != null) {
        try {
          o.close();
        } catch (IOException ix) {
        }
      }
      if (i != null) {
        try {
          i.close();
        } catch (IOException ix) {
        }
      }
      if (resp != null) {
        try {
          resp.disconnect();
        } catch (IOException ix) {
        }
      }
    }
    return null;
  }

  /**
   * Downloads GDrive file to a FileEx object, and returns it,
   * or null in case of error.
   */
  public FileEx downloadFileWithProgress(String fileId, String localFileName, String mimeType, long fileSize,
                                         ChromeSyncService svc) {

    // Picks the first child of the default path whose name ends with "GDrive", or creates a
    // "GDrive" directory when there is none.
    FileEx downloadDir = new FileEx(ChromeSyncService.getDefaultPath());
    ArrayList<FileEx> arrayList = downloadDir.listChildren(new FileEx.FileFilter() {
      @Override
      public boolean accept(String name, String path) {
        return name.endsWith("GDrive");
      }
    });
    if (arrayList.size() > 0)
      downloadDir = arrayList.get(0);
    else
      downloadDir.createDirectory("GDrive");

    lastError = null;
    FileEx localFile = null;
    HttpResponse resp = null;
    InputStream i = null;
    OutputStream o = null;
    // Last percentage reported, so that progress is sent only when it rises.
    int lastPc = 0;
    try {
      // A cancelled service gets null before any request; a known size sends 0% up front.
      if (svc != null) {
        if (svc.isCancelled())
          return null;
        if (fileSize > 0)
          svc.sendSecondaryProgress(lastPc);
      }
      // Google Docs have no binary content, so they are exported as HTML instead of fetched
      // directly.
      if("application/vnd.google-apps.document".equals(mimeType)) {
        // Google Docs files are exported as HTML
        resp = drive.files().export(fileId, "text/html").executeMedia();
      } else {
        resp = drive.files().get(fileId).executeMedia();
      }
      if (resp.getStatusCode() != HttpURLConnection.HTTP_OK) {
        String err = resp.getStatusMessage();
        if (err != null)
          lastError = new Exception("Error downloading file from Google Drive: " + err);
        return null;
      }
      // The local file is created under the app's external files directory with the given name.
      localFile = new FileEx(SyncApp.getContext().getExternalFilesDir(null) + "/" + localFileName);

      o = localFile.openOutputStream2();
      i = resp.getContent();
      byte[] buffer = new byte[4096];
      int read;
      long tot = 0;
      // Progress example: with fileSize 10000 and 4096-byte reads, tot goes 4096, 8192, 10000.
      // That gives 40, 81 and 100, each sent once, computed in long arithmetic.
      while ((read = i.read(buffer)) != -1) {
        o.write(buffer, 0, read);
        tot += read;
        if (svc != null) {
          // When cancelled, the loop stops and null is returned after closing. The part already
          // written stays on disk.
          if (svc.isCancelled()) {
            break;
          }
          if (fileSize > 0) {
            int pc = (int) ((tot * 100) / fileSize);
            if (pc > lastPc) {
              lastPc = pc;
              svc.sendSecondaryProgress(lastPc);
            }
          }
        }
      }
      o.close();
      // A cancel that arrives after the last read still makes the result null.
      return ((svc == null || !svc.isCancelled()))? localFile : null;
    } catch (Exception e) {
      // Same classification as in downloadFile: auth and Play services errors are stored without
      // logging, and every other error is logged and stored.
      if (e instanceof IOException) {
        if (e instanceof GooglePlayServicesAvailabilityIOException) {
          lastError = e;
        } else if (e instanceof UserRecoverableAuthIOException) {
          lastError = e;
        } else {
          AppLog.error("Exception downloading file: " + e);
          e.printStackTrace();
          lastError = e;
        }
      } else {
        lastError = e;
        AppLog.error("Exception downloading file: " + e);
        e.printStackTrace();
      }
    } finally {
      // Nothing to do on close errors here, we tried our best...
      if (o != null) {
        try {
          o.close();
        } catch (IOException ix) {
        }
      }
      if (i != null) {
        try {
          i.close();
        } catch (IOException ix) {
        }
      }
      if (resp != null) {
        try {
          resp.disconnect();
        } catch (IOException ix) {
        }
      }
    }
    return null;
  }

  public GoogleAccountCredential getCredential() {
    return credential;
  }

  /** Returns the folder with given name under the given parent (root if none), if it exists, else null. */
  public File getFolderId2(String folderName, String folderId) {
    String q = "";
    if (folderId != null && folderId.length() > 0)
      q += "'" + folderId + "' in parents and ";
    q += "mimeType='application/vnd.google-apps.folder' and title='" + escapeQuery(folderName) + "' and trashed=false";
    try {
      FileList fList = drive.files().list().setQ(q).setMaxResults(2).setFields("items(id)").execute();
      if (fList.getItems() != null && fList.getItems().size() > 0)
        return fList.getItems().get(0);
    } catch (IOException e) {
      AppLog.error("Exception in getFolderId(): ", e);
      e.printStackTrace();
    }
    return null;
  }

  public Exception getError() {
    return lastError;
  }

  /** Returns the folder with given name under the given parent (root if none), creating it if it does not exist.
   * Returns null in case of error.
   */
  public File getOrCreateFolder2(String gdFolder, String parentFolderId) {
    String q = "";
    if (parentFolderId != null && parentFolderId.length() > 0)
      q += "'" + parentFolderId + "' in parents and ";
    q += "mimeType='application/vnd.google-apps.folder' and title='" + escapeQuery(gdFolder) + "' and trashed=false";
    try {
      FileList fList = drive.files().list().setQ(q).setMaxResults(2).setFields("items(id, title, labels, modifiedDate)").execute();
      if (fList.getItems() != null && fList.getItems().size() > 0)
        return fList.getItems().get(0);
      File f = new File();
      f.setTitle(gdFolder);
      f.setMimeType("application/vnd.google-apps.folder");
      if (parentFolderId != null && parentFolderId.length() > 0)
        f.setParents(Arrays.asList(new ParentReference().setId(parentFolderId)));
      return drive.files().insert(f).execute();
    } catch (IOException e) {
      AppLog.error("Exception in getOrCreateFolder(): ", e);
      // The auth screen opens only for UserRecoverableAuthIOException and only when more than 5000 ms have passed since
      // lastAuthPromptTime. The error is stored before the activity starts.
      if (e instanceof UserRecoverableAuthIOException && System.currentTimeMillis() - lastAuthPromptTime > 5000) {
        AppLog.debug("Ask for Google Drive Auth");
        lastAuthPromptTime = System.currentTimeMillis();
        setError(e);
        // The new-task flag is needed because the context may not be an activity. Single-top and
        // reorder flags reuse an existing InvisibleActivity.
        Intent invIntent = new Intent(context, InvisibleActivity.class);
        invIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        invIntent.putExtra("runOp", 3);
        context.startActivity(invIntent);
      }
    }
    return null;
  }

  /**
   * Checks run in this order: Play services, then the account, then the network. The network is
   * checked only when an account was already selected.
   */
  protected void connectIfReady() {
    if (!isPlayServicesAvailable()) {
      lastError = new AuthNeededException();
      return;
    }
    if (credential.getSelectedAccountName() == null) {
      // Tries the stored name when the credential has none. If it is still null, signOut clears
      // the stored name and NoAccountException is recorded.
      try {
        String accName = getAccountName();
        if (accName != null)
          credential.setSelectedAccountName(accName);
        if (credential.getSelectedAccountName() == null) {
          GoogleDriveSupport.signOut();
          lastError = new NoAccountException();
        }
        // Runs even after NoAccountException is recorded, so the pending action must check
        // getError itself.
        initDriveService();
      } catch (SecurityException e) {
        // In this case the pending action stays set and does not run.
        lastError = new AuthNeededException();
      }
    } else if (!isNetworkAvailable()) {
      // With no network, the client is not built, but the pending action still runs so that the
      // caller can see the stored error.
      lastError = new NetworkErrorException(
              context.getString(R.string.no_network));
      if (pendingAction != null) {
        pendingAction.run();
        pendingAction = null;
      }
    } else {
      initDriveService();
    }
  }

  /**
   * Get a list of up to 16 non-trashed synchronization files in the folder, excluding those of
   * this device, sorted by modification time, recent first.
   * @return A list, empty if error.
   */
  public List<File> getSyncFiles2(String folderId, String fileBaseName) {
    // This device's own files are excluded by title, using the "base.devId.state" pattern that
    // saveState writes.
    String devId = AndroidIds.getAndroidId();
    String q = "";
    if (folderId != null && folderId.length() > 0)
      q += "'" + folderId + "' in parents and ";
    q += "title contains '" + escapeQuery(fileBaseName) + "' and not title contains '." + devId + ".' and trashed=false";
      try {
        // Returns up to 16 newest first, with their properties and description (the state text).
        // An empty list is returned both on error and when nothing matches.
        FileList fList = drive.files().list().setQ(q).setMaxResults(16)
                .setFields("items(id, title, modifiedDate, properties, description)").setOrderBy("modifiedDate desc")
                .execute();
        if (fList.getItems() != null)
          return fList.getItems();
      } catch (IOException e) {
        AppLog.error("Exception in getSyncFiles(): ", e);
        e.printStackTrace();
      }
      return new ArrayList();
  }


  /** Get an object to refer the "/@Voice/.sync" Google Drive
   * folder, under root Google Drive, creating it and/or parent as needed.
   */
  public File getSyncFolder() {
    // A cached folder is re-fetched. If it is now trashed or cannot be fetched, the cache is
    // dropped and the lookup starts again.
    if (syncFolder != null) {
      try {
        syncFolder = drive.files().get(syncFolder.getId()).execute();
        if (syncFolder != null && !syncFolder.getLabels().getTrashed())
          return syncFolder;
        syncFolder = null;
      } catch (Exception e) {
        syncFolder = null;
      }
    }
    // "@Voice" in the root is created if missing, so the path can be rebuilt after a user deletes
    // it.
    File syncDir = getOrCreateFolder2("@Voice", null); // Top drive @Voice dir (in case deleted)
    if (syncDir != null) {
      syncFolder = getFolderId2(".sync", syncDir.getId()); // .sync dir under it (if exists)
      if (syncFolder != null)
        return syncFolder;
      // The read-me is written only when ".sync" is newly created. If creation fails, null is
      // returned.
      syncFolder = createFolder(".sync", syncDir.getId());
      if (syncFolder != null)
        saveStringToFile2("READ_ME.txt", syncFolder.getId(),
                "This folder contains the data needed by @Voice Aloud Reader Android app to synchronize reading progress and bookmarks between devices.\n\n" +
                        "If you no longer need such sync, please disable it on all devices in @Voice app, then you may safely delete these files and folder. Otherwise please don't modify, add or delete anything here to let the sync work correctly.");
    }
    return syncFolder;
  }

  /** Connects to GDrive, then runs the given action. */
  public void connectThen(Runnable store) {
    lastError = null;
    pendingAction = store;
    connectIfReady();
  }

  /**
   * Returns list of files under /@Voice, must be operated on in background thread.
   * If list results in exception, the getError() will contain exception.
   */
  public ArrayList listAtVoiceFiles()  {
    if (getError() != null || drive == null)
      return null;

    ArrayList<File> result = new ArrayList<>();
    try {
      if (atVoiceFolderId == null) {
        FileList fs = drive.files().list().setQ("mimeType='application/vnd.google-apps.folder' " +
                "and title='@Voice' and trashed=false").setMaxResults(10)
                .setFields("items(id, mimeType, title)").execute();
        if (fs.getItems() != null && fs.getItems().size() > 0) {
          atVoiceFolderId = fs.getItems().get(0).getId();
        }
      }

      Drive.Files.List request;
      if (atVoiceFolderId != null) {
        String q = "mimeType!='application/vnd.google-apps.folder' and '" + atVoiceFolderId + "' in parents and trashed=false";
        // With a filter, only files modified after the newest one seen last time are returned. For
        // example, if the last call ended at time T2, the next call lists only files newer than
        // T2.
        if (lastModifiedFilter != null)
          q += " and modifiedDate>'" + lastModifiedFilter.toStringRfc3339() + "'";
        // Sorting ascending by modifiedDate makes the final item the newest, which the filter
        // update below relies on.
        request = drive.files().list().setQ(q).setMaxResults(100).
                setFields("nextPageToken, items(id, title, mimeType, modifiedDate, properties, fileSize)").
                setOrderBy("modifiedDate");
        String ntPage;
        // Fetches pages of up to 100 until the server stops returning a next-page token.
        do {
          FileList filesList = request.execute();
          ntPage = filesList.getNextPageToken();
          if (filesList.getItems() != null)
            result.addAll(filesList.getItems());
          request.setPageToken(ntPage);
        } while (ntPage != null);
        if (result.size() > 0)
          lastModifiedFilter = result.get(result.size() - 1).getModifiedDate();
      } else {
        // Recorded when no "@Voice" folder exists; an empty list is returned alongside it.
        lastError = new FileNotFoundException("@Voice");
      }
    } catch(Exception e) {
      if (e instanceof GooglePlayServicesAvailabilityIOException) {
        lastError = new AuthNeededException();
      } else if (e instanceof UserRecoverableAuthIOException) {
        lastError = e;
      } else {
        // Other failures are only logged, with lastError left unset, so callers get a partial or
        // empty list with no error.
        AppLog.error("Exception in GoogleDriveSupport.listFilesInAtVoiceFolder(): ", e);
      }
    }
    return result;
  }

  /**
   * Returns an empty list, never null, when an error is stored, there is no connection or folderId
   * is null. extraQ is appended as raw query text.
   */
  public ArrayList<File> listFilesInFolder(String folderId, String extraQ, String orderBy) {
    ArrayList<File> result = new ArrayList<>();
    if (getError() == null && drive != null && folderId != null) {
      try {
        String q = "mimeType!='application/vnd.google-apps.folder' and '" + folderId + "' in parents and trashed=false";
        if (extraQ != null)
          q += " and " + extraQ;
        Drive.Files.List request = drive.files().list().setQ(q).setMaxResults(100).
                setFields("nextPageToken, items(id, title, mimeType, modifiedDate, properties, fileSize)");
        if (orderBy != null)
          request.setOrderBy(orderBy);

        String ntPage = null;
        do {
          FileList filesList = request.execute();
          ntPage = filesList.getNextPageToken();
          if (filesList.getItems() != null)
            result.addAll(filesList.getItems());
          request.setPageToken(ntPage);
        } while (ntPage != null);
      }catch (IOException e) {
        // Other IO failures are dropped without logging, so a partial list may come back with no
        // error.
        if (e instanceof GooglePlayServicesAvailabilityIOException) {
          lastError = new AuthNeededException();
        } else if (e instanceof UserRecoverableAuthIOException) {
          lastError = e;
        }
      }
    }
    return result;
  }

  /** Creates or modifies file "fileBaseName.devId.state", storing the given state string in its description.
   * @return non-null file if success, null if failure.
   */
  public File saveState(String folderId, String jsonState) {
    // Expects at least four pipe-separated fields: base name, device id, decimal time, then the
    // rest. For example, "book|abc|1000|x" gives title "book.abc.state", modified date 1000 ms and
    // mod_time "3e8". Fewer fields return null.
    String[] values = StateManager.PIPE_PATTERN.split(jsonState, 4);
    if (values.length < 4)
      return null;
    String fileBaseName = values[0], devId = values[1];
    long t = AppContext.parseDecimal(values[2]);
    DateTime dateTime = null;
    if (t > 0)
      dateTime = new DateTime(t);
    String q = "";
    if (folderId != null && folderId.length() > 0)
      q += "'" + folderId + "' in parents and ";
    q += "title='" + escapeQuery(fileBaseName) + "." + escapeQuery(devId) + ".state' and trashed=false";
    // The content is empty; the state lives in the description, which holds the whole jsonState
    // string.
    ByteArrayContent uploadStreamContent = new ByteArrayContent(null, new byte[0]);
    // Set mTime, and devId properties for this file:
    ArrayList<Property> properties = new ArrayList<>();
    // mod_time is written even when t is zero or negative, while the modified date is left unset
    // in that case.
    properties.add(new Property().setKey("mod_time").setValue(Long.toHexString(t)));
    properties.add(new Property().setKey("dev_id").setValue(devId));
    try {
      // Matching is by exact title within the folder, so each base name and device pair maps to a
      // single file.
      FileList fs = drive.files().list().setQ(q).setMaxResults(1).setFields("items(id)").execute();
      if (fs.getItems() != null && fs.getItems().size() > 0) { // file exists - update:
        File f1 = fs.getItems().get(0);
        f1.setProperties(properties).setDescription(jsonState);
        if (dateTime != null)
          f1.setModifiedDate(dateTime);
        return drive.files().update(f1.getId(), f1, uploadStreamContent).execute();
      }
      // New file...
      File newFile = new File();
      newFile.setTitle(fileBaseName + "." + devId + ".state");
      newFile.setMimeType("text/plain");
      newFile.setProperties(properties).setDescription(jsonState);
      if (dateTime != null)
        newFile.setModifiedDate(dateTime);
      if (folderId != null && folderId.length() > 0)
        newFile.setParents(Arrays.asList(new ParentReference().setId(folderId)));
      return drive.files().insert(newFile, uploadStreamContent).execute();
    } catch(IOException e) {
      AppLog.error("Exception in saveStringToFile(): ", e);
      e.printStackTrace();
      return null;
    }
  }

  /** Creates or modifies file "filePath" to contain given text string. Returns file if success, null if failure. */
  public File saveStringToFile2(String fileBaseName, String folderId, String content) {
    // The text is uploaded as UTF-8. mod_time is set to the current time in hex and dev_id to this
    // device, on both create and update.
    ByteArrayContent uploadStreamContent = new ByteArrayContent(null, content.getBytes(StandardCharsets.UTF_8));
    try {
      String q = "";
      if (folderId != null && folderId.length() > 0)
        q += "'" + folderId + "' in parents and ";
      q += "title='" +  escapeQuery(fileBaseName) + "' and trashed=false";
      FileList fs = drive.files().list().setQ(q).setMaxResults(1).setFields("items(id)").execute();
      // Set mTime, and devId properties for this file:
      ArrayList<Property> properties = new ArrayList<>();
      properties.add(new Property().setKey("mod_time").setValue(Long.toHexString(System.currentTimeMillis())));
      properties.add(new Property().setKey("dev_id").setValue(AndroidIds.getAndroidId()));
      if (fs.getItems() != null && fs.getItems().size() > 0) { // file exists - update:
        File f1 = fs.getItems().get(0);
        f1.setProperties(properties);
        // An existing file keeps its id; only its properties and content are replaced.
        return drive.files().update(f1.getId(), f1, uploadStreamContent).execute();
      }
      // New file...
      File newFile = new File();
      newFile.setTitle(fileBaseName);
      newFile.setMimeType("text/plain");
      newFile.setProperties(properties);
      if (folderId != null && folderId.length() > 0)
        newFile.setParents(Arrays.asList(new ParentReference().setId(folderId)));
      return drive.files().insert(newFile, uploadStreamContent).execute();
    } catch(IOException e) {
      System.out.println("An error occurred: " + e);
      return null;
    }
  }

  /**
   * Stores last exception encountered without throwing it. It can be retrieved by calling getError().
   * Error is cleared by calling clearError() or connectThen().
   * @param e exception to be set as "last" encountered exception.
   */
  public void setError(Exception e) {
    lastError = e;
  }

  public void setLastModifiedFilter(DateTime f) {
    lastModifiedFilter = f;
  }

  /**
   * The ids must be Strings, because they are cast in the loop. Each one is queued as a trash
   * request in a single batch, and the batch is sent only if something was queued.
   */
  public void trashFiles(List remoteFileIds) {
    BatchRequest batch = drive.batch();
    if (remoteFileIds != null && remoteFileIds.size() > 0) {
      for (String id : ((List<String>) remoteFileIds)) {
        try {
          drive.files().trash(id)
                  .queue(batch, fileCallback);
        } catch (IOException e) {
          // error trashing file given id
        }
      }
    }
    if (batch.size() > 0) {
      try {
        batch.execute();
      } catch (Exception e) {
        // A batch failure is only logged. Per-file failures go to fileCallback, which ignores
        // them.
        AppLog.error("Exception in trashDeleteFiles() batch execute: " + e);
        e.printStackTrace();
      }
    }
  }

  /** Escapes backslashes and single quotes in a value used inside a Drive query string literal. */
  private static String escapeQuery(String value) {
    // Backslashes are escaped first so the ones added for quotes are not doubled again. For
    // example, it's becomes it\'s, and a\b becomes a\\b.
    return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
  }


  /**
   * Batch callback that forwards each success as a File to an empty hook and ignores failures.
   */
  private JsonBatchCallback fileCallback = new JsonBatchCallback() {
    public void onFileResult(File result, HttpHeaders e) {
    }

    @Override
    public void onSuccess(Object fileResult, HttpHeaders httpHeaders) {
      onFileResult((File) fileResult, httpHeaders);
    }

    @Override
    public void onFailure(GoogleJsonError error, HttpHeaders httpHeaders) {
    }

  };

  /**
   * Same pattern as fileCallback for requests that return no body.
   */
  private JsonBatchCallback voidCallback = new JsonBatchCallback() {
    public void onVoidResult(Void result, HttpHeaders e) {
    }

    @Override
    public void onSuccess(Object voidResult, HttpHeaders httpHeaders) {
      onVoidResult((Void) voidResult, httpHeaders);
    }

    @Override
    public void onFailure(GoogleJsonError error, HttpHeaders httpHeaders) {
    }

  };

}
