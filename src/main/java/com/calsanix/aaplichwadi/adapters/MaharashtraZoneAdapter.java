/*
 * Lists MHZone entries as zone_item rows and, when a row is tapped, opens the next screen for that
 * zone. The whole row is the click target, tagged with its position in getView. onClick records
 * the zone's English name in the shared CommonData.Maharashtra.region. It then picks the target
 * class from CommonData.selectedOption and passes the zone id, the zone name and its district list
 * in the extras.
 */
package com.calsanix.aaplichwadi.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calsanix.aaplichwadi.R;
import com.calsanix.aaplichwadi.fragment.SecondScreen;
import com.calsanix.aaplichwadi.fragment.SecondScreenEMojni;
import com.calsanix.aaplichwadi.model.MHDistrict;
import com.calsanix.aaplichwadi.model.MHZone;
import com.calsanix.aaplichwadi.util.CommonData;

import java.util.ArrayList;

public class MaharashtraZoneAdapter extends BaseAdapter implements View.OnClickListener {
    Fragment fragment;
    private Context activity;
    private ArrayList<MHZone> zones;
    private LayoutInflater inflater = null;

    public MaharashtraZoneAdapter(Context activity, Fragment fragment, ArrayList<MHZone> zones) {
        this.activity = activity;
        this.fragment = fragment;
        this.zones = zones;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return zones.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View row;
        row = (convertView == null) ? inflater.inflate(R.layout.zone_item, null) : convertView;
        TextView zoneName = row.findViewById(R.id.zone_title);
        TextView zoneDetails = row.findViewById(R.id.zone_details);
        zoneName.setText(zones.get(position).getZoneName());
        // String concatenation wraps the details in parentheses, so "abc" is shown as "(abc)" and
        // a null value as "(null)".
        zoneDetails.setText("(" + zones.get(position).getZoneDetails() + ")");
        // Tag and listener go on the whole row, so a tap anywhere on it reaches onClick with this
        // position.
        row.setTag(position);
        row.setOnClickListener(this);
        return row;
    }

    @Override
    public void onClick(View view) {
        int position = (Integer) view.getTag();
        String zoneName = zones.get(position).getZoneName();
        // The int id goes into the bundle as a string, so an id of 3 is sent as "3".
        String zoneId = Integer.toString(zones.get(position).getId());
        ArrayList<MHDistrict> districts = zones.get(position).getDistricts();
        // Stores the English zone name globally before the launch, while the bundle carries
        // getZoneName; the next screen can read either.
        CommonData.Maharashtra.region = zones.get(position).getZoneNameEnglish();
        Intent intent = null;
        // FERFAR opens SecondScreen, and MOJNI opens SecondScreenEMojni.
        switch (CommonData.selectedOption) {
            case FERFAR:
                intent = new Intent(activity, SecondScreen.class);
                break;
            case MOJNI:
                intent = new Intent(activity, SecondScreenEMojni.class);
                break;

        }
        Bundle bundle = new Bundle();
        bundle.putString("zoneId", zoneId);
        bundle.putString("zoneName", zoneName);
        bundle.putSerializable("districts", districts);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }
}
