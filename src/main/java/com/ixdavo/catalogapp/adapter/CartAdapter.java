/*
 * Renders the shopping cart rows and pushes quantity changes to the server. getView binds each
 * row's image, title with the chosen option name, option-adjusted and discounted prices, and
 * quantity. It then attaches plus, minus and remove listeners tied to that row's CartItem and
 * position. Each listener first changes CartManager's quantity and the product's stock counter,
 * then runs incrementQuantity, which posts the item's full current quantity under its product key.
 * A "success" reply refreshes MainActivity, FragmentCart and this list, so mContext must be a
 * MainActivity; any other reply is shown in an alert.
 */
package com.ixdavo.catalogapp.adapter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixdavo.catalogapp.MainActivity;
import com.ixdavo.catalogapp.R;
import com.ixdavo.catalogapp.cart.CartItem;
import com.ixdavo.catalogapp.cart.CartManager;
import com.ixdavo.catalogapp.cmn.Product;
import com.ixdavo.catalogapp.fragment.FragmentCart;
import com.ixdavo.catalogapp.util.ImageOptionsBuilder;
import com.ixdavo.catalogapp.util.ServiceHandler;
import com.ixdavo.catalogapp.util.Utils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CartAdapter extends ArrayAdapter<CartItem> {

    private Context mContext;
    ProgressDialog dialog;
    /**
     * Belongs to the running incrementQuantity task; a second task started before the first
     * finishes replaces this reference.
     */
    ProgressDialog dialogAddToCart;
    private DisplayImageOptions mDisplayImageOptions;
    private FragmentCart mFragmentCart;
    /**
     * Loaded inside doInBackground rather than in the constructor, so it is null until the first
     * task runs.
     */
    public SharedPreferences settings ;
    public CartAdapter(Context context, List<CartItem> objects, FragmentCart fragmentCart) {
        super(context, 0, objects);
        mContext = context;
        mFragmentCart = fragmentCart;

        mDisplayImageOptions = ImageOptionsBuilder.buildGeneralImageOptions(false,
                R.drawable.home_nexus9);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A new row is inflated on every call and convertView is ignored, so no row keeps
        // listeners left over from another item.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.list_item_cart, parent, false);

        ImageView imageViewPicture = (ImageView) view.findViewById(R.id.list_item_cart_image);
        TextView title = (TextView) view.findViewById(R.id.list_item_cart_title);
        TextView priceDiscount = (TextView) view.findViewById(R.id.list_item_cart_price_discount);
        TextView priceRealUnderlined =
                (TextView) view.findViewById(R.id.list_item_cart_price_price_underlined);
        ImageView imageViewPlus = (ImageView) view.findViewById(R.id.list_item_cart_image_plus);
        ImageView imageViewMinus = (ImageView) view.findViewById(R.id.list_item_cart_image_minus);
        ImageView imageViewRemove = (ImageView) view.findViewById(R.id.list_item_cart_image_remove);
        TextView quantity = (TextView) view.findViewById(R.id.list_item_cart_qty_value);

        CartItem currentCartItem = getItem(position);
        Product currentProduct = currentCartItem.getProduct();

        // Only the first photo is shown, so getPhotos must return at least one entry. A network
        // URI goes through ImageLoader; anything else is resolved to a drawable resource id.
        if (Product.isNetworkResource(currentProduct.getPhotos(getContext()).get(0))) {
            ImageLoader.getInstance().displayImage(currentProduct.getPhotos(getContext()).get(0)
                    , imageViewPicture, mDisplayImageOptions);
        } else {
            imageViewPicture.setImageDrawable(
                    getContext().getResources().getDrawable(
                            Product.getDrawableId(
                                    getContext(), currentProduct.getPhotos(getContext()).get(0))));
        }
        title.setText(currentProduct.getTitle());
        String realPrice = "Rs" + Utils.mFormatter.format(currentProduct.getPrice());
     // With price 100 and option_price 15, prefix "-" shows Rs85 and prefix "+" shows Rs115. Any
     // other prefix keeps Rs100. The option value name is appended to the title.
     if (currentCartItem.isOption_selected()){
		double option_price = currentCartItem.getOption_price();
        title.setText(currentProduct.getTitle()+" "+currentCartItem.getOption_value_name());
         	
             if (currentCartItem.getOption_price_prefix().equalsIgnoreCase("-")) {
		realPrice = "Rs" + Utils.mFormatter.format(currentProduct.getPrice() - option_price);
		}

		if (currentCartItem.getOption_price_prefix().equalsIgnoreCase("+")) {
		realPrice = "Rs" + Utils.mFormatter.format(currentProduct.getPrice() + option_price);
		}

	}
     // The discounted figure comes from the product alone, while the struck-through realPrice
     // includes any option adjustment.
     if (currentProduct.getDiscount() > 0) {
            String discountedPrice =
                    "Rs" + Utils.mFormatter.format(currentProduct.getDiscountedPrice());
            priceDiscount.setText(discountedPrice);
            priceRealUnderlined.setPaintFlags(priceRealUnderlined.getPaintFlags() |
                    Paint.STRIKE_THRU_TEXT_FLAG);
            priceRealUnderlined.setText(realPrice);
            priceDiscount.setVisibility(View.VISIBLE);
            priceRealUnderlined.setVisibility(View.VISIBLE);
        } else {
            priceDiscount.setVisibility(View.GONE);
            priceRealUnderlined.setText(realPrice);
            priceRealUnderlined.setVisibility(View.VISIBLE);
        }

        quantity.setText(currentCartItem.getQuantity()+"");
        // Parsed back from the text just set, so it equals the cart item's quantity when the row
        // is bound.
        int quan = Integer.parseInt(quantity.getText().toString());
		
		// The plus button carries that bound quantity. The minus button uses the default step of
		// 1, and the remove button passes 0 to mean the whole item.
		imageViewPlus.setOnClickListener(new IncrementQuantityListener(currentProduct.getId(),currentCartItem,position,quan));
        imageViewMinus.setOnClickListener(new DecrementQuantityListener(currentProduct.getId(),currentCartItem,position));
        imageViewRemove.setOnClickListener(new DecrementQuantityListener(currentProduct.getId(),currentCartItem,position,0));

        return view;
    }

    private class IncrementQuantityListener implements View.OnClickListener {

        int productId;
        int itemPostion;
        CartItem cartItem;
        int quan;
        
        public IncrementQuantityListener(int productId) {
            this.productId = productId;
        }

        public IncrementQuantityListener(int productId, CartItem cartItem, int position,int quan) {
            this.productId = productId;
            this.itemPostion = position;
            this.cartItem = cartItem;
			this.quan = quan;
		}

        @Override
        public void onClick(View v) {
		// The product's quantity serves as remaining stock. With stock 2 a click goes through and
		// leaves 1. The next click shows the no_stock toast, because the check requires more than
		// 1.
		int exiting_quantity = 	cartItem.getProduct().getQuantity();
		if(exiting_quantity >1){
         CartManager.getInstance().incrementQuantityOfProduct(productId,quan);
        cartItem.getProduct().setQuantity(exiting_quantity - 1);
        // Starts after CartManager has changed the quantity, so the request carries the new value.
        new incrementQuantity().execute(cartItem);
		}else{
		Toast.makeText(mContext, mContext.getString(R.string.no_stock), Toast.LENGTH_SHORT).show();
		}
        }
    }
	 /**
	  * Used by every listener, despite its name, because it sends the item's absolute quantity
	  * rather than a change.
	  */
	 class incrementQuantity extends AsyncTask<CartItem, Void, String>{

		 @Override
         protected void onPreExecute(){
			dialogAddToCart = ProgressDialog.show(mContext ,
	                    "" , "updating product to your cart. Please wait...", true);
             super.onPreExecute();

         }
               
     @Override
             protected void onProgressUpdate(Void... values) {
                 super.onProgressUpdate(values);
             }
              
             @Override
             protected String doInBackground(CartItem... arg0) {
             	
             	String result = null;
             	ServiceHandler jsonParser = new ServiceHandler();
                 try {
					JSONObject jObj = new JSONObject();
					JSONObject j_quantity = new JSONObject();
                     // Only the first argument is used; every caller passes exactly one CartItem.
                     CartItem it = arg0[0];
					 Log.e("it increment cart: ", "> " + it.toString());
					 int quan = it.getQuantity();
					 Log.e("itq increment cart: ", "> " + quan);
					 Log.e("itkey increment cart: ", "> " + it.getProduct_key());
					 try {
	                        // A product key "k1" with quantity 3 produces the body
	                        // {"quantity":{"k1":3}}.
	                        j_quantity.put(it.getProduct_key(), quan);
	                        jObj.put("quantity", j_quantity);
	                    } catch (JSONException e) {
	                        e.printStackTrace();
	                    }
	
					
	                 String json_string = jObj.toString();
	                 
	                 String user_session = null;
	             	
	                 
	                settings = mContext.getSharedPreferences("pt_mobiles", Context.MODE_PRIVATE);
	                  	
	                 if (settings.getString("user_session", "").equalsIgnoreCase("") == false)
	                  	user_session = settings.getString("user_session", "");
	                  	// The request is sent with the same session rule as elsewhere: none when
	                  	// the stored value is empty.
	                  	String json = jsonParser.makeServiceCallWithSessionWithJSON(
	         		    "https://www.shop.example/index.php?route=rest/cart/cart", 3, json_string, user_session);
	                    Log.e("Res increment cart: ", "> " + json);
	                    JSONObject jsonObj = new JSONObject(json);
	                    
	                    // checking for success node in json 
	                    if (jsonObj.getString("success").equalsIgnoreCase("true")) {
	                    	
	                    	
	                    	
	                     result = "success" ; 
	                    }
	                    else
	                    {
	                    	// The server's own error text becomes the result and is later shown as
	                    	// the alert message.
	                    	result = jsonObj.getString("error");
	                     
	                    	
	                    }

				} catch (JSONException e) {
					// On a parse failure result stays null, which takes the alert branch in
					// onPostExecute.
					Log.e("JSON Parser", "Error parsing data " + e.toString());

			}
		return result;
		}
                 
            
		@Override
        protected void onPostExecute(String result) {
            	 
			
			dialogAddToCart.dismiss();
			// Anything other than the "success" literal set in doInBackground opens an alert with
			// a single OK button that only closes it.
			if(result!="success"){
				AlertDialog.Builder errorDialog = new AlertDialog.Builder(
	                    mContext);
	           
				errorDialog.setMessage(result);
				errorDialog.setPositiveButton("OK",
	                    new DialogInterface.OnClickListener() {

	                        @Override
	                        public void onClick(DialogInterface dialog, int which) {
	                            dialog.dismiss();

	                        }
	                    });
	               
				errorDialog.show();
				
			}else{
				// Below API 21, updateCart runs at once. From API 21 it is posted 100 ms later on
				// a Handler bound to this main-thread callback.
				if(Build.VERSION.SDK_INT < 21) {
					 ((MainActivity) mContext).updateCart();
				}
				else {
				final Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							((MainActivity) mContext).updateCart();
						}
					}, 100);
				}
							// The fragment recomputes its totals and redraws, and
							// notifyDataSetChanged rebinds the rows with the updated quantities.
							mFragmentCart.generateValues();
                        	mFragmentCart.refreshCart();
							notifyDataSetChanged();
							Toast.makeText(mContext, "Item updated Successfully.", Toast.LENGTH_LONG).show();
				
			}
		}
         
            @Override
             protected void onCancelled() {
                 
             }


	}
    
    /**
     * A quan of 0 tells CartManager to clear the item. The default of 1 takes the single-step
     * decrement path.
     */
    private class DecrementQuantityListener implements View.OnClickListener {

        int productId;
        int itemPosition;
        int quan=1;
        CartItem cartItem;
       
        
        public DecrementQuantityListener(int productId) {
            this.productId = productId;
        }

        public DecrementQuantityListener(int productId, CartItem cartItem, int position) {
            this.productId = productId;
            this.cartItem = cartItem;
            this.itemPosition = position;
		}

        public DecrementQuantityListener(int productId, CartItem cartItem,
				int position, int quan) {
			
			this.productId = productId;
            this.cartItem = cartItem;
            this.itemPosition = position;
            this.quan = quan;
		}

		@Override
        public void onClick(View v) {
			// Captured before the change so the amount released back to stock can be computed.
			int before = cartItem.getQuantity();
			if(quan==0)
				CartManager.getInstance().decrementQuantityOfProduct(productId,0);
			else
				CartManager.getInstance().decrementQuantityOfProduct(productId);
			
            new incrementQuantity().execute(cartItem);
            int exiting_quantity = cartItem.getProduct().getQuantity();
            // Stock goes back up by the quantity removed. Going from 3 to 2 adds 1, and removal
            // from 3 to 0 adds 3.
            cartItem.getProduct().setQuantity(exiting_quantity + before - cartItem.getQuantity());
            
            // An item that reaches zero is dropped from CartManager by the position captured when
            // the row was bound.
            if (cartItem.getQuantity()==0){
            	CartManager.getInstance().removeItem(itemPosition);
            }
        }
		
		
    }

    /**
     * Clears the item's quantity through CartManager and syncs it with the server. It adds exactly
     * 1 to the product's stock counter, whatever quantity was cleared.
     */
    private class RemoveQuantityListener implements View.OnClickListener {

        int productId;
        int itemPosition;
        CartItem cartItem;
       
        

        public RemoveQuantityListener(int productId) {
            this.productId = productId;
        }

        public RemoveQuantityListener(int productId, CartItem cartItem, int position) {
            this.productId = productId;
            this.cartItem = cartItem;
            this.itemPosition = position;
		}



        @Override
        public void onClick(View v) {
        	
            CartManager.getInstance().decrementQuantityOfProduct(productId,0);
            new incrementQuantity().execute(cartItem);
            int exiting_quantity = cartItem.getProduct().getQuantity();
            cartItem.getProduct().setQuantity(exiting_quantity + 1);
            if (cartItem.getQuantity()==0){
            	CartManager.getInstance().removeItem(itemPosition);
            }
        }
		
		
    }
}
