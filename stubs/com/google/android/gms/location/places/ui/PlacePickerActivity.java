/*
 * Stand-in activity for Play services' place picker: latitude and longitude fields (android.R.id.text1
 * and text2), filled from the platform LocationManager's last known location when the location
 * permission is granted. OK (android.R.id.button1) returns the place for PlacePicker.getPlace; Cancel
 * (android.R.id.button2) and Back return RESULT_CANCELED. Views are built in code, with no app
 * resources.
 */
package com.google.android.gms.location.places.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.gms.location.FusedLocationProviderApi;

public class PlacePickerActivity extends Activity {
    private EditText mLatitude;
    private EditText mLongitude;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Pick a place");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        mLatitude = addCoordinateField(layout, android.R.id.text1, "Latitude");
        mLongitude = addCoordinateField(layout, android.R.id.text2, "Longitude");

        LinearLayout buttons = new LinearLayout(this);
        Button cancel = new Button(this);
        cancel.setId(android.R.id.button2);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        buttons.addView(cancel);
        Button ok = new Button(this);
        ok.setId(android.R.id.button1);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirm();
            }
        });
        buttons.addView(ok);
        layout.addView(buttons);
        setContentView(layout);

        if (savedInstanceState == null
                && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Location location = FusedLocationProviderApi.getLastKnownLocation(this);
            if (location != null) {
                mLatitude.setText(String.valueOf(location.getLatitude()));
                mLongitude.setText(String.valueOf(location.getLongitude()));
            }
        }
    }

    private EditText addCoordinateField(LinearLayout layout, int id, String hint) {
        EditText field = new EditText(this);
        field.setId(id);
        field.setHint(hint);
        field.setSingleLine(true);
        field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                | InputType.TYPE_NUMBER_FLAG_SIGNED);
        layout.addView(field);
        return field;
    }

    private void confirm() {
        Double latitude = readCoordinate(mLatitude, 90.0d);
        Double longitude = readCoordinate(mLongitude, 180.0d);
        if (latitude == null || longitude == null) {
            return;
        }
        // Only latitude and longitude go back, so the place from PlacePicker.getPlace offers
        // nothing beyond getLatLng, unlike Play services' picker, whose place also has a name and
        // address.
        Intent data = new Intent();
        data.putExtra(PlacePicker.EXTRA_LATITUDE, latitude);
        data.putExtra(PlacePicker.EXTRA_LONGITUDE, longitude);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * The field's number, or null (with an error shown on the field) when it is not a number within
     * -limit..limit.
     */
    private Double readCoordinate(EditText field, double limit) {
        try {
            double value = Double.parseDouble(field.getText().toString().trim());
            if (value >= -limit && value <= limit) {
                return value;
            }
        } catch (NumberFormatException e) {
            // shown as an error below
        }
        field.setError("Enter a number from " + (-limit) + " to " + limit);
        return null;
    }
}
