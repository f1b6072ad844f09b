package com.soltelio.goodtaste.com.spinneys.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.soltelio.goodtaste.com.spinneys.Activities.ViewPager_Activity;
import com.soltelio.goodtaste.com.spinneys.Models.Brands;
import com.soltelio.goodtaste.com.spinneys.fragments.Fragment_BrandsBySearch;
import com.soltelio.spinneys.R;

import java.util.List;

/**
 * The sort options, the chosen one ticked. A tap makes that row the only chosen one and records
 * its sort key as Fragment_BrandsBySearch.selecteditems.
 */
public class SortAdapter extends RecyclerView.Adapter<SortAdapter.ViewHolder> {
    /**
     * The caller's list is held, not copied: tapping changes the flags in that list, such as
     * ViewPager_Activity.sortList.
     */
    private final List<Brands> sortList;
    private final Context context;

    public SortAdapter(List<Brands> sortList, Context context, ViewPager_Activity activity) {
        this.sortList = sortList;
        this.context = context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.sort_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Final, so the click handler keeps the row of this binding.
        final Brands brands = sortList.get(position);
        holder.name.setText(brands.getName());
        // Only the exact string "true" ticks the row; any other value shows it unticked.
        holder.check.setImageResource(brands.getIsselected().equals("true") ? R.drawable.okgold : R.drawable.notokgold);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing every row first leaves exactly one chosen: tapping row 2 after row 0
                // unticks row 0.
                for (Brands row : sortList) {
                    row.setIsselected("false");
                }
                brands.setIsselected("true");
                // Held in a static field, so the choice outlives this adapter.
                Fragment_BrandsBySearch.selecteditems = brands.getCount();
                // All rows are rebound, because the row chosen before may be anywhere in the list.
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return sortList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final ImageView check;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            check = itemView.findViewById(R.id.check);
        }
    }
}
