/*
 * Reads and saves the one stored event filter in the local database and reports the outcome
 * through a callback, with no network request. The filter is always read from the row with id 1.
 */
package no.almetia.friivii.services;

import java.sql.SQLException;

import no.almetia.friivii.app.FriiViiApplication;
import no.almetia.friivii.app.R;
import no.almetia.friivii.db.DatabaseHelper;
import no.almetia.friivii.db.DatabaseHelperFactory;
import no.almetia.friivii.models.EventFilter;
import no.almetia.friivii.network.BaseNetworkCallback;

public class EventFilterService {

    private static EventFilterService sInstance = null;

    protected DatabaseHelper mDbHelper;
    protected ResponseCallback responseCallback;

    public EventFilterService() {
        mDbHelper = DatabaseHelperFactory.getHelper();
    }

    public static EventFilterService getInstance() {
        if (sInstance == null) {
            sInstance = new EventFilterService();
        }

        return sInstance;
    }

    public void readEventFilterFromDb(ResponseCallback responseCallback) {
        this.responseCallback = responseCallback;

        try {
            // ORMLite's queryForId returns null when row 1 does not exist, so onFilterReceived can
            // receive null.
            EventFilter filter = mDbHelper.getEventFilterDao().queryForId(1);
            responseCallback.onFilterReceived(filter);
        } catch (SQLException e) {
            e.printStackTrace();
            // Reading calls the callback without a null check, so a callback is required here;
            // saving below accepts null.
            responseCallback.onError(FriiViiApplication.getInstance().getString(R.string.error_general_message));
        }
    }

    public void saveEventFilterToDb(EventFilter filter, ResponseCallback responseCallback) {
        this.responseCallback = responseCallback;

        try {
            // Any SQLException from saving becomes the general error message, and onFilterSaved is
            // then not called.
            mDbHelper.saveEventFilter(filter);
            if (responseCallback != null) {
                responseCallback.onFilterSaved(filter);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            if (responseCallback != null) {
                responseCallback.onError(FriiViiApplication.getInstance().getString(R.string.error_general_message));
            }
        }
    }

    public interface ResponseCallback extends BaseNetworkCallback {
        void onFilterReceived(EventFilter filter);

        void onFilterSaved(EventFilter filter);
    }
}
