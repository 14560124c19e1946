/*
 * Lists grade analytics entries, one row per GetGradeAnalyticsResponseInfo.Data, each showing its
 * grade and its average value. The list comes from the constructor or from setGetGradeAnalytics,
 * which replaces it and rebinds every row.
 */
package com.brimetra.cardassessor.Adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brimetra.cardassessor.Model.ResponseModel.GetGradeAnalyticsResponseInfo;
import com.brimetra.cardassessor.R;
import com.brimetra.cardassessor.Utils.CommonUtils;

import java.util.List;

public class GradingAnalyticsAdapter extends RecyclerView.Adapter<GradingAnalyticsAdapter.MyViewHolder> {

    /**
     * Holds one layout_pricing_grade_item row's two text views, found once when the row is
     * inflated.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView mGradeTextView;
        public TextView mPriceTextView;
        public View mView;

        public MyViewHolder(View view) {
            super(view);
            mView = view;
            mGradeTextView = itemView.findViewById(R.id.pricing_grade_item_textview_grade_title);
            mPriceTextView = itemView.findViewById(R.id.pricing_grade_item_textview_grade_price);
        }
    }

    /**
     * Must be non-null, since getItemCount reads its size directly.
     */
    private List<GetGradeAnalyticsResponseInfo.Data> mGetGradeAnalytics;
    private Activity mContext;

    public GradingAnalyticsAdapter(Activity context, List<GetGradeAnalyticsResponseInfo.Data> getGradeAnalytics) {
        this.mGetGradeAnalytics = getGradeAnalytics;
        mContext = context;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_pricing_grade_item, parent, false);

        return new MyViewHolder(itemView);
    }

    public void setGetGradeAnalytics(List<GetGradeAnalyticsResponseInfo.Data> getGradeAnalytics) {
        mGetGradeAnalytics = getGradeAnalytics;
        notifyDataSetChanged();

    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        final GetGradeAnalyticsResponseInfo.Data data = mGetGradeAnalytics.get(position);
        // The grade is inserted with %s, so a grade whose string form is 9 reads "Grade 9".
        holder.mGradeTextView.setText(String.format("Grade %s", data.gradeInfo.grade));
        // avgValue goes through CommonUtils.roundTwoDecimals, and its result is printed after a
        // dollar sign with %s.
        holder.mPriceTextView.setText(String.format("$%s", CommonUtils.roundTwoDecimals(data.avgValue)));
    }

    @Override
    public int getItemCount() {
        return mGetGradeAnalytics.size();
    }
}
