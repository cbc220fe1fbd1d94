package com.NorreLin.KindleInAppPurchasing;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;

import java.util.Map;

/**
 * This class handles the purchase updates and item data responses coming back from the Amazon servers.
 * After preforming the callbacks it sends the c++ only framework a struct with the items in to use.
 *
 */
public class KindlePurchasingObserver extends BasePurchasingObserver
{
	private static final String TAG = "Amazon-IAP";
	
	/**
	 * Status codes written to m_Status in the structs passed to the native callbacks.
	 */
	public static final int PURCHASING_FAILED = 0;
	public static final int PURCHASING_SUCCESSFUL = 1;
	public static final int PURCHASING_SUCCESSFUL_WITH_UNAVAILABLE_SKUS = 2;
	public static final int PURCHASING_ALREADY_ENTITLED = 3;
	public static final int PURCHASING_INVALID_SKU = 4;

	/**
	 * Plain data holders filled on the Java side and handed to the native callbacks below.
	 */
	static class IdStruct
	{
		public int m_Status;
		public String m_RequestId;
		public String m_UserId;
	}
	
	native private static void userIdCallback(IdStruct user);
	
	static class ProductInfoStruct
	{
		public int m_Status;
		public String m_RequestId;
		public String m_UnavailableSkus;
		public ItemStruct m_Item;
	}
	
	native private static void productInformationCallback(ProductInfoStruct productInfo);
	
	static class ItemStruct
	{
		public String m_Description;
		public String m_Price;
		public String m_Sku;
		public String m_Title;
	}
	
	static class PurchaseStruct
	{
		public int m_Status;
		public String m_RequestId;
		public String m_UserId;
		public String m_Receipt;
	}
	
	native private static void orderUpdateCallback(PurchaseStruct order);
	
	public KindlePurchasingObserver(Context context)
	{
		super(context);
	}
	
	@Override
	public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse)
	{
		Log.v(TAG, "KindlePurchasingObserver::onGetUserIdResponse - " + getUserIdResponse.getRequestId());
		IdStruct user = new IdStruct();
		user.m_RequestId = getUserIdResponse.getRequestId();
		user.m_Status = PURCHASING_FAILED;
		user.m_UserId = "";
		switch (getUserIdResponse.getUserIdRequestStatus())
		{
			case SUCCESSFUL:
			{
				Log.v(TAG, "KindlePurchasingObserver::onGetUserIdResponse - " + getUserIdResponse.getUserId());
				user.m_Status = PURCHASING_SUCCESSFUL;
				user.m_UserId = getUserIdResponse.getUserId();
	    		// Once the user ID is known, purchase updates are requested from Offset.BEGINNING,
	    		// which asks for the full purchase history.
	    		PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
	        }
			break;
			case FAILED:
	        {
				// onGetUserIdRequest Failed
	        }
			break;
		}
		new UserIdResponseAsync().execute(user);
	}
	
	@Override
	public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse purchaseUpdatesResponse)
	{
		Log.v(TAG, "KindlePurchasingObserver::onPurchaseUpdatesResponse - " + purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus());
		new PurchaseUpdatesResponseAsync().execute(purchaseUpdatesResponse);
	}
	
	private class UserIdResponseAsync extends AsyncTask<IdStruct, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(IdStruct... users)
		{
			userIdCallback(users[0]);
			return true;
		}
	}
	
	/**
	 * Each receipt of the user is handed on as a successful order.
	 */
	private class PurchaseUpdatesResponseAsync extends AsyncTask<PurchaseUpdatesResponse, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(PurchaseUpdatesResponse... purchaseUpdatesResponses)
		{
			PurchaseUpdatesResponse purchaseUpdatesResponse = purchaseUpdatesResponses[0];
			for (Receipt receipt : purchaseUpdatesResponse.getReceipts())
			{
				PurchaseStruct order = new PurchaseStruct();
				order.m_RequestId = purchaseUpdatesResponse.getRequestId();
				order.m_Status = PURCHASING_SUCCESSFUL;
				order.m_Receipt = receipt.getPurchaseToken();
				order.m_UserId = purchaseUpdatesResponse.getUserId();
				orderUpdateCallback(order);
			}
			return true;
		}
	}
	
	@Override
	public void onItemDataResponse(final ItemDataResponse itemDataResponse)
	{
		Log.v(TAG, "KindlePurchasingObserver::onItemDataResponse - " + itemDataResponse.getItemDataRequestStatus());
		new ItemDataResponseAsync().execute(itemDataResponse);
	}

	@Override
	public void onPurchaseResponse(final PurchaseResponse purchaseResponse)
	{
		Log.v(TAG, "KindlePurchasingObserver::onPurchaseResponse - " + purchaseResponse.getPurchaseRequestStatus());

		// Conversion and the native callback run off the thread that delivered the response.
		new PurchaseResponseAsync().execute(purchaseResponse);
	}
	
	private class PurchaseResponseAsync extends AsyncTask<PurchaseResponse, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(PurchaseResponse... purchaseResponses)
		{
			Log.v(TAG, "PurchaseResponseAsync::doInBackground");
			PurchaseResponse purchaseResponse = purchaseResponses[0];
			
			PurchaseStruct order = new PurchaseStruct();
			order.m_RequestId = purchaseResponse.getRequestId();
			
			switch (purchaseResponse.getPurchaseRequestStatus())
			{
				case SUCCESSFUL:
				{
					order.m_Status = PURCHASING_SUCCESSFUL;
					// Receipt token and user ID are read only on success. Every other status sends
					// empty strings rather than null.
					order.m_Receipt = purchaseResponse.getReceipt().getPurchaseToken();
					order.m_UserId = purchaseResponse.getUserId();
				}
				break;
				case INVALID_SKU:
				{
					order.m_Status = PURCHASING_INVALID_SKU;
					order.m_Receipt = "";
					order.m_UserId = "";
				}
				break;
				case ALREADY_ENTITLED:
				{
					order.m_Status = PURCHASING_ALREADY_ENTITLED;
					order.m_Receipt = "";
					order.m_UserId = "";
				}
				break;
				// Covers FAILED and any status not listed above.
				default:
				{
					order.m_Status = PURCHASING_FAILED;
					order.m_Receipt = "";
					order.m_UserId = "";
				}
			}

			orderUpdateCallback(order);
			
			return true;
		}
	}
	
	
	private class ItemDataResponseAsync extends AsyncTask<ItemDataResponse, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(ItemDataResponse... itemDataResponses)
		{
			Log.v(TAG, "ItemDataResponseAsync::doInBackground");
			ItemDataResponse itemDataResponse = itemDataResponses[0];

			ProductInfoStruct productInfo = new ProductInfoStruct();
			productInfo.m_RequestId = itemDataResponse.getRequestId();
			ItemStruct itemStruct = new ItemStruct();
			
			switch (itemDataResponse.getItemDataRequestStatus())
			{
	    		case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
	    		{
	    			// An empty ItemStruct is attached, so m_Item is non-null here even though no
	    			// item data is read.
	    			productInfo.m_Item = itemStruct;

	    			for (String unavailableSku : itemDataResponse.getUnavailableSkus())
	    			{
	    				productInfo.m_UnavailableSkus = unavailableSku;
	    			}
	    			productInfo.m_Status = PURCHASING_SUCCESSFUL_WITH_UNAVAILABLE_SKUS;
	    		}
	        	break;
	    		case SUCCESSFUL:
	    		{
	    			final Map<String, Item> items = itemDataResponse.getItemData();
	    			
	    			for (String sku : items.keySet())
	    			{
	    				Item item = items.get(sku);
	    				itemStruct.m_Description = item.getDescription();
	    				itemStruct.m_Price = item.getPrice();
	    				itemStruct.m_Sku = item.getSku();
	    				itemStruct.m_Title = item.getTitle();
	    				
	    				productInfo.m_Item = itemStruct;
	    				
	    			}
	    			productInfo.m_UnavailableSkus = "";
	    			productInfo.m_Status = PURCHASING_SUCCESSFUL;
	    		}
	    		break;
	    		// Failure still sends an empty, non-null item and an empty SKU string so the
	    		// native side receives every field set.
	    		default:
	    		{
	    			
	    			productInfo.m_Item = itemStruct;
	    			productInfo.m_UnavailableSkus = "";
	    			productInfo.m_Status = PURCHASING_FAILED;
	    		}
	    	}
			
	    	productInformationCallback(productInfo);
			
			return true;
		}
	}
	
	
	}
