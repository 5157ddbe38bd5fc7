package no.almetia.friivii.utils;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;

public class MapUtils {

    public static void showItemOnMap(Fragment fragment, String venueTitle, String latitude, String longitude) {
        // The query form places a labelled pin at latitude,longitude. The title is encoded, so
        // an ampersand, hash or question mark in it stays part of the label.
        final String dataURIFormat = "geo:0,0?q=%s,%s (%s)";
        String dataURI = String.format(dataURIFormat, latitude, longitude, Uri.encode(venueTitle));
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(dataURI));
        fragment.startActivity(intent);
    }

}
