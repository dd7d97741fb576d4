/*
 * Fills a list with one row per FerfarDetails entry and turns taps on each row's two buttons into
 * a launch of ResultDisplay. getView binds six text fields from the entry at the row's position
 * and stores that position as the tag of both buttons. onClick reads the tag back to find the same
 * entry. The district, taluka and village names given to the constructor stay fixed for the
 * adapter's life and go into every launch, along with the entry's survey and ferfar numbers and a
 * type string chosen by which button was tapped.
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
import com.calsanix.aaplichwadi.ResultDisplay;
import com.calsanix.aaplichwadi.model.FerfarDetails;

import java.util.ArrayList;

public class MaharashtraFerfarAdapter extends BaseAdapter implements View.OnClickListener {
    /**
     * These location names are never shown in rows; they are only copied into the Intent that
     * onClick builds.
     */
    String districtName;
    String talukaName;
    String villageName;
    private Context activity;
    private ArrayList<FerfarDetails> ferfarDetails;
    /** Each adapter inflates its rows with the inflater of the context that it was built with. */
    private LayoutInflater inflater = null;

    /**
     * activity must not be null, because the inflater is fetched from it here; the list is stored
     * as passed, not copied.
     */
    public MaharashtraFerfarAdapter(Context activity, ArrayList<FerfarDetails> ferfarDetails, String distName, String talName, String vilName) {
        this.activity = activity;
        this.ferfarDetails = ferfarDetails;
        this.districtName = distName;
        this.talukaName = talName;
        this.villageName = vilName;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return ferfarDetails.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than the FerfarDetails entry, so getItem yields an
        // Integer index, and getItemId gives the same number as a long.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View row;
        // A recycled row is reused as it is, but every text field and both tags are overwritten
        // below, so nothing from the row's previous position survives.
        row = (convertView == null) ? inflater.inflate(R.layout.ferfar_notice_item, null) : convertView;
        TextView regNumberView = row.findViewById(R.id.registration_number);
        TextView ferfarNumberView = row.findViewById(R.id.ferfar_number);
        TextView ferfarTypeView = row.findViewById(R.id.ferfar_type);
        TextView ferfarDateView = row.findViewById(R.id.ferfar_date);
        TextView ferfarEndDateView = row.findViewById(R.id.ferfar_end_date);
        TextView ferfarSurveyView = row.findViewById(R.id.farfar_survey);
        Button seeNotice = row.findViewById(R.id.see_notice);
        Button seeStatus = row.findViewById(R.id.see_status);
        regNumberView.setText(ferfarDetails.get(position).getApplicationNumber());
        ferfarNumberView.setText(ferfarDetails.get(position).getFerfarNumber());
        ferfarTypeView.setText(ferfarDetails.get(position).getFerfarType());
        ferfarDateView.setText(ferfarDetails.get(position).getFerfarDate());
        ferfarEndDateView.setText(ferfarDetails.get(position).getNoticeDate());
        ferfarSurveyView.setText(ferfarDetails.get(position).getSurveyGutNumber());
        // The tag is the only link from a button back to its entry; onClick casts it to Integer,
        // so it has to be set on every bind, including recycled rows.
        seeNotice.setTag(position);
        seeNotice.setOnClickListener(this);
        seeStatus.setTag(position);
        seeStatus.setOnClickListener(this);
        return row;
    }

    @Override
    public void onClick(View view) {
        // Unboxes the position stored in getView and uses it as an index into the same list.
        int position = (Integer) view.getTag();
        String menuOption = null;
        // Only the two button ids are handled; any other view leaves menuOption null, and the
        // click then does nothing.
        switch (view.getId()) {
            case R.id.see_notice:
                // The resource text itself becomes the "type" extra, so the receiving screen tells
                // notice from status by this string.
                menuOption = activity.getResources().getString(R.string.see_ferfar_notice);
                break;
            case R.id.see_status:
                menuOption = activity.getResources().getString(R.string.see_ferfar_status);
                break;
        }

        if (menuOption != null) {
            // The bundle keys below are how ResultDisplay looks up each value, so a renamed key
            // here no longer matches on the reading side.
            Intent intent = new Intent(activity, ResultDisplay.class);
            Bundle bundle = new Bundle();
            bundle.putString("districtName", districtName);
            bundle.putString("talukaName", talukaName);
            bundle.putString("villageName", villageName);
            bundle.putString("surveyNo", ferfarDetails.get(position).getSurveyGutNumber());
            bundle.putString("ferfarNo", ferfarDetails.get(position).getFerfarNumber());
            bundle.putString("type", menuOption);
            intent.putExtras(bundle);
            activity.startActivity(intent);
        }
    }


}
