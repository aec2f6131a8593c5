/*
 * Sends each live-server call through one shared single-thread executor, so requests from all
 * instances run one at a time in submission order. Each outcome is then posted to the main looper,
 * where an Answer parses the body and passes it to the view. The entry, members, blackboard and
 * courseware answers each go to the matching view method. The join call has no Answer, so only its
 * failure shows. Parse errors from JSON or Gson are handled like a failed request.
 */
package com.weldemex.eslive.athena.presenter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.weldemex.eslive.R;
import com.weldemex.eslive.athena.contract.LiveViewContract;
import com.weldemex.eslive.athena.entity.BrushPath;
import com.weldemex.eslive.athena.entity.EntryParams;
import com.weldemex.eslive.athena.entity.LiveMembers;
import com.weldemex.eslive.athena.entity.MediaDocument;
import com.weldemex.eslive.athena.util.GsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Talks to the live server over HTTP off the main thread and hands each answer to the view on the
 * main thread. A call that fails shows the toast network_error and changes nothing else.
 */
public class AthenaLivePlayerPresenter implements LiveViewContract.Presenter {
    private static final int TIMEOUT = 10000;
    /**
     * Being static, this single worker thread is shared by every presenter rather than owned by
     * one screen.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private final LiveViewContract.View mView;
    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final String mHttpUrl;
    private final String mToken;

    /**
     * Receives a non-null body on the main thread. A JSONException thrown here, or a
     * JsonParseException from Gson, ends in the network_error toast.
     */
    private interface Answer {
        void onAnswer(String body) throws JSONException;
    }

    /**
     * The server knows the user by the token; role, nickname and avatar are the ticket's own view of it.
     */
    public <T extends Context & LiveViewContract.View> AthenaLivePlayerPresenter(T view, String httpUrl, String token,
                                                                               String role, String nickname, String avatar) {
        // role, nickname and avatar are accepted but not kept. Paths are appended directly to
        // httpUrl, so a base URL ending in / would produce a path such as //entry.
        mView = view;
        mContext = view.getApplicationContext();
        mHttpUrl = httpUrl;
        mToken = token;
    }

    @Override
    public void initLiveParams() {
        request("GET", "/entry", new Answer() {
            @Override
            public void onAnswer(String body) {
                mView.initModules(GsonUtil.parseJson(body, EntryParams.class));
            }
        });
    }

    @Override
    public void initLiveMembers(EntryParams entryParams) {
        // entryParams must be non-null; a null room number is concatenated as the text null.
        request("GET", "/rooms/" + entryParams.getRoomNo() + "/members", new Answer() {
            @Override
            public void onAnswer(String body) {
                mView.initLiveMembers(GsonUtil.parseJson(body, LiveMembers.class));
            }
        });
    }

    @Override
    public void joinLiveRoom(EntryParams entryParams) {
        // Posts an empty JSON object. With a null Answer, a 200 reply is dropped without any call
        // to the view.
        request("POST", "/rooms/" + entryParams.getRoomNo() + "/join", null);
    }

    @Override
    public void getBlackboardPaths(String roomNo) {
        request("GET", "/rooms/" + roomNo + "/blackboard", new Answer() {
            @Override
            public void onAnswer(String body) {
                mView.showBlackboardPath(parsePaths(body));
            }
        });
    }

    @Override
    public void getCourseware(String roomNo, String mediaId) {
        request("GET", "/rooms/" + roomNo + "/courseware/" + mediaId, new Answer() {
            @Override
            public void onAnswer(String body) throws JSONException {
                // The courseware answer is an object whose document and paths keys each hold JSON.
                // getString throws JSONException when either key is missing, and request turns
                // that into the failure toast.
                JSONObject courseware = new JSONObject(body);
                mView.showCourseware(GsonUtil.parseJson(courseware.getString("document"), MediaDocument.class),
                        parsePaths(courseware.getString("paths")));
            }
        });
    }

    /**
     * The anonymous TypeToken subclass keeps the List<BrushPath> element type that erasure would
     * otherwise lose, so Gson can build BrushPath objects.
     */
    private static List<BrushPath> parsePaths(String json) {
        return GsonUtil.parseJson(json, new TypeToken<List<BrushPath>>() {
        }.getType());
    }

    private void request(final String method, final String path, final Answer answer) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                String body;
                try {
                    // Any IOException, such as a timeout or a refused connection, becomes a null
                    // body, just like a non-200 status from fetch.
                    body = fetch(method, path);
                } catch (IOException e) {
                    body = null;
                }
                // The body is copied into a final local so that the posted Runnable can capture
                // it.
                final String result = body;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Success returns before the toast, and a body with a null Answer also
                        // counts as success. A null result, or a parse exception thrown by the
                        // Answer, falls through to the toast.
                        try {
                            if (result != null) {
                                if (answer != null) {
                                    answer.onAnswer(result);
                                }
                                return;
                            }
                        } catch (JSONException | JsonParseException e) {
                            // an answer that cannot be read fails like no answer
                        }
                        Toast.makeText(mContext, R.string.network_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    private String fetch(String method, String path) throws IOException {
        // The token is URL-encoded and appended as a query, so a path that already held a ? would
        // end up with a second one.
        URL url = new URL(mHttpUrl + path + "?token=" + URLEncoder.encode(mToken, "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            if ("POST".equals(method)) {
                connection.setDoOutput(true);
                // The body is written before getResponseCode, so it goes out with the request.
                connection.getOutputStream().write("{}".getBytes("UTF-8"));
            }
            // Any status other than 200, other 2xx codes included, counts as a failure and yields
            // null.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies the stream in 4096-byte chunks into memory and decodes the whole body as
            // UTF-8 only at the end, so a multibyte character split across chunks stays intact.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            // disconnect runs on every path, including the early null return and thrown
            // exceptions.
            connection.disconnect();
        }
    }
}
