/*
 * Shows one offer, read from the local database by the id passed in the fragment arguments, and
 * lets the user redeem it. onCreateView loads the offer and draws its fields and partner units.
 * Tapping a unit asks for confirmation and then opens it on a map. The use button starts a QR
 * scan, and a QR result is kept in mQrCode behind a confirmation dialog. Confirming sends the
 * offer, code and membership to ValidateOfferService. Both service callbacks stop the spinner,
 * reload the offer from the database and redraw, so the validation area hides once the stored
 * offer has a use time.
 */
package no.almetia.friivii.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import no.almetia.friivii.app.R;
import no.almetia.friivii.db.DatabaseHelper;
import no.almetia.friivii.db.DatabaseHelperFactory;
import no.almetia.friivii.models.Offer;
import no.almetia.friivii.models.PartnerUnit;
import no.almetia.friivii.services.ValidateOfferService;
import no.almetia.friivii.utils.DialogUtils;
import no.almetia.friivii.utils.MapUtils;
import no.almetia.friivii.views.PartnerUnitView;

public class OfferDetailsFragment extends FriiViiBaseFragment implements
		PartnerUnitView.OnLinkClickListener, View.OnClickListener, ValidateOfferService.ResponseCallback {
	// keys
	private static final String KEY_OFFER_ID = "KEY_OFFER_ID";
	/**
	 * Compared with the scanner's result-format extra. Only results in this format go on to
	 * validation.
	 */
	private static final String QR_CODE_FORMAT = "QR_CODE";
	/**
	 * Passed to startActivityForResult and checked in onActivityResult to recognise the scanner's
	 * reply.
	 */
	private static final int REQUEST_CODE_QR_SCAN = 0;

	// members
	private LinearLayout mPartnersLayout;
	private int mOfferId;
	/**
	 * Stays null until the database returns a row, and every redraw is skipped while it is null.
	 */
	private Offer mOffer;
	private View mRootView;
	/**
	 * Set from the scan result and sent with the validation request, so it must be filled before
	 * processOfferValidation runs.
	 */
	private String mQrCode;
	/**
	 * Shown only while the offer has no use time, which hides the use button for offers already
	 * redeemed.
	 */
	private View mValidateOfferContainer;
	/**
	 * Shared listener that only closes the dialog. It serves as the negative button of the
	 * validation dialog.
	 */
	private DialogInterface.OnClickListener mDialogDismissOnClickListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	};

	/**
	 * The id travels in the arguments bundle, which Android restores when it recreates the
	 * fragment, and onCreateView reads it back from there.
	 */
	public static Fragment newInstance(int offerId) {
		Fragment fragment = new OfferDetailsFragment();
		Bundle bundle = new Bundle();
		bundle.putInt(KEY_OFFER_ID, offerId);
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * Takes the first offer whose "id" column matches mOfferId. On an empty result or an
	 * SQLException, mOffer keeps its previous value, so a reload after validation never blanks an
	 * offer already shown.
	 */
	private void getOfferFromDb() {
		DatabaseHelper databaseHelper = DatabaseHelperFactory.getHelper();
		try {
			List<Offer> offersList = databaseHelper.getOfferDao().queryForEq("id", mOfferId);
			if (!offersList.isEmpty()) {
				mOffer = offersList.get(0);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_offer_details,
				container, false);
		mRootView = rootView;
		// Falls back to 0 when no id argument is present.
		mOfferId = getArguments().getInt(KEY_OFFER_ID, 0);
		// Must run before updateOfferDetails below, and the two containers must be looked up
		// first, because the redraw uses mOffer, mValidateOfferContainer and mPartnersLayout.
		getOfferFromDb();
		mPartnersLayout = (LinearLayout) rootView.findViewById(R.id.offer_partners_list);
		mValidateOfferContainer = rootView.findViewById(R.id.offer_validate_container);
		Button use = (Button) rootView.findViewById(R.id.offer_button_use);
		use.setOnClickListener(this);
		updateOfferDetails();
		return rootView;
	}

	private void updateOfferDetails() {
		if (mOffer != null && mRootView != null) {
			ImageView imageView = (ImageView) mRootView.findViewById(R.id.offer_image);
			Picasso.with(getActivity()).load(mOffer.getImageUrl()).into(imageView);
			// A null or empty use time means the offer is unused, so the validation area shows.
			// Any other value hides it.
			if (mOffer.getUsedAt() == null || mOffer.getUsedAt().isEmpty()) {
				mValidateOfferContainer.setVisibility(View.VISIBLE);
			} else {
				mValidateOfferContainer.setVisibility(View.GONE);
			}
			setTextViewText(R.id.offer_title, mOffer.getTitle());
			setTextViewText(R.id.offer_partner_name, mOffer.getPartnerName());
			setTextViewText(R.id.offer_price, mOffer.getKickbackPrice());
			// Five parts joined by single spaces. For example, kickback "50" and club "X" give "50
			// <currency> <transfer to> X <per deal>", where each bracket is a string resource.
			String priceDescription = String.format("%s %s %s %s %s", mOffer.getKickbackPrice(), getString(R.string.offer_details_currency), getString(R.string.offer_details_transfer_to), mOffer.getClubName(), getString(R.string.offer_details_per_deal));
			setTextViewText(R.id.offer_price_description, priceDescription);
			setTextViewText(R.id.offer_description, mOffer.getInfo());
			setTextViewText(R.id.offer_valid_date, mOffer.getValidTill());
			View container = mRootView.findViewById(R.id.offer_where_to_use_container);
			if (mOffer.getPartnerUnits() != null && !mOffer.getPartnerUnits().isEmpty()) {
				// Old rows are cleared first, so repeated redraws after validation don't stack
				// duplicate unit views.
				mPartnersLayout.removeAllViews();
				ArrayList<PartnerUnit> list = new ArrayList<PartnerUnit>();
				list.addAll(mOffer.getPartnerUnits());
				for (int i=0; i < list.size(); i++){
					PartnerUnitView partnerUnit = new PartnerUnitView(getActivity());
					partnerUnit.setPartnerUnit(list.get(i));
					// Each row reports taps back through onPartnerUnitClicked.
					partnerUnit.setListener(this);
					mPartnersLayout.addView(partnerUnit);
				}
				container.setVisibility(View.VISIBLE);
			} else {
				container.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Does nothing when the root view or the view with that id is missing.
	 */
	private void setTextViewText(int resId, String text) {
		if (mRootView != null) {
			TextView textView = (TextView) mRootView.findViewById(resId);
			if (textView != null) {
				textView.setText(text);
			}
		}
	}

	@Override
	public boolean isSideMenuToggleEnabled() {
		return false;
	}

	@Override
	public String getTitle() {
		// Empty while no offer has been loaded.
		return mOffer != null ? mOffer.getTitle() : "";
	}

	@Override
	public void onPartnerUnitClicked(PartnerUnit partnerUnit) {
		showOpenWithMapDialog(partnerUnit);
	}
	
	/**
	 * Hands the unit's name and its latitude and longitude strings to MapUtils. A null unit is
	 * ignored.
	 */
	private void showUnitOnMap(PartnerUnit partnerUnit) {
		if (partnerUnit != null) {
			String latitude = partnerUnit.getLatitude();
			String longitude = partnerUnit.getLongitude();
			MapUtils.showItemOnMap(this, partnerUnit.getName(), latitude, longitude);
		}
	}

	/**
	 * OK closes the dialog and then opens the map. Cancel or back only closes it.
	 */
	private void showOpenWithMapDialog(final PartnerUnit partnerUnit) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.dialog_show_on_map_title))
			   .setMessage(R.string.dialog_show_on_map_message)
			   .setCancelable(true)
			   .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					showUnitOnMap(partnerUnit);
				}
			   })
			   .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			   });
		builder.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.offer_button_use:
			launchOfferValidation();
			break;
		default:
			break;
		}
	}

	private void launchOfferValidation() {
		// Starts an external scanner activity by its intent action, limited to QR mode. Its answer
		// arrives in onActivityResult under REQUEST_CODE_QR_SCAN.
		Intent intent = new Intent("com.google.zxing.client.android.SCAN");
		intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
		startActivityForResult(intent, REQUEST_CODE_QR_SCAN);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_QR_SCAN) {
			if (resultCode == Activity.RESULT_OK) {
				String format = data.getStringExtra("SCAN_RESULT_FORMAT");
				// Results in any other format are dropped without a message.
				if (format.equals(QR_CODE_FORMAT)) {
					mQrCode = data.getStringExtra("SCAN_RESULT");
					showValidateOfferDialog();
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				// Only a cancel shows feedback. Other result codes do nothing.
				Toast.makeText(getActivity(), getString(R.string.validate_offer_canceled), Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void showValidateOfferDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.validate_offer_title))
			   .setPositiveButton(R.string.validate_offer_button_positive, new DialogInterface.OnClickListener() {
				
					@Override
					public void onClick(DialogInterface dialog, int which) {
						processOfferValidation();
					}
				})
			   .setNegativeButton(R.string.validate_offer_button_negative, mDialogDismissOnClickListener);
		// The title and club come from mOffer, which was loaded when the view was created.
		String message = String.format("%s %s %s %s", mOffer.getTitle(), getString(R.string.validate_offer_for), mOffer.getClubName(), getString(R.string.validate_offer_club_members));
		builder.setMessage(message).show();
	}
	
	private void processOfferValidation() {
		// This spinner is turned off again in onOfferValidated or onError.
		getActivity().setProgressBarIndeterminateVisibility(true);
		ValidateOfferService.getInstance().validateOffer(mOffer.getId(), mQrCode, mOffer.getMembershipId(), this);
	}

	@Override
	public void onOfferValidated(Offer offer) {
		// Dropped when the screen has left; the service has stored the use already.
		if (getActivity() == null) {
			return;
		}
		// The dialog text uses the offer returned by the service, while the screen itself is
		// redrawn from the database copy reloaded below.
		showValidationSuccessfulDialog(offer);
		getActivity().setProgressBarIndeterminateVisibility(false);
		getOfferFromDb();
		updateOfferDetails();
	}
	
	private void showValidationSuccessfulDialog(Offer offer) {
		String kickbackPrice = null;
		String partnerName = null;
		if (offer != null) {
			kickbackPrice = offer.getKickbackPrice();
			partnerName = offer.getPartnerName();
		}
		String message = null;
		// Falls back to the general message when the offer or either field is null. Otherwise a
		// sentence is built, e.g. "<start> Shop <middle> 50 <end>".
		if (kickbackPrice == null || partnerName == null) {
			message = getString(R.string.validate_offer_successful_general);
		} else {
			message = String.format("%s %s %s %s %s", getString(R.string.validate_offer_successful_start), partnerName, getString(R.string.validate_offer_successful_middle), kickbackPrice, getString(R.string.validate_offer_successful_end));
		}
		DialogUtils.showAlertDialogWithOkButton(getActivity(), R.string.success, message);
	}
	
	@Override
	public void onError(String errorMessage) {
		// The base class handles the error before the check for a detached screen.
		super.onError(errorMessage);
		// Nothing is redrawn once the screen has left.
		if (getActivity() == null) {
			return;
		}
		getActivity().setProgressBarIndeterminateVisibility(false);
		// Reloading after a failure shows whatever use state the database now holds.
		getOfferFromDb();
		updateOfferDetails();
	}
}
