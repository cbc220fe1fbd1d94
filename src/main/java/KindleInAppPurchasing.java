import com.NorreLin.KindleInAppPurchasing.KindlePurchasingObserver;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.ideaworks3d.marmalade.LoaderAPI;

import java.util.HashSet;
import java.util.Set;

/**
 * This class handles the passing of the kindle in app purchaseing calls to the correct Android
 * callbacks based on the Amazon iap system.
 *
 */
class KindleInAppPurchasing
{
	public void kindleInAppPurchasingStart()
	{
		PurchasingManager.registerObserver(new KindlePurchasingObserver(LoaderAPI.getActivity()));

	}
	
	public void kindleInAppPurchasingStop()
	{
		
	}
	
	/**
	 * The whole string is sent as one SKU; it is not split into several.
	 */
	public void kindleInAppPurchasingRequestProductInformation(String productSkuSet)
	{
		Set<String> productSkus = new HashSet<String>();
		productSkus.add(productSkuSet);
		// Results arrive asynchronously through KindlePurchasingObserver.onItemDataResponse, not
		// from this call.
		PurchasingManager.initiateItemDataRequest(productSkus);
	}
	
	/**
	 * The outcome is delivered later to KindlePurchasingObserver.onPurchaseResponse.
	 */
	public void kindleInAppPurchasingRequestPayment(String productSku)
	{
		PurchasingManager.initiatePurchaseRequest(productSku);
	}
	
	public void kindleInAppPurchasingRequestUserId()
	{
		PurchasingManager.initiateGetUserIdRequest();
	}
}
