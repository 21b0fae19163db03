/*
 * Shows CartManager's lines in a list with a totals line, and hands the checkout button over to
 * MainActivity. Its adapter is built over the singleton's own list, so after refilling it
 * MainActivity's getCart only needs to call generateValues and refreshCart. It casts its host to
 * MainActivity, so it only works inside that activity.
 */
package com.ixdavo.catalogapp.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdavo.catalogapp.MainActivity;
import com.ixdavo.catalogapp.R;
import com.ixdavo.catalogapp.adapter.CartAdapter;
import com.ixdavo.catalogapp.cart.CartManager;

/**
 * The cart screen inside MainActivity: the cart's lines, their total, and the way on to checkout.
 */
public class FragmentCart extends Fragment {

    private CartAdapter mCartAdapter;
    private TextView mTotal;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cart, container, false);
        // The adapter gets the singleton's list object itself and this fragment, so changes to
        // that list show after notifyDataSetChanged.
        mCartAdapter = new CartAdapter(getActivity(), CartManager.getInstance().getAllItems(), this);
        ((ListView) view.findViewById(R.id.cart_list)).setAdapter(mCartAdapter);
        mTotal = (TextView) view.findViewById(R.id.cart_total);
        view.findViewById(R.id.cart_checkout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).showCheckout();
            }
        });
        // Fills the total before the first layout; getCart calls it again after each reload.
        generateValues();
        return view;
    }

    public void generateValues() {
        CartManager cart = CartManager.getInstance();
        // With total 3050 and tax 427 this reads "Total Rs3050.00   Tax Rs427.00".
        mTotal.setText("Total Rs" + cart.getTotal() + "   Tax Rs" + cart.getTotalTaxString());
        ((MainActivity) getActivity()).refreshCartCounter();
    }

    public void refreshCart() {
        mCartAdapter.notifyDataSetChanged();
    }
}
