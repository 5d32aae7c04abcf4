/*
 * Stand-in for the AppRating dialog library (not served by any registry): a plain dialog with a
 * rating bar and a comment field, built with the builder names the app calls, that answers
 * through the app's com.stepstone.apprating.b.b listener (a positive, b negative, l neutral).
 */
package com.stepstone.apprating;

import android.app.AlertDialog;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.stepstone.apprating.b.b;

public class AppRatingDialog {
    private final FragmentActivity activity;
    private final Builder builder;

    private AppRatingDialog(FragmentActivity activity, Builder builder) {
        this.activity = activity;
        this.builder = builder;
    }

    /** Shows the dialog. */
    public void a() {
        b listener = (b) activity;
        RatingBar stars = new RatingBar(activity);
        stars.setNumStars(builder.stars);
        stars.setStepSize(1);
        stars.setRating(builder.defaultRating);
        EditText comment = new EditText(activity);
        comment.setEnabled(builder.commentEnabled);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(text(builder.title, builder.titleColor));
        content.addView(text(builder.description, builder.descriptionColor));
        content.addView(stars, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        content.addView(comment);
        // Builds and shows a plain AlertDialog at once from this activity; the library instead
        // shows its rating dialog as a DialogFragment through the activity's fragment manager, so
        // the library's dialog is restored after a configuration change and this one is not.
        new AlertDialog.Builder(activity)
                .setView(content)
                .setPositiveButton(builder.positive, (d, w) -> listener.a((int) stars.getRating(), comment.getText().toString()))
                .setNegativeButton(builder.negative, (d, w) -> listener.b())
                .setNeutralButton("Later", (d, w) -> listener.l())
                .show();
    }

    private TextView text(int text, int color) {
        TextView view = new TextView(activity);
        view.setText(text);
        if (color != 0) view.setTextColor(ContextCompat.getColor(activity, color));
        return view;
    }

    public static class Builder {
        private int title;
        private int description;
        private int positive;
        private int negative;
        private int stars = 5;
        private int defaultRating;
        private boolean commentEnabled = true;
        private int titleColor;
        private int descriptionColor;

        /** Title. */
        public Builder c(int title) {
            this.title = title;
            return this;
        }

        /** Description. */
        public Builder d(int description) {
            this.description = description;
            return this;
        }

        /** Positive button text. */
        public Builder e(int positive) {
            this.positive = positive;
            return this;
        }

        /** Negative button text. */
        public Builder f(int negative) {
            this.negative = negative;
            return this;
        }

        /** Number of stars. */
        public Builder a(int stars) {
            this.stars = stars;
            return this;
        }

        /** Rating shown first. */
        public Builder b(int rating) {
            this.defaultRating = rating;
            return this;
        }

        /** Whether the comment can be typed. */
        public Builder a(boolean commentEnabled) {
            this.commentEnabled = commentEnabled;
            return this;
        }

        /** Title text colour. */
        public Builder g(int color) {
            this.titleColor = color;
            return this;
        }

        /** Description text colour. */
        public Builder h(int color) {
            this.descriptionColor = color;
            return this;
        }

        public AppRatingDialog a(FragmentActivity activity) {
            return new AppRatingDialog(activity, this);
        }
    }
}
