/*
 * Shows a partner unit's name and address in an inflated item layout and reports a tap anywhere on
 * the view to an OnLinkClickListener, passing the bound unit.
 */
package no.almetia.friivii.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import no.almetia.friivii.app.R;
import no.almetia.friivii.models.PartnerUnit;

public class PartnerUnitView extends LinearLayout implements View.OnClickListener {

	private TextView mNameTextView;
	private TextView mAddressTextView;
	private OnLinkClickListener mListener;
	private PartnerUnit mPartnerUnit;

	public PartnerUnitView(Context context) {
		super(context);
		init();
	}

	public PartnerUnitView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PartnerUnitView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	protected void init() {
		inflate(getContext(), R.layout.partner_unit_item, this);

		mNameTextView = (TextView) findViewById(R.id.unit_name);
		mAddressTextView = (TextView) findViewById(R.id.unit_address);

		// The whole view is the click target; the two text views get no listener of their own.
		this.setOnClickListener(this);
	}

	public void setPartnerUnit(PartnerUnit partnerUnit) {
		mPartnerUnit = partnerUnit;
		// Calling again replaces both texts and the unit later reported on click.
		mNameTextView.setText(mPartnerUnit.getName());
		mAddressTextView.setText(mPartnerUnit.getAddress());
	}

	public void setListener(OnLinkClickListener listener) {
		mListener = listener;
	}

	@Override
	public void onClick(View v) {
		// Without a listener the tap is ignored; before setPartnerUnit is called the reported unit
		// is null.
		if (mListener != null) {
			mListener.onPartnerUnitClicked(mPartnerUnit);
		}
	}

	public interface OnLinkClickListener {
		void onPartnerUnitClicked(PartnerUnit partnerUnit);
	}
}
