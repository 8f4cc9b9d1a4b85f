/*
 * Binds each Comment to a row with user name, date, text and an optional rating bar; the rating
 * string is parsed on every bind to decide whether the stars show.
 */
package com.sytelor.app.charsoogh.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sytelor.app.android.R;
import com.sytelor.app.charsoogh.model.Comment;

import java.util.List;

/**
 * Comments of a post. The stars show only for a comment that carries a rating.
 */
public class CommentsAdapter extends RecyclerView.Adapter<CommentsAdapter.ViewHolder> {

    Context context;
    List<Comment> comments;

    public CommentsAdapter(Context context, List<Comment> comments) {
        this.context = context;
        this.comments = comments;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_comment, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Comment comment = comments.get(position);
        holder.username.setText(comment.username);
        holder.date.setText(comment.date);
        holder.text.setText(comment.comment);
        // -1 marks no rating; it stays when rating is null or not a number.
        float stars = -1;
        try {
            if (comment.rating != null)
                stars = Float.parseFloat(comment.rating);
        } catch (NumberFormatException e) {
        }
        // Only zero or more shows stars: "4.5" shows four and a half stars and "0" an empty bar,
        // while "abc", a negative value or "NaN" hide it, since NaN >= 0 is false.
        if (stars >= 0) {
            holder.rating.setRating(stars);
            holder.rating.setVisibility(View.VISIBLE);
        } else {
            // Hidden explicitly because a recycled holder may still show the previous comment's
            // stars.
            holder.rating.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return comments.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView username;
        TextView date;
        TextView text;
        RatingBar rating;

        ViewHolder(View itemView) {
            super(itemView);
            username = itemView.findViewById(R.id.comment_username);
            date = itemView.findViewById(R.id.comment_date);
            text = itemView.findViewById(R.id.comment_text);
            rating = itemView.findViewById(R.id.comment_rating);
        }
    }
}
