/*
 * Lists PropertyCard regions in zone_item rows and, on a tap, asks the hosting MainFragment to
 * load districts for that region instead of starting an activity. getView tags each row with its
 * position. onClick reads the tag, stores the region name in CommonData.Maharashtra.region and
 * passes the region code and name to getPropertyCardDistrict. The fragment given to the
 * constructor must be a MainFragment, because onClick casts it.
 */
package com.calsanix.aaplichwadi.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calsanix.aaplichwadi.R;
import com.calsanix.aaplichwadi.fragment.MainFragment;
import com.calsanix.aaplichwadi.model.PropertyCard;
import com.calsanix.aaplichwadi.util.CommonData;

import java.util.ArrayList;

public class PropertyRegionAdapter extends BaseAdapter implements View.OnClickListener {
    Fragment fragment;
    private Context activity;
    private ArrayList<PropertyCard> regions;
    private LayoutInflater inflater = null;

    public PropertyRegionAdapter(Context activity, Fragment fragment, ArrayList<PropertyCard> regions) {
        this.activity = activity;
        this.fragment = fragment;
        this.regions = regions;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return regions.size();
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
        zoneName.setText(regions.get(position).getRegionname());
        // Title and details both show the region name, so a region "abc" appears as abc above
        // "(abc)".
        zoneDetails.setText("(" + regions.get(position).getRegionname() + ")");
        row.setTag(position);
        row.setOnClickListener(this);
        return row;
    }

    @Override
    public void onClick(View view) {
        int position = (Integer) view.getTag();
        String regionName = regions.get(position).getRegionname();
        String regionCode = regions.get(position).getRegioncode();
        // Written before the fragment call, so getPropertyCardDistrict already finds this region
        // in CommonData.
        CommonData.Maharashtra.region = regions.get(position).getRegionname();
        ((MainFragment) fragment).getPropertyCardDistrict(regionCode, regionName);
    }
}
