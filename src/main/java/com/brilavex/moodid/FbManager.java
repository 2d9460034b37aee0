/*
 * Wraps one Facebook session for the mood app. It restores a saved access token from the
 * controller's private preferences, logs the user in when needed, and sends likes and mood photos
 * as asynchronous Graph requests. Sharing runs as a chain of callbacks: share() logs in if needed,
 * checkAlbum() looks for an album with the configured name, createAlbum() makes one when none
 * matches, and postPhoto() uploads into it. The album id is cached in a static field shared by
 * every instance, so later shares skip the lookup until logout() clears it. Request failures go
 * through handleError(), which tells the controller the post failed.
 */
package com.brilavex.moodid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.brilavex.habumusic.R;
import com.brilavex.moodid.controllers.MoodIDController;
import com.brilavex.moodid.fragments.ShareDialogFragment;
import com.brilavex.utils.OurLogger;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FbManager {
    private static final String LOGTAG = "FbManager";
    
    protected static final String FB_APP_ID = "YOUR_FB_APP_ID";
    /**
     * Every request in this class goes through this one session object. The constructor restores
     * its token and expiry, and LoginListener saves them after authorize.
     */
    protected Facebook fb = new Facebook(FB_APP_ID);
    /**
     * Holds the keys access_token and access_expires. LoginListener writes them and logout()
     * removes them.
     */
    protected SharedPreferences mPrefs;
    protected MoodIDController mMoodId;
    
    // Facebook permissions.
    protected static String[] FB_PERMISSIONS = new String[] { 
        "offline_access", 
        "read_stream", 
        "publish_stream", 
        "user_photos"
    };
    
    // Facebook graph api relative path to photo albums container.
    protected static final String FB_ALBUM_GRAPH_PATH = "me/albums";
    
    /**
     * Once we create the Moods album on FB or get its id from a previous use, 
     * we store it in this variable for future uses while the app is running.
     * 
     * If the app is restarted, we have to request a list of albums (GET "me/albums")
     * and iterate through looking for our album name.
     */
    protected static String mAlbumId = "";
    
    // Facebook response json data parsing keys
    private static final String TAG_ID = "id";
    private static final String TAG_NAME = "name";
    private static final String TAG_DATA = "data";
    /**
     * TAG_SRC and TAG_MSG are the field names postPhoto() uses for the photo bytes and the
     * caption.
     */
    private static final String TAG_SRC = "source";
    private static final String TAG_DESC = "description";
    private static final String TAG_MSG = "message";
    
    
    /**
     * The controller must be able to supply preferences and an activity, because both the token
     * restore and login() go through it. A null token or an expiry of 0 is what comes back when
     * nothing was stored. In that case the Facebook object is left as built, and isSessionValid()
     * decides whether like() and share() must log in first.
     */
    public FbManager (MoodIDController moodid) {
    	mMoodId = moodid;
    	mPrefs = mMoodId.getPreferences(Context.MODE_PRIVATE);
        String access_token = mPrefs.getString("access_token", null);
        long expires = mPrefs.getLong("access_expires", 0);

        if (access_token != null) {
            fb.setAccessToken(access_token);
        }
        if (expires != 0) {
            fb.setAccessExpires(expires);
        }
    }
    
    /**
     * Posts a like to a fixed Graph object id. With no valid session it logs in first and calls
     * like() again from the login callback, so the request is only sent once the new session is in
     * place.
     */
    public void like() {
        if (!fb.isSessionValid()) {
            login(new LoginListener(){
                @Override
                public void onComplete(Bundle values) {
                    // Calling super first saves the new token and expiry to preferences before the
                    // retry runs.
                    super.onComplete(values);
                    like();
                }
            });
        } else {
            OurLogger.info(LOGTAG, "like()");
            
            Bundle params = new Bundle();
            try {
                // If UTF-8 encoding fails, the token field is left out and the request is still
                // sent.
                params.putByteArray("access_token", fb.getAccessToken().getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                OurLogger.error(LOGTAG, "Unsupported Encoding.", e);
            }

            AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(fb);
            // The default listener's onComplete does nothing, so only transport and file errors
            // are reported for a like.
            mAsyncRunner.request("102452128776/likes", params, "POST", new FbRequestListener(), null);
        }
    }
    
    /**
     * Picks the step to start from. An invalid session leads to login() and then share() is called
     * again. A cached album id goes straight to postPhoto(). Otherwise checkAlbum() finds or
     * creates the album before posting.
     */
    public void share() {
        OurLogger.info(LOGTAG, "share()");
        
        if (!fb.isSessionValid()) {
            login(new LoginListener(){
                @Override
                public void onComplete(Bundle values) {
                    super.onComplete(values);
                    share();
                }
            });
        } else  if (mAlbumId.length() > 0) {
            postPhoto();
        } else {
            checkAlbum();
        }
    }
    
    
    /**
     * Starts the authorize flow on the controller's activity. A result that comes back as an
     * activity result only reaches ll after the activity passes it to authorizeCallback().
     */
    public void login(LoginListener ll) {
        fb.authorize(mMoodId.getActivity(), FB_PERMISSIONS, ll);
    }
    
    
    /**
     * Clears the session in three places: the SDK, the stored token and expiry, and the cached
     * album id. The next share() therefore logs in again and looks the album up afresh. A failure
     * in the SDK logout is only logged, so local state is still cleared.
     */
    public void logout() {
        try {
            fb.logout(mMoodId.getActivity());
        } catch (Exception e){
            OurLogger.error(LOGTAG, "error logging out of facebook.", e);
        }
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.remove("access_token");
        editor.remove("access_expires");
        editor.commit();
        mAlbumId = "";
    }
    
    
    /**
     * Fetches up to 100 of the user's albums and scans them for the name in
     * R.string.fb_album_name. The first match sets mAlbumId and goes on to postPhoto(). No match,
     * or an error while parsing, goes on to createAlbum(). An album beyond the 100 returned is
     * never seen, so a new one is created in its place.
     */
    protected void checkAlbum() {
        AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(fb);
        Bundle params = new Bundle();
        
        OurLogger.info(LOGTAG, "checkAlbum()");
        
        params.putString("limit", "100");
        mAsyncRunner.request(FB_ALBUM_GRAPH_PATH, params, "GET", new FbRequestListener(){

            @Override
            public void onComplete(String response, Object state) {
                super.onComplete(response, state);
                JSONObject resp;
                JSONArray   albums;
                JSONObject  item;
                boolean     found = false;
                
                try {
                    resp = FbManager.parseJson(response);
                    albums = resp.getJSONArray(TAG_DATA);
                    String preferredName = mMoodId.getString(R.string.fb_album_name);
                    for (int i = 0; i < albums.length(); i++) {
                        item = albums.getJSONObject(i);
                        // Names are compared exactly, so any difference in case or spacing counts
                        // as no match.
                        if (preferredName.equals(item.getString(TAG_NAME))) {
                            mAlbumId = item.getString(TAG_ID);
                            found = true;
                            break;
                        }
                    }
                    
                } catch (FacebookError e) {
                    OurLogger.error(LOGTAG, "Could not check album" + e.getMessage());
                } catch (JSONException e) {
                    OurLogger.error(LOGTAG, "Could not check album" + e.getMessage());
                }
                
                // found stays false after a parse or Graph error. Such errors therefore lead to
                // album creation, not to handleError().
                if (found) {
                    postPhoto();
                } else {
                    try {
                        createAlbum();
                    } catch (UnsupportedEncodingException e) {
                        OurLogger.error(LOGTAG, "Unsupported Encoding.", e);
                    }
                }
            }
            
        }, null);
    }
    
    
    /**
     * Creates an album with the configured name and description, stores the returned id in
     * mAlbumId, then uploads the photo. If UTF-8 encoding is unavailable, getBytes throws before
     * any request is sent, and the caller in checkAlbum() only logs it.
     */
    protected void createAlbum() throws UnsupportedEncodingException {
        Bundle params = new Bundle();
        params.putByteArray("name", mMoodId.getString(R.string.fb_album_name).getBytes("UTF-8"));
        params.putByteArray("description", mMoodId.getString(R.string.fb_album_desc).getBytes("UTF-8"));

        OurLogger.info(LOGTAG, "createAlbum()");
        AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(fb);
        mAsyncRunner.request(FB_ALBUM_GRAPH_PATH, params, "POST", new FbRequestListener(){

            @Override
            public void onComplete(String response, Object state) {
                super.onComplete(response, state);
                JSONObject resp;
                
                try {
                    resp = FbManager.parseJson(response);
                    // A response without an id throws JSONException here, which ends the chain
                    // through handleError() before any upload.
                    mAlbumId = resp.getString(TAG_ID);
                } catch (FacebookError e) {
                    OurLogger.error(LOGTAG, "Could not check album" + e.getMessage());
                    handleError(e.getMessage(), "");
                    return;
                } catch (JSONException e) {
                    OurLogger.error(LOGTAG, "Could not check album" + e.getMessage());
                    handleError(e.getMessage(), "");
                    return;
                }    
                
                // Reached only once the new album's id has been read from the response.
                FbManager.this.postPhoto();
            }
            
        }, null);
    }
    
    /**
     * Uploads the current share dialog's photo and message to the cached album. Success is
     * reported to the controller, and failures, including an error body in the response, go
     * through FbRequestListener's default handlers.
     */
    protected void postPhoto() {
        Bundle params = new Bundle();
        // The photo and caption are read from whichever share dialog is current when the upload
        // starts.
        params.putByteArray(TAG_SRC, ShareDialogFragment.getCurrentDialog().getMoodPhoto());
        params.putString(TAG_MSG, ShareDialogFragment.getModifiedShareMessage());
        
        // Each caller in this class reaches postPhoto() only after mAlbumId has been set.
        String graphPath = mAlbumId + "/photos";
        
        OurLogger.info(LOGTAG, "postPhoto()");
        AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(fb);
        mAsyncRunner.request(graphPath, params, "POST", new FbRequestListener(){

            @Override
            public void onComplete(String response, Object state) {
                super.onComplete(response, state);
                
                try {
                    // The parsed object is thrown away. The call only lets an error body throw, so
                    // it is routed to onFacebookError() instead of being reported as success.
                    FbManager.parseJson(response);
                    handleSuccess();
                } catch (FacebookError e) {
                    onFacebookError(e, state);
                } catch (JSONException e) {
                    // A body that is not valid JSON is reported the same way as a Graph error.
                    onFacebookError(new FacebookError(e.getMessage()), state);
                }
            }
            
        }, null);
    }
    
    
    /**
     * Turns a Graph response into a JSONObject and throws FacebookError for each error shape it
     * knows. The checks run in order, so a body with both error_code and error_msg reports both.
     * For example, {"error_code":"190","error_msg":"x"} throws with message x and code 190. A
     * non-numeric error_code makes Integer.parseInt throw NumberFormatException, which is not
     * caught here.
     */
    public static JSONObject parseJson(String response)
            throws JSONException, FacebookError {
        // Edge case: when sending a POST request to /[post_id]/likes
        // the return value is 'true' or 'false', rather than a json
        // object. But that's technically not valid json, therefore
        // we handle it as a special case here.
        if (response.equals("false")) {
            throw new FacebookError("request failed");
        } else if (response.equals("true")) {
            // The bare word true is wrapped as a small object so that the JSONObject parse below
            // accepts it. org.json allows the unquoted key.
            response = "{value : true}";
        } 

        JSONObject json = new JSONObject(response);

        // errors can be returned in several formats, and we check for each here
        if (json.has("error")) {
            JSONObject error = json.getJSONObject("error");
            // The nested form must carry both message and type. If either is missing,
            // JSONException is thrown instead.
            throw new FacebookError(error.getString("message"), error.getString("type"), 0);
        }

        if (json.has("error_code") && json.has("error_msg")) {
            throw new FacebookError(json.getString("error_msg"), "", Integer.parseInt(json.getString("error_code")));
        }

        if (json.has("error_code")) {
            throw new FacebookError("request failed", "", Integer.parseInt(json.getString("error_code")));
        }

        if (json.has("error_msg")) {
            throw new FacebookError(json.getString("error_msg"));
        }

        if (json.has("error_reason")) {
            throw new FacebookError(json.getString("error_reason"));
        }

        return json;
    }
    
	/**
	 * The hosting activity must call this from its activity result handling so that a login
	 * started by login() can finish and reach its listener.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		fb.authorizeCallback(requestCode, resultCode, data);
	}
	
    /**
     * userMsg and logMsg are only logged. The controller is told a post failed but gets neither
     * text.
     */
    protected void handleError(String userMsg, String logMsg) {
        OurLogger.error(LOGTAG, "FbRequestListener.handleError(): FB request error: userMsg: " + userMsg + ", logMsg: " + logMsg);
        mMoodId.onFacebookPostError();
    }
    
    protected void handleSuccess() {
        OurLogger.info(LOGTAG, "FbRequestListener.handleSuccess(): FB request successful");
        mMoodId.onFacebookPostSuccess();
    }
    
    protected void showAlert(String msg) {
        
    }
	
    
    /**
     * Base listener for authorize(). Its onComplete saves the new token and expiry so the
     * constructor can restore them on the next start, which is why the subclasses in like() and
     * share() call super before retrying. Errors go to handleError(). A cancel is only logged, so
     * the pending like or share is dropped.
     */
    public class LoginListener implements Facebook.DialogListener {

        public void onComplete(Bundle values) {
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putString("access_token", fb.getAccessToken());
            editor.putLong("access_expires", fb.getAccessExpires());
            editor.commit();
        }

        public void onFacebookError(FacebookError e) {
            OurLogger.error(LOGTAG, "authorize error: " + e.getMessage());
            Throwable throwable = e.getCause();
            String logMessage = (throwable != null) ? throwable.toString() : "";
            handleError(e.getMessage(), logMessage);
        }

        public void onError(DialogError e) {
            OurLogger.error(LOGTAG, "authorize error: " + e.getMessage());
            Throwable throwable = e.getCause();
            String logMessage = (throwable != null) ? throwable.toString() : "";
            handleError(e.getMessage(), logMessage);
        }

        public void onCancel() {
            OurLogger.warn(LOGTAG, "authorize canceled");
        }
    }
    
    
    /**
     * Default handlers for asynchronous Graph requests. onComplete does nothing and is overridden
     * for each request, an IOException shows the controller's network error dialog, and every
     * other failure goes to handleError(). AsyncFacebookRunner calls these on its own background
     * thread, not the UI thread.
     */
    public class FbRequestListener implements AsyncFacebookRunner.RequestListener {

        public void onComplete(String response, Object state) {
            // default
        }

        public void onIOException(IOException e, Object state) {
            OurLogger.error(LOGTAG, "request io error" + e.getMessage());
            mMoodId.showNetworkErrorDialog();
        }

        public void onFileNotFoundException(FileNotFoundException e,
                Object state) {
            OurLogger.error(LOGTAG, "request file error" + e.getMessage());
            Throwable throwable = e.getCause();
            String logMessage = (throwable != null) ? throwable.toString() : "";
            handleError(e.getMessage(), logMessage);
        }

        public void onMalformedURLException(MalformedURLException e,
                Object state) {
            OurLogger.error(LOGTAG, "request url error" + e.getMessage());
            Throwable throwable = e.getCause();
            String logMessage = (throwable != null) ? throwable.toString() : "";
            handleError(e.getMessage(), logMessage);
        }

        public void onFacebookError(FacebookError e, Object state) {
            OurLogger.error(LOGTAG, "request fb error" + e.getMessage());
            Throwable throwable = e.getCause();
            String logMessage = (throwable != null) ? throwable.toString() : "";
            handleError(e.getMessage(), logMessage);
        }
    }
}
