/*
 * Loads, caches, creates and updates the user's profile through the /profile REST endpoints and
 * reports each result to a ResponseCallback the caller supplies. The profile is cached in the
 * local database as the row with id 1. getProfile reads that row, then fetches the server copy and
 * overwrites the row, while updateProfile writes the edited profile locally before sending it.
 * Every public profile method stores its callback in the shared responseCallback field, and
 * answers read that field when they arrive, so the callback passed most recently receives them.
 * Password reset and confirmation resend use their own callback types and leave that field alone.
 */
package no.almetia.friivii.services;

import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import no.almetia.friivii.app.FriiViiApplication;
import no.almetia.friivii.db.DatabaseHelper;
import no.almetia.friivii.db.DatabaseHelperFactory;
import no.almetia.friivii.models.ClubMembership;
import no.almetia.friivii.models.Profile;
import no.almetia.friivii.network.BaseNetworkCallback;
import no.almetia.friivii.network.RestAdapterFactory;
import no.almetia.friivii.utils.ErrorResponseUtil;
import no.almetia.friivii.utils.NetworkUtils;
import no.almetia.friivii.utils.PushNotificationsUtil;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Part;
import retrofit.http.Query;
import retrofit.mime.TypedFile;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class ProfileService implements Callback<Profile> {
	private static ProfileService sInstance = null;
	
	private ResponseCallback responseCallback;
	/**
	 * Rebuilt by createProfileUpdateCallback before each updateProfile or changePassword call.
	 * Both requests share it because each expects an empty body and reports onProfileUpdated on
	 * success.
	 */
	private Callback<Void> mProfileUpdateCallback;
	/**
	 * Rebuilt by createProfileCreateCallback before each createProfile call.
	 */
	private Callback<Profile> mProfileCreateCallback;
	private DatabaseHelper mDbHelper = DatabaseHelperFactory.getHelper();
	/**
	 * Bound to the looper of the thread that constructs the singleton. getProfile posts every
	 * result and error through it, so callers are answered on that thread and not on an RxJava io
	 * thread.
	 */
	private Handler mHandler = new Handler();
	
	public static ProfileService getInstance() {
		if (sInstance == null) {
			sInstance = new ProfileService();
		}
		return sInstance;
	}
	
	public interface UserConfirmationResponseCallback extends BaseNetworkCallback {
		void onConfirmationSent();
	}
	
	public interface ResponseCallback extends BaseNetworkCallback {
		void onProfileReceived(Profile profile);
		void onProfileUpdated();
		void onProfileCreated(Profile profile);
	}
	
	/**
	 * Retrofit 1 service. Methods that return an Observable send their request when subscribed,
	 * and methods ending in a Callback send at once and answer asynchronously.
	 */
	interface ProfileInterface {
		@GET("/profile")
		Observable<Profile> getProfile(@Query("auth_token") String authToken, @Query("android_reg_id") String registrationId);
        /**
         * Overload without android_reg_id, used by getProfile when no push registration id is
         * stored.
         */
        @GET("/profile")
        Observable<Profile> getProfile(@Query("auth_token") String authToken);

		@Multipart
		@PUT("/profile")
		void updateProfile(@Query("auth_token") String authToken,
						   @Part("user[first_name]") String firstname,
						   @Part("user[last_name]") String lastname,
						   @Part("user[email]") String email,
						   @Part("user[mobile_number]") String mobilenumber,
						   @Part("user[birthday]") String birthday,
						   @Part("user[image]") TypedFile file,
						   @Part("memberships") ClubMembership[] memerships,
						   Callback<Void> callback);
		
		@Multipart
		@POST("/profile")
		void createProfile(@Part("user[first_name]") String firstname,
							@Part("user[last_name]") String lastname,
							@Part("user[email]") String email,
							@Part("user[mobile_number]") String mobilenumber,
							@Part("user[birthday]") String birthday,
							@Part("user[password]") String password,
							@Part("user[password_confirmation]") String passwordConfirmation,
                   			@Part("user[image]") TypedFile file,
                   			@Part("memberships") ClubMembership[] memerships,
                   			Callback<Profile> callback);
		
		/**
		 * Same multipart PUT /profile as updateProfile, carrying only the current password and the
		 * new one twice.
		 */
		@Multipart
		@PUT("/profile")
		void changePassword(@Query("auth_token") String authToken,
							@Part("user[current_password]") String currentPassword,
							@Part("user[password]") String password,
                            @Part("user[password_confirmation]") String passwordConfirmation,
                            Callback<Void> callback);
		
		/**
		 * Takes the email as a query parameter and sends no auth token.
		 */
		@POST("/profile/restore_password")
		void resetPassword(@Query("user[email]") String email,
                           Callback<Void> callback);
		
		@POST("/profile/resend_confirmation")
		void resendConfirmation(@Query("auth_token") String authToken,
                                Callback<Void> callback);
    }
	
	/**
	 * Delivers the profile up to twice: first the cached row with id 1, read on the calling thread,
	 * then the server copy, which also replaces the cache. Callers must accept onProfileReceived
	 * being called more than once, the first time possibly with null when nothing is cached yet.
	 */
	public void getProfile(ResponseCallback responseCallback) {
		this.responseCallback = responseCallback;
		Observable<Profile> result = Observable.create(new Observable.OnSubscribe<Profile>() {
			@Override
            public void call(Subscriber<? super Profile> observer) {
            	try {
            		// If the read throws, nothing is emitted but onCompleted still runs, so the
            		// server's copy becomes the only delivery.
            		observer.onNext(mDbHelper.getProfileDao().queryForId(1));
            	} catch (SQLException e) {
					e.printStackTrace();
				}
            	observer.onCompleted();
            }
        });
		
		
		// Subscribed without a scheduler, so the database read and the handler post happen inside
		// this call, before the network request below is built. When both exist, the cached value
		// therefore runs on the handler ahead of the server's.
		result.subscribe(new Observer<Profile>() {

			@Override
	        public void onCompleted() {
	            
	        }

	        @Override
	        public void onError(Throwable e) {
	        	// Posted through mHandler, as the server's answer is.
	        	mHandler.post(new Runnable() {
					@Override
					public void run() {
						Log.e(getClass().getName(), e.toString());
						// Errors of other types are wrapped as an unexpected RetrofitError so that
						// ErrorResponseUtil receives one type.
						RetrofitError error = e instanceof RetrofitError ? (RetrofitError) e
								: RetrofitError.unexpectedError(null, e);
						if (error != null) {
							responseCallback.onError(ErrorResponseUtil.getMessageFromErrorResponse(error));
						}
					}
	        	});
	        }

	        @Override
	        public void onNext(final Profile profile) {
	        	mHandler.post(new Runnable() {
					@Override
					public void run() {
						responseCallback.onProfileReceived(profile);
					}
				});
	        }
			
		});
		
		RestAdapter restAdapter = RestAdapterFactory.createJsonApiAdapter();
		final ProfileInterface profileInterface = restAdapter.create(ProfileInterface.class);
		try {
			String registrationId = PushNotificationsUtil.getRegistrationId(FriiViiApplication.getInstance());
            Observable<Profile> observableResult;
            // An empty registration id selects the token-only request. Any other id is sent as
            // android_reg_id next to the auth token.
            if (registrationId.isEmpty()) {
                observableResult = profileInterface.getProfile(
                        FriiViiApplication.getInstance().getAuthenticationToken());
            } else {
                observableResult = profileInterface.getProfile(
                        FriiViiApplication.getInstance().getAuthenticationToken(),
                        registrationId);
            }

            // subscribeOn(io) makes the HTTP call and these observer methods run on an io thread,
            // which is why results are posted through mHandler.
            observableResult.subscribeOn(Schedulers.io()).subscribe(new Observer<Profile>() {

                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            e.printStackTrace();
                            RetrofitError error = (RetrofitError) e;
                            if (error != null) {
                                responseCallback.onError(ErrorResponseUtil.getMessageFromErrorResponse(error));
                            }
                        }
                    });
                }

                @Override
                public void onNext(final Profile profile) {
                    // Forcing id 1 makes saveProfile store the server copy under the same id that
                    // the cached read queries, so the next getProfile delivers it first.
                    profile.setId(1);
                    try {
                        // The database write happens on the io thread before posting. If it
                        // throws, the caller still receives the profile and only the cache stays
                        // stale.
                        mDbHelper.saveProfile(profile);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            responseCallback.onProfileReceived(profile);
                        }
                    });
                }

            });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void updateProfile(final Profile profile, ClubMembership[] memerships, ResponseCallback responseCallback) {
		this.responseCallback = responseCallback;
		// Local save of the edited profile. It emits no values and nothing waits on it.
		Observable<Profile> result = Observable.create(new Observable.OnSubscribe<Profile>() {
			@Override
            public void call(Subscriber<? super Profile> observer) {
				try {
					mDbHelper.saveProfile(profile);
				} catch (SQLException e) {
					e.printStackTrace();
				}
            }
        });
		// Runs the save on an io thread, in parallel with the network update below. A failed save
		// is only printed, and the server request is sent regardless.
		result.subscribeOn(Schedulers.io()).subscribe();
		createProfileUpdateCallback();
		RestAdapter restAdapter = RestAdapterFactory.createJsonApiAdapter();
		final ProfileInterface profileInterface = restAdapter.create(ProfileInterface.class);
		try {
			TypedFile file = null;
			// With no image path the file part stays null. Otherwise the path is sent as a JPEG
			// file.
			if (profile.getImage() != null) {
				file = new TypedFile("image/jpeg", new File(profile.getImage()));
			}
			profileInterface.updateProfile(
				FriiViiApplication.getInstance().getAuthenticationToken(),
				profile.getFirstName(), profile.getLastName(), profile.getEmail(), profile.getPhone(), profile.getBirthday(), file, memerships, mProfileUpdateCallback);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void changePassword(String currentPassword, String newPassword, String passwordConfirmation, ResponseCallback responseCallback) {
		this.responseCallback = responseCallback;
		createProfileUpdateCallback();
		RestAdapter restAdapter = RestAdapterFactory.createJsonApiAdapter();
		final ProfileInterface profileInterface = restAdapter.create(ProfileInterface.class);
		try {
			 profileInterface.changePassword(FriiViiApplication.getInstance().getAuthenticationToken(),
					 						currentPassword,
					 						newPassword,
                             				passwordConfirmation,
                             				mProfileUpdateCallback);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void createProfile(Profile profile, String password, String passwordConfirmation, ClubMembership[] memberships, ResponseCallback responseCallback) {
		this.responseCallback = responseCallback;
		createProfileCreateCallback();
		RestAdapter restAdapter = RestAdapterFactory.createJsonApiAdapter();
		final ProfileInterface profileInterface = restAdapter.create(ProfileInterface.class);
		// Converts the display form to the server form, e.g. "05 Mar 1990" becomes "05-03-1990".
		// MMM month names follow the device's default locale.
		SimpleDateFormat inputDateFormat = new SimpleDateFormat("dd MMM yyyy");
		SimpleDateFormat outputDateFormat = new SimpleDateFormat("dd-MM-yyyy");
		String dateOfBirth = null;
		try {
			dateOfBirth = outputDateFormat.format(inputDateFormat.parse(profile.getBirthday()));
		} catch (ParseException e1) {
			// If parsing fails, dateOfBirth stays null and the create request is still sent with
			// that value.
			e1.printStackTrace();
		}
		try {
			TypedFile file = null;
			if (profile.getImage() != null) {
				file = new TypedFile("image/jpeg", new File(profile.getImage()));
			}
			profileInterface.createProfile(
				profile.getFirstName(), profile.getLastName(), profile.getEmail(), 
				profile.getPhone(), dateOfBirth, password, 
				passwordConfirmation, file, memberships, mProfileCreateCallback);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Retrofit 1 delivers Callback results on Android's main thread. These callbacks therefore
	 * forward directly to responseCallback, read at answer time, without the handler that
	 * getProfile uses.
	 */
	private void createProfileUpdateCallback() {
		mProfileUpdateCallback = new Callback<Void>() {
			@Override
			public void success(Void aVoid, Response response) {
				responseCallback.onProfileUpdated();
			}
			
		    @Override
		    public void failure(RetrofitError retrofitError) {
		        Log.e(getClass().getName(), retrofitError.toString());
		        NetworkUtils.logNetworkError(getClass().getName(), retrofitError);
		        responseCallback.onError(ErrorResponseUtil.getMessageFromErrorResponse(retrofitError));
		    }
		};
	}
	
	/**
	 * The created Profile is handed to the caller as the server returns it. Unlike the result of
	 * getProfile, it is not written to the local cache.
	 */
	private void createProfileCreateCallback() {
		mProfileCreateCallback = new Callback<Profile>() {
		    @Override
		    public void success(Profile profile, Response response) {
		    	responseCallback.onProfileCreated(profile);
		    }
		
		    @Override
		    public void failure(RetrofitError retrofitError) {
		        Log.e(getClass().getName(), retrofitError.toString());
		        NetworkUtils.logNetworkError(getClass().getName(), retrofitError);
		        responseCallback.onError(ErrorResponseUtil.getMessageFromErrorResponse(retrofitError));
		    }
		};
	}

	public interface PasswordResetResponseCallback extends BaseNetworkCallback {
		void onPasswordReseted();
	}

	/**
	 * Uses the caller's callback directly and never touches responseCallback, so it can run
	 * alongside the profile methods.
	 */
	public void resetPassword(String email, final PasswordResetResponseCallback cb) {
		RestAdapter restAdapter = RestAdapterFactory.createJsonApiAdapter();
		final ProfileInterface profileInterface = restAdapter.create(ProfileInterface.class);

		profileInterface.resetPassword(email, new Callback<Void>() {
			@Override
			public void success(Void aVoid, Response response) {
				cb.onPasswordReseted();
			}

			@Override
			public void failure(RetrofitError error) {
				cb.onError(ErrorResponseUtil.getMessageFromErrorResponse(error));
			}
		});
	}

    /**
     * Sends the current auth token. As in resetPassword, answers go straight to the given
     * callback.
     */
    public void resendConfirmation(final UserConfirmationResponseCallback callback) {
        RestAdapter restAdapter = RestAdapterFactory.createJsonApiAdapter();
        final ProfileInterface profileInterface = restAdapter.create(ProfileInterface.class);

        profileInterface.resendConfirmation(FriiViiApplication.getInstance().getAuthenticationToken(),
						new Callback<Void>() {
							@Override
							public void success(Void aVoid, Response response) {
								callback.onConfirmationSent();
							}

							@Override
							public void failure(RetrofitError error) {
								callback.onError(ErrorResponseUtil.getMessageFromErrorResponse(error));
							}
						});
    }
	
	/**
	 * Forwards to the shared responseCallback, so it reports to whichever callback the last
	 * profile method stored.
	 */
	@Override
    public void success(Profile profile, Response response) {
		Log.i("SUCCESS", response.toString());
        responseCallback.onProfileReceived(profile);
    }
	
    @Override
    public void failure(RetrofitError retrofitError) {
    	// Logs the error twice, as text and through NetworkUtils, then forwards the message that
    	// ErrorResponseUtil extracts.
    	Log.e(getClass().getName(), retrofitError.toString());
        NetworkUtils.logNetworkError(getClass().getName(), retrofitError);
        responseCallback.onError(ErrorResponseUtil.getMessageFromErrorResponse(retrofitError));
    }
}
