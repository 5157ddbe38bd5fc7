/*
 * Loads an event's comments and posts new ones over a Retrofit JSON API. getComments first hands
 * the cached rows for the event to the callback, flagged as from the database. Then, unless
 * fromDbOnly is set, it sends a GET that a new instance answers, carrying the callback and event
 * id. In success, status 200 forwards the list and saves it under that event id, and 201 reports
 * the first returned comment as the posted one. Failures from either request reach onError as a
 * message.
 */
package no.almetia.friivii.services;

import android.util.Log;

import java.sql.SQLException;
import java.util.List;

import no.almetia.friivii.app.FriiViiApplication;
import no.almetia.friivii.db.DatabaseHelper;
import no.almetia.friivii.db.DatabaseHelperFactory;
import no.almetia.friivii.models.Comment;
import no.almetia.friivii.network.BaseNetworkCallback;
import no.almetia.friivii.network.RestAdapterFactory;
import no.almetia.friivii.services.responses.CommentsResponse;
import no.almetia.friivii.utils.ErrorResponseUtil;
import no.almetia.friivii.utils.NetworkUtils;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * Singleton that serves an event's comments. Each request is answered by an instance of its own
 * that keeps the request's callback and event id, so a later call can't redirect the reply.
 */
public class CommentService implements Callback<CommentsResponse> {
    private static CommentService sInstance;
    private DatabaseHelper mDbHelper;
    /**
     * The shared instance has this overwritten by every call, while each request instance keeps
     * the one it was built with.
     */
    private ResponseCallback responseCallback;
    private int mEventId;

    public CommentService() {
        mDbHelper = DatabaseHelperFactory.getHelper();
    }

    public static CommentService getInstance() {
        if (sInstance == null) {
            sInstance = new CommentService();
        }

        return sInstance;
    }

    public void getComments(boolean fromDbOnly, int eventId, ResponseCallback responseCallback) {
        this.responseCallback = responseCallback;
        // success saves the comments under the event id of the instance that answers.
        mEventId = eventId;

        try {
            // If this query throws, no cached callback is made, but the network request below is
            // still sent.
            List<Comment> comments = mDbHelper.getCommentDao().queryForEq("eventId", eventId);
            // Delivered synchronously before the request is sent, so a caller gets fromDb true
            // first and the network list later.
            responseCallback.onCommentsReceived(true, comments);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (!fromDbOnly) {
            RestAdapter restAdapter = RestAdapterFactory.createJsonApiAdapter();
            CommentInterface commentInterface = restAdapter.create(CommentInterface.class);
            CommentService request = new CommentService();
            request.responseCallback = responseCallback;
            request.mEventId = eventId;
            commentInterface.getComments(eventId, FriiViiApplication.getInstance().getAuthenticationToken(), request);
        }
    }

    public void postComment(int eventId, String body, ResponseCallback responseCallback) {
        this.responseCallback = responseCallback;
        mEventId = eventId;

        RestAdapter restAdapter = RestAdapterFactory.createJsonApiAdapter();
        CommentInterface commentInterface = restAdapter.create(CommentInterface.class);
        // Only the callback is copied, because the 201 branch of success reads nothing else.
        CommentService request = new CommentService();
        request.responseCallback = responseCallback;
        commentInterface.postComment(eventId, FriiViiApplication.getInstance().getAuthenticationToken(), body, request);
    }

    @Override
    public void success(CommentsResponse commentsResponse, Response response) {
        // Without a Response there is no status to branch on, so the caller hears nothing.
        if (response == null) {
            return;
        }

        // Statuses other than 200 and 201 fall through and call nothing.
        switch (response.getStatus()) {
            case 200:
                if (commentsResponse != null) {
                    List<Comment> comments = commentsResponse.getComments();
                    // The caller gets the list before saveComments stores it.
                    responseCallback.onCommentsReceived(false, comments);
                    mDbHelper.saveComments(mEventId, comments);
                } else {
                    responseCallback.onCommentsReceived(false, null);
                }

                break;
            case 201:
                // A reply with no body or an empty list reports null; otherwise only the first
                // comment is passed on.
                if (commentsResponse != null &&
                    commentsResponse.getComments() != null &&
                    !commentsResponse.getComments().isEmpty()) {
                    responseCallback.onCommentPosted(commentsResponse.getComments().get(0));
                } else {
                    responseCallback.onCommentPosted(null);
                }
                break;
        }


    }

    @Override
    public void failure(RetrofitError retrofitError) {
        Log.e(this.getClass().getName(), retrofitError.toString());
        NetworkUtils.logNetworkError(this.getClass().getName(), retrofitError);
        responseCallback.onError(ErrorResponseUtil.getMessageFromErrorResponse(retrofitError));
    }

    /**
     * Both methods use one path: GET reads the list, and the multipart POST sends the body as the
     * part comment[content], with the auth token in the query string.
     */
    interface CommentInterface {
        @GET("/events/{id}/comments")
        void getComments(@Path("id") int eventId, @Query("auth_token") String authToken, Callback<CommentsResponse> response);

        @Multipart
        @POST("/events/{id}/comments")
        void postComment(@Path("id") int eventId, @Query("auth_token") String authToken, @Part("comment[content]") String body, Callback<CommentsResponse> response);
    }

    public interface ResponseCallback extends BaseNetworkCallback {
        void onCommentsReceived(boolean fromDb, List<Comment> comments);

        void onCommentPosted(Comment comment);
    }
}
