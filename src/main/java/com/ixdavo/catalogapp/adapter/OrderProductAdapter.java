/*
 * Lists the products of one order, one row per map with keys OrderProductName, OrderProductModel,
 * OrderProductQty, OrderProductPrice and OrderProductTotal. Values are shown as given, with no
 * labels or formatting. The caller's list is held directly, so edits show after
 * notifyDataSetChanged. Rows are recycled when possible and otherwise inflated from
 * row_order_product_list.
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

public class OrderProductAdapter extends BaseAdapter {
	
	private Context context;
    private ArrayList<HashMap<String, String>> postItems;
    public SharedPreferences settings ;
    
    public OrderProductAdapter(Context c, ArrayList<HashMap<String, String>> items) {
        context = c;
        postItems = items;
        settings = context.getSharedPreferences("pt_mobiles", Context.MODE_PRIVATE);
    }

     

    public int getCount() {
        // A null or empty list yields zero rows, so an order with no products shows nothing.
        return (null != postItems && postItems.size() > 0 ? postItems.size() : 0);
    }


     

    public Object getItem(int position) {
        return postItems.get(position);
    }


    public long getItemId(int position) {
        // Position serves as the id, so ids are not stable when the list changes.
        return position;
    }


     

    public View getView(int pos, View child, ViewGroup arg2) {
    	
        View view;
        if (child == null) {
              // Inflated with no parent, so the layout root's own layout parameters are ignored.
              view = ((LayoutInflater) context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
            .inflate(R.layout.row_order_product_list, null);
        } else {
            view = child;
        }

        HashMap<String, String> map = postItems.get(pos);
        
        
        TextView textProduct = (TextView) view.findViewById(R.id.textOrderProductName);
        // Unlike OrderAdapter, values are set with no prefix. A missing key gives null, which
        // TextView displays as empty text rather than "null".
        textProduct.setText(map.get("OrderProductName"));
        
        TextView textModel = (TextView) view.findViewById(R.id.textOrderProductModel);
        textModel.setText(map.get("OrderProductModel"));
        
        TextView textProductQty = (TextView) view.findViewById(R.id.textOrderProductQty);
        textProductQty.setText(map.get("OrderProductQty"));
        
        TextView textProductPrice = (TextView) view.findViewById(R.id.textOrderProductPrice);
        textProductPrice.setText(map.get("OrderProductPrice"));
        
        TextView textProductTotal = (TextView) view.findViewById(R.id.textOrderProductTotal);
        textProductTotal.setText(map.get("OrderProductTotal"));
         
        return view;
    }


}
