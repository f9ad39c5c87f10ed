/*
 * Gives typed access to the views of the main activity layout, so callers avoid repeated lookups.
 * inflate builds the layout and may attach it to a parent, then hands the root to bind. bind looks
 * up seven child views by resource id and wraps them with the root ScrollView. If any lookup
 * fails, bind throws instead of returning a partly bound object.
 */
package ru.tt2.driver.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.tt2.driver.R;

public final class ActivityMainBinding implements ViewBinding {
    private final ScrollView rootView;

    public final Button action;

    public final LinearLayout list;

    public final Button nav;

    public final LinearLayout orderCard;

    public final TextView orderText;

    public final Button shift;

    public final TextView status;

    private ActivityMainBinding(ScrollView rootView, Button action, LinearLayout list, Button nav, LinearLayout orderCard, TextView orderText, Button shift, TextView status) {
        this.rootView = rootView;
        this.action = action;
        this.list = list;
        this.nav = nav;
        this.orderCard = orderCard;
        this.orderText = orderText;
        this.shift = shift;
        this.status = status;
    }

    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        // A null parent with false returns the root detached, so no parent layout params are
        // applied to it.
        return inflate(inflater, null, false);
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // Inflating with false and adding the view afterwards makes the call return the inflated
        // root rather than the parent, which bind needs as its root view.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityMainBinding bind(View view) {
        // Holds the id being looked up, so after a break it names the first view that was not
        // found.
        int id;
        // Each null lookup breaks out of this labeled block to the error path below; the return
        // inside is reached only when all seven views exist.
        missingId: {
            id = R.id.action;
            Button action = ViewBindings.findChildViewById(view, id);
            if (action == null) {
                break missingId;
            }

            id = R.id.list;
            LinearLayout list = ViewBindings.findChildViewById(view, id);
            if (list == null) {
                break missingId;
            }

            id = R.id.nav;
            Button nav = ViewBindings.findChildViewById(view, id);
            if (nav == null) {
                break missingId;
            }

            id = R.id.orderCard;
            LinearLayout orderCard = ViewBindings.findChildViewById(view, id);
            if (orderCard == null) {
                break missingId;
            }

            id = R.id.orderText;
            TextView orderText = ViewBindings.findChildViewById(view, id);
            if (orderText == null) {
                break missingId;
            }

            id = R.id.shift;
            Button shift = ViewBindings.findChildViewById(view, id);
            if (shift == null) {
                break missingId;
            }

            id = R.id.status;
            TextView status = ViewBindings.findChildViewById(view, id);
            if (status == null) {
                break missingId;
            }

            // The cast requires the layout root to be a ScrollView; any other root type throws
            // ClassCastException here.
            return new ActivityMainBinding((ScrollView) view, action, list, nav, orderCard, orderText, shift, status);
        }
        // Turns the numeric id into its resource name, so a missing status view yields a message
        // ending in the status id's name.
        String missingId = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
