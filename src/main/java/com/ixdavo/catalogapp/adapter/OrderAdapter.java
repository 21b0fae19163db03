/*
 * Lists past orders, one row per map with keys OID, ODate, OProductNUM, OTotalAmt and OStatus.
 * Each value is written after a fixed label into its own TextView. The adapter keeps the caller's
 * list rather than a copy, so edits appear after the next notifyDataSetChanged. Rows are recycled
 * when the ListView supplies one and otherwise inflated from ow_order_list.
 */
package com.ixdavo.catalogapp.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixdavo.catalogapp.R;

import java.util.ArrayList;
import java.util.HashMap;

public class OrderAdapter extends BaseAdapter {
	
	private Context context;
    private ArrayList<HashMap<String, String>> postItems;
    public SharedPreferences settings ;
    
    public OrderAdapter(Context c, ArrayList<HashMap<String, String>> items) {
        context = c;
        postItems = items;
        settings = context.getSharedPreferences("pt_mobiles", Context.MODE_PRIVATE);
    }

     

    public int getCount() {
        // A null or empty list both give zero rows, so the list shows empty instead of failing.
        return (null != postItems && postItems.size() > 0 ? postItems.size() : 0);
    }


     

    public Object getItem(int position) {
        return postItems.get(position);
    }


    public long getItemId(int position) {
        // Position doubles as the id, so ids change whenever items are inserted or removed.
        return position;
    }


     

    public View getView(int pos, View child, ViewGroup arg2) {
    	
        View view;
        if (child == null) {
              // Inflated without a parent, so the layout root's own layout parameters are not
              // applied.
              view = ((LayoutInflater) context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
            .inflate(R.layout.ow_order_list, null);
        } else {
            view = child;
        }

        HashMap<String, String> map = postItems.get(pos);
        
        
        TextView textOID = (TextView) view.findViewById(R.id.textOrderId);
        // Concatenation turns a missing key into the text "null", so a map without OID shows
        // "Order ID #null".
        textOID.setText("Order ID #"+map.get("OID"));
        
        TextView textODate = (TextView) view.findViewById(R.id.textOrderDate);
        textODate.setText("Order Date "+map.get("ODate"));
        
        TextView textOProductNUM = (TextView) view.findViewById(R.id.textTotalProduct);
        textOProductNUM.setText("Total Items #"+map.get("OProductNUM"));
        
        TextView textOTotalAmt = (TextView) view.findViewById(R.id.textTotalAMount);
        textOTotalAmt.setText("Order Amount "+map.get("OTotalAmt"));
        
        TextView textOStatus = (TextView) view.findViewById(R.id.textOrderStatus);
        textOStatus.setText("Order Status "+map.get("OStatus"));
         
        
        
        return view;
    }


}
