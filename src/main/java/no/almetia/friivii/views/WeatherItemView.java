/*
 * Shows one forecast entry for an event, with the day label, sky icon, precipitation, temperature
 * and wind, hiding parts that have nothing to show. It also shows a logo that opens the weather
 * website once the user confirms in a dialog. setData binds the item and the event, and the
 * event's location name, when present, turns that link into a location search. The dayNumber
 * argument decides whether the date label shows and whether the logo shows.
 */
package no.almetia.friivii.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import no.almetia.friivii.app.R;
import no.almetia.friivii.models.Event;
import no.almetia.friivii.models.WeatherItem;
import no.almetia.friivii.utils.DateUtil;

public class WeatherItemView extends LinearLayout implements View.OnClickListener {

	private TextView mWeatherTemperature;
	private ImageView mWeatherWindIcon;
	private TextView mWeatherWindSpeed;
	private TextView mWeatherDay;
	private ImageView mWeatherSkyCondition;
	private TextView mWeatherPrecipitation;

	private WeatherItem mWeatherItem;

	private View mIconYr;

	private Event mEvent;

	public WeatherItemView(Context context) {
		super(context);
		init();
	}

	public WeatherItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public WeatherItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		inflate(getContext(), R.layout.list_weather_item, this);

		mWeatherDay = (TextView) findViewById(R.id.weather_item_day);
		mWeatherSkyCondition = (ImageView) findViewById(R.id.weather_item_sky_condition);
		mWeatherPrecipitation = (TextView) findViewById(R.id.weather_item_precipitation);
		mWeatherTemperature = (TextView) findViewById(R.id.weather_item_temperature);
		mWeatherWindIcon = (ImageView) findViewById(R.id.weather_item_wind_icon);
		mWeatherWindSpeed = (TextView) findViewById(R.id.weather_item_wind_speed);

		// Only the logo is clickable; onClick still checks its id before opening the dialog.
		mIconYr = findViewById(R.id.weather_item_yr);
		mIconYr.setOnClickListener(this);
	}

	public void setData(WeatherItem weatherItem, Event event, int dayNumber) {
		mWeatherItem = weatherItem;
		mEvent = event;

		Resources resources = getResources();

		// Example: dayNumber 0 hides the date label, while 1 or 2 shows a date string built from
		// the item's start date.
		if (dayNumber > 0) {
			mWeatherDay.setVisibility(View.VISIBLE);
			String dayString = DateUtil.getDateStringMMDD(weatherItem.getStartDate());
			mWeatherDay.setText(dayString);
		} else {
			mWeatherDay.setVisibility(View.GONE);
		}

		int resourceId = mWeatherItem.getSkyConditionResId();
		// A resource id of 0 means there is no icon, so the image is hidden.
		if (resourceId != 0) {
			mWeatherSkyCondition.setVisibility(View.VISIBLE);
			mWeatherSkyCondition.setImageResource(resourceId);

		} else {
			mWeatherSkyCondition.setVisibility(View.GONE);
		}

		// Example: 0.4 rounds to 0 and hides the line, 0.6 rounds to 1 and shows 1 followed by the
		// unit string.
		long rounded = Math.round(weatherItem.getPrecipitation());
		if (rounded > 0) {
			mWeatherPrecipitation.setVisibility(View.VISIBLE);
			mWeatherPrecipitation.setText(String.format("%d %s",
					rounded,
					resources.getString(
							R.string.weather_item_precipitation_unit)));
		} else {
			mWeatherPrecipitation.setVisibility(View.GONE);
		}

		// The format rounds to whole degrees, so 12.6 is shown as 13, followed by a symbol
		// character and C.
		mWeatherTemperature.setText(String.format("%.0f %cC",
				mWeatherItem.getTemperature(),
				(char) 0x00B0));

		if (mWeatherItem.showWindConditions()) {
			mWeatherWindIcon.setVisibility(View.VISIBLE);
			mWeatherWindSpeed.setVisibility(View.VISIBLE);

			mWeatherWindSpeed.setText(String.format("%.0f %s",
					mWeatherItem.getWindSpeed(),
					resources.getString(
							R.string.weather_item_wind_speed_unit)));
		} else {
			mWeatherWindIcon.setVisibility(View.GONE);
			mWeatherWindSpeed.setVisibility(View.GONE);
		}

		// The logo shows for dayNumber 0 and 1 and is hidden from 2 on.
		mIconYr.setVisibility(dayNumber > 1 ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.weather_item_yr) {
			showConfirmNavigateToYrDialog();
		}
	}

	private void showConfirmNavigateToYrDialog() {
		AlertDialog.Builder confirmDialog = new AlertDialog.Builder(getContext());
		// OK opens the site and then dismisses; Cancel only dismisses.
		confirmDialog.setTitle(R.string.weather_navigate_yr_title)
				.setMessage(getResources().getString(R.string.weather_navigate_yr_message))
				.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						navigateToYrWebsite();
						dialog.dismiss();
					}
				})
				.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		confirmDialog.show();
	}

	private void navigateToYrWebsite() {
		// The context is treated as the host activity, which starts the view intent.
		Activity hostActivity = (Activity) getContext();
		if (hostActivity != null) {
			String url = "http://www.yr.no";
			if (mEvent != null) {
				if (mEvent.getEventDetails() != null) {
					String location = mEvent.getEventDetails().getLocationName();
					if (location != null && !location.isEmpty()) {
						// Uri.encode percent-encodes the location, so names with spaces or
						// non-ASCII letters form a valid query value; without a location the
						// site's front page opens.
						url += "/soek/soek.aspx?sted=" + Uri.encode(location);
					}
				}
			}
			// ACTION_VIEW with a web address lets the system choose an app, usually a browser, to
			// open it.
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			hostActivity.startActivity(i);
		}
	}
}
