import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.NorreLin.KindleInAppPurchasing.KindlePurchasingObserver;
import com.norrelin.express2013.Host;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KindleInAppPurchasingTest {
    private final KindleInAppPurchasing purchasing = new KindleInAppPurchasing();

    @Before
    public void startStore() throws Exception {
        Host.launch();
        PurchasingManager.setUserId(null);
        purchasing.kindleInAppPurchasingStart();
    }

    @Test
    public void startRegistersTheObserver() throws Exception {
        Field observer = PurchasingManager.class.getDeclaredField("observer");
        observer.setAccessible(true);

        assertTrue(observer.get(null) instanceof KindlePurchasingObserver);
    }

    @Test
    public void productInformationBringsTheItemOrTheUnavailableSku() throws Exception {
        PurchasingManager.addItem(new Item("gold", "0.99", "Gold", "A bag of gold"));

        purchasing.kindleInAppPurchasingRequestProductInformation("gold");
        purchasing.kindleInAppPurchasingRequestProductInformation("silver");

        List<String> lines = awaitTraces(2);
        assertTrue(lines.get(0), lines.get(0).matches("KindlePurchasingObserver.productInformationCallback m_Status=1 m_RequestId=\\S+ "
                + "m_UnavailableSkus= m_Description=A bag of gold m_Price=0.99 m_Sku=gold m_Title=Gold"));
        assertTrue(lines.get(1), lines.get(1).matches("KindlePurchasingObserver.productInformationCallback m_Status=2 m_RequestId=\\S+ "
                + "m_UnavailableSkus=silver m_Description=null m_Price=null m_Sku=null m_Title=null"));
    }

    @Test
    public void paymentsFailUnpaidAndSucceedOncePaid() throws Exception {
        PurchasingManager.addItem(new Item("sword", "1.99", "Sword", "A sharp sword"));
        PurchasingManager.setUserId("player-1");

        purchasing.kindleInAppPurchasingRequestPayment("sword");
        purchasing.kindleInAppPurchasingRequestPayment("shield");
        awaitTraces(2);
        PurchasingManager.setPaid("sword");
        purchasing.kindleInAppPurchasingRequestPayment("sword");
        awaitTraces(3);
        purchasing.kindleInAppPurchasingRequestPayment("sword");

        List<String> lines = awaitTraces(4);
        String order = "KindlePurchasingObserver.orderUpdateCallback m_Status=";
        assertTrue(lines.get(0), lines.get(0).matches(order + "0 m_RequestId=\\S+ m_UserId= m_Receipt="));
        assertTrue(lines.get(1), lines.get(1).matches(order + "4 m_RequestId=\\S+ m_UserId= m_Receipt="));
        assertTrue(lines.get(2), lines.get(2).matches(order + "1 m_RequestId=\\S+ m_UserId=player-1 m_Receipt=\\S+"));
        assertTrue(lines.get(3), lines.get(3).matches(order + "3 m_RequestId=\\S+ m_UserId= m_Receipt="));
    }

    @Test
    public void theUserIdComesWithTheUsersPurchases() throws Exception {
        purchasing.kindleInAppPurchasingRequestUserId();
        assertTrue(awaitTraces(1).get(0).matches("KindlePurchasingObserver.userIdCallback m_Status=0 m_RequestId=\\S+ m_UserId="));
        PurchasingManager.addItem(new Item("map", "2.99", "Map", "The world map"));
        PurchasingManager.setUserId("player-2");
        PurchasingManager.setPaid("map");
        purchasing.kindleInAppPurchasingRequestPayment("map");
        String receipt = awaitTraces(2).get(1).replaceAll(".* m_Receipt=", "");

        purchasing.kindleInAppPurchasingRequestUserId();

        List<String> lines = awaitTraces(4);
        assertTrue(lines.get(2), lines.get(2).matches("KindlePurchasingObserver.userIdCallback m_Status=1 m_RequestId=\\S+ m_UserId=player-2"));
        assertTrue(lines.get(3), lines.get(3).matches("KindlePurchasingObserver.orderUpdateCallback m_Status=1 m_RequestId=\\S+ "
                + "m_UserId=player-2 m_Receipt=" + receipt));
    }

    private static List<String> awaitTraces(int count) throws InterruptedException {
        Host.await(count + " traces", () -> Host.traces().size() >= count);
        return Host.traces();
    }
}
