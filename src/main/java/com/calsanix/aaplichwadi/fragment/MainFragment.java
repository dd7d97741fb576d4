/*
 * Builds the home screen: a list of Maharashtra zones, a radio group that switches the list
 * between e-Ferfar zones, e-Mojni zones and property-card regions, a banner ad, and a maintenance
 * banner. Zone lists are parsed with Gson from JSON string resources and handed to updateListView,
 * while district data is fetched through the shared MaharashtraAsyncTasks object. A one-shot
 * Firebase read of the working count and each onResume decide whether the banner is shown. The
 * banner's animated gradient comes from AnimatedColorSpan, whose offset an ObjectAnimator drives
 * through ANIMATED_COLOR_SPAN_FLOAT_PROPERTY.
 */
package com.calsanix.aaplichwadi.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.calsanix.aaplichwadi.HomeActivity;
import com.calsanix.aaplichwadi.R;
import com.calsanix.aaplichwadi.adapters.MaharashtraZoneAdapter;
import com.calsanix.aaplichwadi.adapters.PropertyRegionAdapter;
import com.calsanix.aaplichwadi.asynctask.MaharashtraAsyncTasks;
import com.calsanix.aaplichwadi.model.MHZone;
import com.calsanix.aaplichwadi.model.PropertyCard;
import com.calsanix.aaplichwadi.util.CommonData;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nineoldandroids.animation.FloatEvaluator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.util.Property;

import java.util.ArrayList;

public class MainFragment extends Fragment {


    /**
     * Id of the last radio button acted on; it starts at 0, so the first check of any button with
     * a non-zero id triggers a fetch.
     */
    public int oldSelectedId = 0;
    ProgressBar progressBar;
    Activity activity;
    MaharashtraAsyncTasks maharashtraAsyncTasks;
    AdView adView;
    ListView lv;
    Gson gson = new Gson();
    MaharashtraZoneAdapter maharashtraZoneAdapter;
    ArrayList<MHZone> zones;
    ArrayList<PropertyCard> regions;
    RadioGroup radioGroup;
    FirebaseDatabase rootNode;
    DatabaseReference dbRef;
    AlertDialog alertDialog;
    TextView notWorkingText;
    ObjectAnimator colorSpanAnimator;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_home, container, false);
        final TextView textView = root.findViewById(R.id.section_label);
        rootNode = FirebaseDatabase.getInstance();
        dbRef = rootNode.getReference("working_count");
        // Single read of the entries under "working_count" whose id is 1; the count is then read
        // from the child keyed "1".
        dbRef.orderByChild("id").equalTo(1).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    CommonData.workingCount = dataSnapshot.child("1").child("count").getValue(Integer.class);
                    // A count of 25 or more shows the maintenance banner, since a false argument
                    // means not working; for example, 30 shows it.
                    if (CommonData.workingCount >= 25)
                        updateWorkingInformation(false);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });


        lv = root.findViewById(R.id.zone_list);
        progressBar = root.findViewById(R.id.progressbar);
        activity = getActivity();
        // The host activity must be a HomeActivity, because its coordinatorLayout is passed to the
        // task object; any other host fails this cast.
        maharashtraAsyncTasks = new MaharashtraAsyncTasks(activity, this, ((HomeActivity) activity).coordinatorLayout, progressBar);

        adView = root.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();

        adView.loadAd(adRequest);

        activity.getApplicationContext().getSharedPreferences(CommonData.AAPLI_CHAWADI_PREF, Context.MODE_PRIVATE);
        notWorkingText = root.findViewById(R.id.not_working_text);

        // Keeps the selected option in line with the e-Ferfar list shown by default, before any
        // radio button is touched.
        CommonData.selectedOption = CommonData.OPTION.FERFAR;
        String eFerfar = activity.getResources().getString(R.string.mh_zone_e_ferfar);
        ArrayList<MHZone> zones = gson.fromJson(eFerfar, new TypeToken<ArrayList<MHZone>>() {
        }.getType());
        updateListView(zones);

        radioGroup = root.findViewById(R.id.radioGroup);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                RadioButton rb = radioGroup.findViewById(checkedId);
                if(rb.getText().equals(getActivity().getString(R.string.regarding_ferfar))) {
                    CommonData.selectedOption = CommonData.OPTION.FERFAR;
                    String eFerfar = activity.getResources().getString(R.string.mh_zone_e_ferfar);
                    ArrayList<MHZone> zones = gson.fromJson(eFerfar, new TypeToken<ArrayList<MHZone>>() {
                    }.getType());
                    updateListView(zones);
                    // oldSelectedId belongs to this fragment's radio group. The zone list is
                    // always rebuilt, but districts are fetched only when the selection actually
                    // changes.
                    if(oldSelectedId != checkedId) {
                        maharashtraAsyncTasks.getFerfarDistricts();
                        oldSelectedId = checkedId;
                    }
                } else if (rb.getText().equals(getActivity().getString(R.string.regarding_mojni))) {
                    CommonData.selectedOption = CommonData.OPTION.MOJNI;
                    String emojni = activity.getResources().getString(R.string.mh_zone_e_mojni);
                    ArrayList<MHZone> zones = gson.fromJson(emojni, new TypeToken<ArrayList<MHZone>>() {
                    }.getType());
                    updateListView(zones);
                    if (oldSelectedId != checkedId) {
                        maharashtraAsyncTasks.geteMojniDistrict();
                        oldSelectedId = checkedId;
                    }
                } else {
                    // Any button other than Ferfar or Mojni shows property regions, and the whole
                    // branch, list rebuild included, runs only when the selection changes.
                    if(oldSelectedId != checkedId) {
                        String propertyRegion = activity.getResources().getString(R.string.property_region);
                        ArrayList<PropertyCard> propertyCard = gson.fromJson(propertyRegion, new TypeToken<ArrayList<PropertyCard>>() {
                        }.getType());
                        updateListViewWithPropertyRegion(propertyCard);
                        oldSelectedId = checkedId;
                    }
                }
            }
        });
        return root;
    }

    /**
     * Detaches the old adapter before installing a new PropertyRegionAdapter built over the given
     * regions, which are also kept in the regions field.
     */
    public void updateListViewWithPropertyRegion(ArrayList<PropertyCard> regions) {
        lv.setAdapter(null);
        this.regions = regions;
        PropertyRegionAdapter prAdapter = new PropertyRegionAdapter(activity, this, regions);
        lv.setAdapter(prAdapter);
    }

    /**
     * Passes the zone and district names straight through to the shared task object.
     */
    public void getPropertyCardDistrict(String zoneName, String districtName) {
        maharashtraAsyncTasks.getPropertyCardDistricts(zoneName, districtName);
    }


    @Override
    public void onResume() {
        super.onResume();
        // onCreateView already stores the parsed e-Ferfar list in this field, so zones are fetched
        // here only when that list is null or empty.
        if(zones == null || zones.size() == 0) {
            maharashtraAsyncTasks.getZones();
        }
        // A count of 0 is treated as not yet loaded and leaves the banner as it is; otherwise, for
        // example, 12 hides it and 25 shows it.
        if(CommonData.workingCount != 0)
            updateWorkingInformation(CommonData.workingCount < 25);
    }

    @Override
    public void onDestroyView() {
        // Stops the infinite animator, whose update listener writes to notWorkingText, before the
        // views go away.
        if (colorSpanAnimator != null)
            colorSpanAnimator.cancel();
        super.onDestroyView();
    }

    /**
     * Replaces the list contents with a new MaharashtraZoneAdapter over the given zones and stores
     * them in the zones field, which onResume checks.
     */
    public void updateListView(ArrayList<MHZone> zones) {
        lv.setAdapter(null);
        this.zones = zones;
        maharashtraZoneAdapter = new MaharashtraZoneAdapter(activity, this, zones);
        lv.setAdapter(maharashtraZoneAdapter);
    }

    /**
     * A false value starts the animated maintenance banner and shows it, while true hides it; any
     * exception in either path is swallowed.
     */
    public void updateWorkingInformation(boolean value) {
        try {
            // Only the banner's latest animator runs: each call and the view's destroy cancel it.
            if (colorSpanAnimator != null)
                colorSpanAnimator.cancel();
            if (!value) {
                final AnimatedColorSpan span = new AnimatedColorSpan(getActivity());
                final SpannableString spannableString = new SpannableString(getActivity().getString(R.string.maintainance));
                // The span covers the whole maintenance string, from 0 to its length.
                spannableString.setSpan(span, 0, getActivity().getString(R.string.maintainance).length(), 0);

                // Animates the span's offset percentage from 0 to 100 through the custom Property.
                colorSpanAnimator = ObjectAnimator.ofFloat(span, ANIMATED_COLOR_SPAN_FLOAT_PROPERTY, 0.0f, 100.0f);
                colorSpanAnimator.setEvaluator(new FloatEvaluator());
                // Setting the same spannable again on each frame makes the TextView redraw, so
                // updateDrawState picks up the new offset.
                colorSpanAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        notWorkingText.setText(spannableString);
                    }
                });
                colorSpanAnimator.setInterpolator(new LinearInterpolator());
                // One 0-to-100 sweep lasts 180000 ms, three minutes, and then repeats without end
                // at a linear rate.
                colorSpanAnimator.setDuration(180000l);
                colorSpanAnimator.setRepeatCount(ObjectAnimator.INFINITE);
                colorSpanAnimator.start();
                notWorkingText.setVisibility(View.VISIBLE);
            } else {
                notWorkingText.setVisibility(View.GONE);
            }
        }catch (Exception e) {
        }
    }

    /**
     * Adapter that lets the animator read and write a span's offset as a Float.
     */
    private static final Property<AnimatedColorSpan, Float> ANIMATED_COLOR_SPAN_FLOAT_PROPERTY = new Property<AnimatedColorSpan, Float>(Float.class, "ANIMATED_COLOR_SPAN_FLOAT_PROPERTY") {

        @Override
        public void set(AnimatedColorSpan span, Float value) {
            span.setTranslateXPercentage(value);
        }

        @Override
        public Float get(AnimatedColorSpan span) {
            return span.getTranslateXPercentage();
        }
    };

     /**
      * Character style that paints text with a gradient of the configured colors, shifted sideways
      * by a percentage that the animator updates.
      */
     private static class AnimatedColorSpan extends CharacterStyle implements UpdateAppearance {

        private int[] mColors;
        private float mTranslateXPercentage;
        private Shader mShader = null;
        private Matrix mMatrix;

        public AnimatedColorSpan(Context context) {
            super();
            // Initialize the color array

            try {
                // Colors come from the rainbow array resource, with the inline array used if
                // reading it throws.
                mColors = context.getResources().getIntArray(R.array.rainbow);
            }catch (Exception e) {
                mColors = new int[] { 0x99001200, 0xEF7F1B00, 0x4E8D2C00, 0x127A9700, 0x452B7200 };
            }
            mMatrix = new Matrix();
            // The offset starts at 0, so the gradient is unshifted until the animator sets a
            // value.
            mTranslateXPercentage = 0;
        }

        public void setTranslateXPercentage(float p) {
            mTranslateXPercentage = p;
        }

        public float getTranslateXPercentage() {
            return mTranslateXPercentage;
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            paint.setStyle(Paint.Style.FILL);

            // Shader is null, which means this is the first call to this method,
            // at this point we can get the text height and build a shader that is
            // mColors.length * textHeight
            float textHeight = paint.getTextSize();
            // One text height per color; for example, 40 px text and five colors give a 200 px
            // gradient.
            float shaderHeight = textHeight * mColors.length;

            if (mShader == null) {
                // The gradient runs vertically from 0 to shaderHeight, and MIRROR tiling repeats
                // it back and forth, so any offset still fills the text.
                mShader = new LinearGradient(
                        0, 0, 0, shaderHeight,
                        mColors,
                        null,
                        Shader.TileMode.MIRROR);
            }
            mMatrix.reset();
            // Rotating by 90 degrees turns the vertical gradient so that it runs along the x axis.
            mMatrix.setRotate(90);

            // Translate shader on the x axis to create the scrolling effect
            mMatrix.postTranslate(shaderHeight * mTranslateXPercentage, 0);
            // The offset is shaderHeight times the raw 0 to 100 value, so at 50 with a 200 px
            // gradient the shader moves 10000 px, 50 mirrored lengths.
            mShader.setLocalMatrix(mMatrix);
            paint.setShader(mShader);
        }
    }
}
