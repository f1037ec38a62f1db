package com.bradevo.gpsst.speedometer;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.activeandroid.query.Select;
import com.bradevo.gpsst.R;
import com.bradevo.gpsst.utils.AppManager;
import com.bradevo.gpsst.utils.UnitConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The speedometer's saved trips; a tap opens the trip's detail.
 */
public class SMMainActivity extends AppCompatActivity {
    private final List<Trip> trips = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sm_activity_main);

        ListView listTrips = findViewById(R.id.listTrips);
        listTrips.setEmptyView(findViewById(R.id.txtNoTrips));
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        listTrips.setAdapter(adapter);
        listTrips.setOnItemClickListener((parent, view, position, id) ->
                startActivity(new Intent(this, SMLibItemDetailActivity.class).putExtra("id", (long) trips.get(position).getId())));
    }

    @Override
    protected void onResume() {
        super.onResume();
        trips.clear();
        trips.addAll(new Select().from(Trip.class).execute());
        adapter.clear();
        boolean metric = AppManager.getInstance().isMetric;
        for (Trip trip : trips) {
            adapter.add(String.format(Locale.US, "%s   %.2f %s", trip.timeElapsed,
                    metric ? UnitConverter.meterToKm(trip.distanceInMeters) : UnitConverter.meterToMiles(trip.distanceInMeters), metric ? "KM" : "MIL"));
        }
    }
}
