/*
 * Shows one row per MojniDetails entry, with five text fields and a single button; tapping the
 * button passes the entry's download id to the hosting screen. Unlike the Intent-based adapters,
 * onClick casts the constructor's Activity to SearchResultMojni and calls displayMojni directly,
 * so this adapter works only inside that activity. The button's tag carries the row position from
 * getView to onClick.
 */
package com.calsanix.aaplichwadi.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.calsanix.aaplichwadi.R;
import com.calsanix.aaplichwadi.fragment.SearchResultMojni;
import com.calsanix.aaplichwadi.model.MojniDetails;

import java.util.ArrayList;

public class MaharashtraMojniAdapter extends BaseAdapter implements View.OnClickListener {
    String districtName;
    String talukaName;
    String villageName;
    private Activity activity;
    private ArrayList<MojniDetails> mojniDetails;
    private LayoutInflater inflater = null;

    public MaharashtraMojniAdapter(Activity activity, ArrayList<MojniDetails> mojniDetails, String distName, String talName, String vilName) {
        this.activity = activity;
        this.mojniDetails = mojniDetails;
        this.districtName = distName;
        this.talukaName = talName;
        this.villageName = vilName;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mojniDetails.size();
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
        row = (convertView == null) ? inflater.inflate(R.layout.mojni_notice_item, null) : convertView;
        // The layout's ferfar-named ids hold mojni fields: ferfar_number shows the land owner,
        // ferfar_type the applicant, ferfar_date the registration date and ferfar_end_date the
        // mojni date.
        TextView landOwnerView = row.findViewById(R.id.ferfar_number);
        TextView ferfarTypeView = row.findViewById(R.id.ferfar_type);
        TextView ferfarDateView = row.findViewById(R.id.ferfar_date);
        TextView ferfarEndDateView = row.findViewById(R.id.ferfar_end_date);
        TextView mojniNumberView = row.findViewById(R.id.mojni_number);
        Button seeNotice = row.findViewById(R.id.see_notice);
        landOwnerView.setText(mojniDetails.get(position).getLandOwner());
        ferfarTypeView.setText(mojniDetails.get(position).getApplicantName());
        ferfarDateView.setText(mojniDetails.get(position).getRegistrationDate());
        ferfarEndDateView.setText(mojniDetails.get(position).getMojniDate());
        mojniNumberView.setText(mojniDetails.get(position).getMojniNumber());
        // Rewritten on each bind, so a recycled button points at its new entry when onClick reads
        // it.
        seeNotice.setTag(position);
        seeNotice.setOnClickListener(this);
        return row;
    }

    @Override
    public void onClick(View view) {
        int position = (Integer) view.getTag();
        // Any exception here, such as a ClassCastException when the activity is not a
        // SearchResultMojni, or a failure inside displayMojni, ends as a short toast instead of a
        // crash.
        try {
            SearchResultMojni sr = (SearchResultMojni) activity;
            sr.displayMojni(mojniDetails.get(position).getDownloadId());
        } catch (Exception exe) {
            Toast.makeText(activity, "Error occured while showing Mojni details. Please update us via mail if the error persists.", Toast.LENGTH_SHORT).show();
        }
    }
}
