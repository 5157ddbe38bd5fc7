/*
 * Marks an offer as used on the server by posting a reference number and membership id. It then
 * copies the server's used-at time into the locally stored offer and tells the caller.
 * validateOffer hands Retrofit a fresh instance as the answer target, and success and failure read
 * that instance's fields. Only a 200 status leads to the database write and onOfferValidated.
 */
package no.almetia.friivii.services;

import android.util.Log;

import java.sql.SQLException;
import java.util.List;

import no.almetia.friivii.app.FriiViiApplication;
import no.almetia.friivii.db.DatabaseHelper;
import no.almetia.friivii.db.DatabaseHelperFactory;
import no.almetia.friivii.models.Offer;
import no.almetia.friivii.network.BaseNetworkCallback;
import no.almetia.friivii.network.RestAdapterFactory;
import no.almetia.friivii.utils.ErrorResponseUtil;
import no.almetia.friivii.utils.NetworkUtils;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.Query;

public class ValidateOfferService implements Callback<Offer> {
	private static ValidateOfferService sInstance;
	private int mOfferId;
	private ResponseCallback responseCallback; 
	/**
	 * Each instance, including the per-request ones, takes its database helper from the factory
	 * when it is constructed.
	 */
	private DatabaseHelper mDbHelper = DatabaseHelperFactory.getHelper();
	
	interface ValidateOfferInterface {
		@Multipart
		@POST("/offers/{id}/use")
		void validateOffer(@Path("id") int id,
							@Query("auth_token") String authToken,
							@Part("ref_number") String refNumber,
                            @Part("membership_id") String membershipId,
							Callback<Offer> callback);
	}
	
	public interface ResponseCallback extends BaseNetworkCallback {
		void onOfferValidated(Offer validadedOffer);
	}
	
	public static ValidateOfferService getInstance() {
		if (sInstance == null) {
			sInstance = new ValidateOfferService();
		}
		return sInstance;
	}
	
	public void validateOffer(int offerId, String refNumber, String membershipId, ResponseCallback responseCallback) {
		this.responseCallback = responseCallback;
	    // Kept so success can find the local row; each validation is answered by an instance of its
	    // own that holds its offer id and callback.
	    this.mOfferId = offerId;
		ValidateOfferService request = new ValidateOfferService();
		request.responseCallback = responseCallback;
		request.mOfferId = offerId;
		RestAdapter restAdapter = RestAdapterFactory.createJsonApiAdapter();
		final ValidateOfferInterface validateOfferInterface = restAdapter.create(ValidateOfferInterface.class);
        validateOfferInterface.validateOffer(
        		offerId, FriiViiApplication.getInstance().getAuthenticationToken(),
        		refNumber, membershipId, request);
	}
	
	@Override
    public void success(Offer validadedOffer, Response response) {
		// Only status 200 updates the database and notifies the caller. Any other success status,
		// for example 201, ends here with no callback at all.
		if (response != null) {
			switch(response.getStatus()) {
			case 200:
				updateOfferInDb(validadedOffer);
				responseCallback.onOfferValidated(validadedOffer);
				break;
			}
		}
    }
	
	private void updateOfferInDb(Offer validadedOffer) {
		try {
			// Looks up local rows whose id column equals mOfferId and changes only the usedAt of
			// the first match, keeping its other fields. With no match, nothing is stored.
			List<Offer> offers = mDbHelper.getOfferDao().queryForEq("id", mOfferId);
			if (offers != null && !offers.isEmpty()) {
				Offer offer = offers.get(0);
				offer.setUsedAt(validadedOffer.getUsedAt());
				mDbHelper.getOfferDao().createOrUpdate(offer);
			}
		} catch (SQLException e) {
			// A database error is printed and swallowed, so onOfferValidated is still called.
			e.printStackTrace();
		}
	}
	
	@Override
    public void failure(RetrofitError retrofitError) {
    	Log.e(getClass().getName(), retrofitError.toString());
        NetworkUtils.logNetworkError(getClass().getName(), retrofitError);
        responseCallback.onError(ErrorResponseUtil.getMessageFromErrorResponse(retrofitError));
    }
}
