/*
 * Binds PropertyCardDetails entries to pc_item rows and opens ResultDisplayForPC for the entry
 * whose button is tapped. getView writes seven text fields and tags the single button with the row
 * position. onClick reads that position back and bundles the entry's aavak, bhu and ferfar numbers
 * with the district, office and village names fixed at construction. Apart from those names and
 * the list, the methods share no state.
 */
package com.calsanix.aaplichwadi.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.calsanix.aaplichwadi.R;
import com.calsanix.aaplichwadi.ResultDisplayForPC;
import com.calsanix.aaplichwadi.model.PropertyCardDetails;

import java.util.ArrayList;

public class MaharashtraPCAdapter extends BaseAdapter implements View.OnClickListener {
    String districtName;
    /**
     * Never displayed; onClick sends it under the "officeName" key.
     */
    String officeName;
    String villageName;
    private LayoutInflater inflater = null;
    private Context activity;
    private ArrayList<PropertyCardDetails> propertyCardDetails;

    /**
     * activity must be non-null, because the inflater is obtained from it; pcDetails is kept as
     * passed.
     */
    public MaharashtraPCAdapter(Context activity, ArrayList<PropertyCardDetails> pcDetails, String distName, String offName, String vilName) {
        this.activity = activity;
        this.propertyCardDetails = pcDetails;
        this.districtName = distName;
        this.officeName = offName;
        this.villageName = vilName;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return propertyCardDetails.size();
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
        // Recycled rows are reused, and all seven fields and the tag are rewritten for the new
        // position.
        row = (convertView == null) ? inflater.inflate(R.layout.pc_item, null) : convertView;
        TextView regNumberView = row.findViewById(R.id.registration_number);
        TextView aavakNumberView = row.findViewById(R.id.aavak_number);
        TextView ferfarNumberView = row.findViewById(R.id.ferfar_number);
        TextView ferfarTypeView = row.findViewById(R.id.ferfar_type);
        TextView ferfarDateView = row.findViewById(R.id.ferfar_date);
        TextView ferfarEndDateView = row.findViewById(R.id.ferfar_end_date);
        // The survey field shows the bhu number, and onClick sends that same value as "surveyNo",
        // so the next screen gets the number the row displayed.
        TextView ferfarSurveyView = row.findViewById(R.id.farfar_survey);
        Button seeNotice = row.findViewById(R.id.see_notice);

        regNumberView.setText(propertyCardDetails.get(position).getApplicationNumber());
        aavakNumberView.setText(propertyCardDetails.get(position).getAavakNumber());
        ferfarNumberView.setText(propertyCardDetails.get(position).getFerfarNumber());
        ferfarTypeView.setText(propertyCardDetails.get(position).getFerfarType());
        ferfarDateView.setText(propertyCardDetails.get(position).getFerfarDate());
        // The end-date field is filled from getLastDate.
        ferfarEndDateView.setText(propertyCardDetails.get(position).getLastDate());
        ferfarSurveyView.setText(propertyCardDetails.get(position).getBhuNumber());
        seeNotice.setTag(position);
        seeNotice.setOnClickListener(this);

        return row;
    }

    @Override
    public void onClick(View view) {
        // Only see_notice buttons are wired to this listener, so there is no id check, and every
        // tap launches the activity for the tagged position.
        int position = (Integer) view.getTag();
        Intent intent = new Intent(activity, ResultDisplayForPC.class);
        Bundle bundle = new Bundle();
        // ResultDisplayForPC looks up these six string extras by their key names, so the keys have
        // to match on both sides.
        bundle.putString("aavakNumber", propertyCardDetails.get(position).getAavakNumber());
        bundle.putString("districtName", districtName);
        bundle.putString("officeName", officeName);
        bundle.putString("villageName", villageName);
        bundle.putString("surveyNo", propertyCardDetails.get(position).getBhuNumber());
        bundle.putString("ferfarNo", propertyCardDetails.get(position).getFerfarNumber());
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }
}
