/*
 * Tests ShoppingAPI end to end against the stub ShoppingService started by StubServer, covering
 * tokens, companies, products, orders, logistics, payments, refunds and error replies. Before each
 * test the API drops any stored token, gets an anonymous token, then signs in with a Google grant
 * under a new code, so each test works as a new user with no orders. Orders go through addOrder,
 * modifyOrder and checkoutOrder before payment or refund calls; ShoppingService.current lets tests
 * reach into the stub for line ids, OTPs and paid marks. Results are APIILCResult values read
 * through isSuccess, getResult, getTotalCount, getStatusCode and the error fields.
 */
package com.drarito.api.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.drarito.api.data.ExpectProduct;
import com.drarito.api.data.Order;
import com.drarito.api.data.OrderLogistics;
import com.drarito.api.data.OrderLogisticsMethod;
import com.drarito.api.data.OrderRefund;
import com.drarito.api.data.OrderStatusTime;
import com.drarito.api.data.PayCreditCard;
import com.drarito.api.data.Product;
import com.drarito.api.data.ShoppingAccessToken;
import com.drarito.api.tools.ShoppingAPI.APIILCResult;

import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.ShoppingService;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ShoppingAPITest {

    /**
     * Static so it keeps counting across test instances; each sign-in uses code1, code2 and so on,
     * giving every test its own user.
     */
    private static int users;
    private ShoppingAPI api;

    @Before
    public void signIn() throws Exception {
        StubServer.start();
        api = new ShoppingAPI(RuntimeEnvironment.getApplication(), "tv-client", "secret");
        // Clears a token kept from an earlier test before asking for new ones.
        api.shoppingAccessTokenInvalidate();
        assertTrue(api.getAccessTokenByAnonymous().isSuccess());
        assertTrue(api.getAccessToken(ShoppingAPI.GRANT_TYPE.google, "code" + ++users).isSuccess());
    }

    /** A checked-out order of two white TV boxes (2 x 2090) delivered home (fee 100). */
    private Order checkedOut() {
        // One order of product p1 with 12L as its third argument and amount 2; the total check
        // below expects 2 x 2090 = 4180 plus the home delivery fee of 100, so 4280.
        Order order = (Order) api.addOrder("c1", "p1", 12L, 2).getResult();
        OrderLogisticsMethod home = new OrderLogisticsMethod();
        home.setId("home");
        OrderLogistics logistics = new OrderLogistics();
        logistics.setName("Amy");
        logistics.setOrderLogisticsMethod(home);
        assertEquals(4280, ((Order) api.modifyOrder("c1", order.getId(), logistics).getResult()).getTotal());
        assertTrue(api.checkoutOrder(order.getId()).isSuccess());
        return order;
    }

    @Test
    public void tokens() {
        String first = api.getShoppingAccessToken().getToken();
        api.shoppingAccessTokenInvalidate();
        // After invalidation no token is held, so the getter returns null until a new grant.
        assertEquals(null, api.getShoppingAccessToken());
        ShoppingAccessToken next = (ShoppingAccessToken) api.getAccessToken(ShoppingAPI.GRANT_TYPE.skyking, "other").getResult();
        assertNotEquals(first, next.getToken());
    }

    @Test
    public void companyAndProperties() {
        assertTrue(api.getCompanyDetail("c1").isSuccess());
        assertTrue(((String) api.getClientProperty("shop").getResult()).contains("\"default_company\":\"c1\""));
        assertTrue(((String) api.getProductDiscount("c1", "d1").getResult()).contains("Opening"));
        // "nope" is unknown, so the returned map keeps only c1.
        Map<?, ?> companies = (Map<?, ?>) api.getCompanyListDetail(Arrays.asList("c1", "nope")).getResult();
        assertEquals("[c1]", companies.keySet().toString());
    }

    @Test
    public void products() {
        // A single key; the API takes an IdentityHashMap so callers may repeat a key.
        IdentityHashMap<String, String> tag = new IdentityHashMap<>();
        tag.put("tag", "hot");
        APIILCResult search = api.searchProduct("c1", tag, 0, 10);
        assertEquals(1, search.getTotalCount());
        assertEquals("Channel pack", ((List<Product>) search.getResult()).get(0).getName());
        assertEquals(2490, ((Product) api.getProductDetail("c1", "p1").getResult()).getListPrice());
        ExpectProduct known = new ExpectProduct(), gone = new ExpectProduct();
        known.setCompanyId("c1");
        known.setId("p2");
        gone.setCompanyId("c1");
        gone.setId("p9");
        // Fills the passed ExpectProduct objects in place: p2 gets its price of 300, p9 is unknown
        // and is marked not valid.
        api.getProductListDetail(Arrays.asList(known, gone));
        assertEquals(300, known.getPrice());
        assertFalse(gone.isVaild());
    }

    @Test
    public void ordersAddModifyListAndStatus() {
        ExpectProduct box = new ExpectProduct(), pack = new ExpectProduct();
        box.setId("p1");
        box.setAmount(1);
        pack.setId("p2");
        pack.setAmount(3);
        // Box 1 x 1990 plus pack 3 x 300 = 2890.
        Order order = (Order) api.addOrderList("c1", Arrays.asList(box, pack)).getResult();
        assertEquals(1990 + 900, order.getTotal());
        // The id of the order's second line (index 1), the pack; setting its amount to 1 brings
        // the total to 1990 + 300 = 2290.
        String line = ShoppingService.current.itemId(order.getId(), 1);
        assertEquals(1990 + 300, ((Order) api.modifyOrder("c1", order.getId(), line, null, 1).getResult()).getTotal());
        // A second order, cancelled at once, so the open-order list below holds only the first
        // one.
        Order cancelled = (Order) api.addOrder("c1", "p2", 1).getResult();
        assertTrue(api.cancelOrder(cancelled.getId()).isSuccess());
        // The last argument filters by status; the cancelled order is left out, so the count is 1.
        APIILCResult open = api.getOrderList(0, 10, 1);
        assertEquals(1, open.getTotalCount());
        assertEquals(order.getId(), ((List<Order>) open.getResult()).get(0).getId());
        assertEquals(2290, ((Order) api.getOrderContent(order.getId()).getResult()).getSubtotal());
        assertEquals("open", ((List<OrderStatusTime>) api.getOrderStatusTimeTable(order.getId()).getResult()).get(0).getStatus());
    }

    @Test
    public void checkout() {
        Order order = checkedOut();
        // Both paging arguments are -1 and the statuses 2 and 3 are asked for; the new user's only
        // order, checked out, is the single hit.
        assertEquals(1, api.getOrderList(-1, -1, new int[]{2, 3}).getTotalCount());
        List<OrderStatusTime> times = (List<OrderStatusTime>) api.getOrderStatusTimeTable(order.getId()).getResult();
        // The status timeline ends with the checkout.
        assertEquals("checked out", times.get(times.size() - 1).getStatus());
    }

    @Test
    public void logistics() {
        // A physical product offers two delivery methods, the digital p2 only one.
        Order order = (Order) api.addOrder("c1", "p1", 1).getResult();
        assertEquals(2, ((List<?>) api.getOrderLogistics(order.getId()).getResult()).size());
        Order digital = (Order) api.addOrder("c1", "p2", 1).getResult();
        assertEquals(1, ((List<?>) api.getOrderLogistics(digital.getId()).getResult()).size());
    }

    @Test
    public void paymentAndOtp() {
        Order order = checkedOut();
        // Four payment methods are offered for the checked-out order.
        assertEquals(4, ((List<?>) api.getOrderPayment(order.getId()).getResult()).size());
        // Each of ATM, CVS and coin payment locks the order, so the lock is removed before trying
        // the next method.
        assertTrue(api.payOrderByATM(order.getId(), "004", 0).isSuccess());
        assertTrue(api.removePaymentLocking(order.getId()).isSuccess());
        assertTrue(api.payOrderByCVS(order.getId(), "family", 0).isSuccess());
        assertTrue(api.removePaymentLocking(order.getId()).isSuccess());
        assertTrue(api.payOrderByCoin(order.getId(), 80).isSuccess());
        assertTrue(api.removePaymentLocking(order.getId()).isSuccess());
        PayCreditCard card = (PayCreditCard) api.payOrderByCreditCard(order.getId(), "Amy", "4111111111111111", "A123", "30", "12", "123", 0).getResult();
        // The OTP for the credit card trade is read from the stub, which completes the card
        // payment.
        assertTrue(api.payOrderOTP(order.getId(), card.getTradeNumber(), ShoppingService.current.otp(card.getTradeNumber())).isSuccess());
        assertEquals(0, ((Order) api.getOrderContent(order.getId()).getResult()).getTotalPaid());
    }

    @Test
    public void refunds() {
        Order order = checkedOut();
        // The stub marks the order paid; a refund is refused otherwise, as the error test shows.
        ShoppingService.current.markPaid(order.getId());
        IdentityHashMap<String, String> form = new IdentityHashMap<>();
        form.put("content", "broken");
        // Refund of the first line (index 0), the two boxes, so the refund total is 2 x 2090 =
        // 4180 without the delivery fee.
        String refundId = (String) api.applyOrderRefund(order.getId(), ShoppingService.current.itemId(order.getId(), 0), form).getResult();
        assertEquals(4180, ((OrderRefund) api.orderRefundDetail(order.getId(), refundId).getResult()).getTotal());
        assertTrue(api.cancelOrderRefund(order.getId(), refundId).isSuccess());
        OrderRefund refund = ((List<OrderRefund>) api.orderRefundRecord(order.getId()).getResult()).get(0);
        assertEquals("cancelled", refund.getRefundStatus().getName());
    }

    @Test
    public void errorRepliesFillErrorFields() {
        Order open = (Order) api.addOrder("c1", "p1", 1).getResult();
        // Paying an order that is not checked out gives 400 with the error code
        // order_not_checked_out.
        APIILCResult early = api.payOrderByATM(open.getId(), "004", 0);
        assertEquals(400, early.getStatusCode());
        assertEquals("order_not_checked_out", early.getErrorMsg());
        Order order = checkedOut();
        // The first ATM payment locks the order, so the CVS attempt fails with the pending-payment
        // description.
        api.payOrderByATM(order.getId(), "004", 0);
        APIILCResult locked = api.payOrderByCVS(order.getId(), "family", 0);
        assertFalse(locked.isSuccess());
        assertEquals("a payment is pending", locked.getErrorDesc());
        assertEquals("order_not_paid", api.applyOrderRefund(order.getId(), "I1", new IdentityHashMap<String, String>()).getErrorMsg());
        // The third argument is a time a minute ahead of now, and the reply is expected as 304
        // with no content.
        APIILCResult unchanged = api.getOrderContent(order.getId(), null, System.currentTimeMillis() + 60000);
        assertEquals(304, unchanged.getStatusCode());
        api.shoppingAccessTokenInvalidate();
        // A ShoppingAPI built without client id and secret gets invalid_client when asking for a
        // token.
        APIILCResult noClient = new ShoppingAPI(RuntimeEnvironment.getApplication()).getAccessToken(ShoppingAPI.GRANT_TYPE.skyking, "x");
        assertEquals("invalid_client", noClient.getErrorMsg());
    }

    @Test
    public void productWithPlainValueArray() throws Exception {
        ShoppingService.current.addProduct(new JSONObject().put("id", "c8").put("name", "Antenna Shop"),
                new JSONObject().put("id", "p8").put("name", "Antenna").put("tags", new JSONArray().put("new").put(3)));
        Product antenna = (Product) api.getProductDetail("c8", "p8").getResult();
        assertEquals("Antenna", antenna.getName());
        assertEquals("3", antenna.getPropertyMap().get("tags").getPropertyItemList().get(1).getValue());
    }

    @Test
    public void companyWithPlainValueArray() throws Exception {
        // The company carries an array of plain strings; reading the company and its product must
        // still succeed.
        ShoppingService.current.addProduct(new JSONObject().put("id", "c9").put("name", "Cable Shop").put("regions", new JSONArray().put("north").put("south")),
                new JSONObject().put("id", "p9").put("name", "Cable"));
        assertTrue(api.getCompanyDetail("c9").isSuccess());
        assertEquals("Cable", ((Product) api.getProductDetail("c9", "p9").getResult()).getName());
    }

    @Test
    public void clientCredentialsWithPlusAndSlashInBase64() {
        // "tv>client:s?cret" is "dHY+Y2xpZW50OnM/Y3JldA==" in Base64
        ShoppingAPI other = new ShoppingAPI(RuntimeEnvironment.getApplication(), "tv>client", "s?cret");
        assertTrue(other.getProductDetail("c1", "p1").isSuccess());
    }
}
