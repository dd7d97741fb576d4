/*
 * Reports the size of a list of MHDbContent entries to a list view, with getItem and getItemId
 * both returning the position itself. getView returns the view it is given without binding any
 * entry to it, and onClick only reads the position tag.
 */
package com.calsanix.aaplichwadi.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.fragment.app.Fragment;

import com.calsanix.aaplichwadi.model.MHDbContent;

import java.util.ArrayList;

public class MaharashtraSavedAdapter extends BaseAdapter implements View.OnClickListener {

    Fragment fragment;
    private Context activity;
    private ArrayList<MHDbContent> mhDbContent;
    private LayoutInflater inflater = null;

    /**
     * The context must be non-null, because getSystemService is called on it; the list is stored
     * as passed, so getCount follows its current size.
     */
    public MaharashtraSavedAdapter(Context activity, Fragment fragment, ArrayList<MHDbContent> mhDbContent) {
        this.activity = activity;
        this.fragment = fragment;
        this.mhDbContent = mhDbContent;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mhDbContent.size();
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
        return convertView;
    }

    @Override
    public void onClick(View view) {
        int position = (Integer) view.getTag();
    }
}
