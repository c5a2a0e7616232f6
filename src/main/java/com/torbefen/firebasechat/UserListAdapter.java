/*
 * Shows chat users in a RecyclerView, one row per UserModel, with name, last message, an online or
 * offline indicator and an avatar or initial; tapping a row opens ChattingActivity. Two list
 * references are kept: userModelList is what the rows show, and filterData is the full list given
 * to the constructor. The name filter searches filterData, and publishResults swaps userModelList
 * for the matches, so an empty query brings back the full list.
 */
package com.torbefen.firebasechat;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.torbefen.R;
import com.torbefen.utils.UtilFunctions;

import java.util.ArrayList;
import java.util.List;

public class UserListAdapter extends RecyclerView.Adapter<UserListAdapter.MyViewHolder> implements Filterable {
    /**
     * The list currently displayed. The filter replaces it, and getItemCount and onBindViewHolder
     * read from it.
     */
    private List<UserModel> userModelList;
    /**
     * The unfiltered source for every search. It is never reassigned after construction.
     */
    private List<UserModel> filterData;
    Context context;
    ValueFilter valueFilter;

    public UserListAdapter(List<UserModel> userModelList, Context context) {
        this.userModelList = userModelList;
        // Both fields point at the same list object, not a copy, so changes to the caller's list
        // show up in both until a filter runs.
        filterData = userModelList;
        this.context = context;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.uset_list_adapter, parent, false);
        return new UserListAdapter.MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull UserListAdapter.MyViewHolder holder, int position) {
        // getLastMessage() must return non-null, because its text is read for the subtitle.
        UserModel userModel = userModelList.get(position);
        holder.tv_title.setText(userModel.getFirstName()+" "+userModel.getLastName());
        holder.tv_sub_title.setText(userModel.getLastMessage().getMsgText());

        // Only status 0 shows the offline background; any other value shows as online.
        if(userModel.getStatus() == 0) {
            holder.viewStatus.setBackgroundResource(R.drawable.offline_status_bg);
        } else {
            holder.viewStatus.setBackgroundResource(R.drawable.online_status_bg);
        }
        // The fallback character is the first letter of the first name in upper case, or "" when
        // the first name is empty, which avoids substring(0, 1) failing on an empty string.
        UtilFunctions.Companion.setImageOrCharacter(userModel.getProfileImg(),holder.iv_user_image,userModel.getFirstName().isEmpty() ? "" : userModel.getFirstName().toUpperCase().substring(0, 1), holder.tv_character,true);

        // The chat screen gets the tapped user's id under Fir_senderID, with the from-notification
        // extra set to false.
        holder.rl_main.setOnClickListener(view -> {
            Intent intent;
            intent = new Intent(context, ChattingActivity.class);
            intent.putExtra(FirebaseUtils.Fir_senderID,userModel.getUserId());
            intent.putExtra(FirebaseUtils.Fir_fromNotification,false);
            context.startActivity(intent);
        });
    }

    @Override
    public Filter getFilter() {
        // The filter is created on first request and reused afterwards.
        if (valueFilter == null) {
            valueFilter = new ValueFilter();
        }
        return valueFilter;
    }

    private class ValueFilter extends Filter {
        @Override
        protected Filter.FilterResults performFiltering(CharSequence constraint) {
            Filter.FilterResults results = new Filter.FilterResults();
            if (constraint != null && constraint.length() > 0) {
                List<UserModel> filterList = new ArrayList<>();
                for (int i = 0; i < filterData.size(); i++) {
                    if ( (filterData.get(i).getFirstName().toUpperCase()+" "+filterData.get(i).getLastName().toUpperCase()).contains(constraint.toString().toUpperCase())) {
                        filterList.add(filterData.get(i));
                    }
                }
                results.count = filterList.size();
                results.values = filterList;
            } else {
                results.count = filterData.size();
                results.values = filterData;
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
            // Replaces the displayed list with the filter's result and redraws every row.
            userModelList = (List<UserModel>) results.values;
            notifyDataSetChanged();
        }
    }



    @Override
    public int getItemCount() {
        // Returns 0 when the displayed list is null.
        if (userModelList != null) {
            return userModelList.size();
        }
        return 0;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView tv_title,tv_sub_title;
        ImageView iv_user_image;
        View viewStatus;
        RelativeLayout rl_main;
        TextView tv_character;

        public MyViewHolder(View view) {
            super(view);
            rl_main = view.findViewById(R.id.rl_main);
            tv_title = view.findViewById(R.id.tv_title);
            tv_sub_title = view.findViewById(R.id.tv_sub_title);
            iv_user_image = view.findViewById(R.id.iv_user_image);
            viewStatus = view.findViewById(R.id.view_status);
            tv_character = view.findViewById(R.id.tv_character);
        }
    }


}
