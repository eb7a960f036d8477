package com.drarito.api.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drarito.api.data.SkykingAccount;
import com.drarito.api.tools.APItwtv.APItwtvResult;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.ShopMemberService;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class APItwtvTest {

    /**
     * Static, so the count survives the new instance JUnit creates for each test and every test
     * gets an unused member id.
     */
    private static int members;
    private APItwtv api;
    private String id;
    private SkykingAccount account;

    @Before
    public void registerAndLogin() throws Exception {
        StubServer.start();
        api = new APItwtv(RuntimeEnvironment.getApplication());
        id = "member" + ++members;
        assertTrue(api.register(id, "pw1", "TW", "Amy", "F", "A" + id, "1990-01-02", "0912", "", "100", "Taipei", "").isSuccess());
        account = new SkykingAccount(id, "pw1");
        assertTrue(api.login(account).isSuccess());
    }

    @Test
    public void userInfoAndEdit() {
        assertTrue(api.getUserinfo(account).isSuccess());
        assertEquals("Taipei", account.getAddress());
        SkykingAccount input = new SkykingAccount();
        input.setName("Amy Lin");
        assertTrue(api.modifyUserinfo(account, input).isSuccess());
        // The name is cleared first so that the second getUserinfo must write it back from the
        // server. Only the name it writes is asserted.
        account.setName(null);
        api.getUserinfo(account);
        assertEquals("Amy Lin", account.getName());
    }

    @Test
    public void passwordChange() {
        assertTrue(api.modifyPassword(account, "pw2").isSuccess());
        assertTrue(api.login(new SkykingAccount(id, "pw2")).isSuccess());
    }

    @Test
    public void forgottenPassword() {
        // The forgot request must match the "A" + id value and the birth date given at
        // registration.
        assertTrue(api.getForgotVerify("A" + id, "1990-01-02").isSuccess());
        assertTrue(api.modifyPasswordByForgot(ShopMemberService.current.verifyCode(id), id, "pw3").isSuccess());
        assertTrue(api.login(new SkykingAccount(id, "pw3")).isSuccess());
    }

    @Test
    public void wallet() throws Exception {
        // The deposit of 50 and 5 shows up as walletUni 50 and walletCompany 5 on the account
        // after getUserWallet.
        ShopMemberService.current.deposit(id, 50, 0, 5, "top-up");
        APItwtvResult result = api.getUserWallet(account);
        assertEquals(APItwtvResult.ACTION.WALLET, result.getAction());
        assertEquals(50, account.getSkykingWallet().getWalletUni());
        assertEquals(5, account.getSkykingWallet().getWalletCompany());
    }

    @Test
    public void systemKey() {
        assertEquals("FREE", ((String[]) api.getSystemChannelKey().getResult())[0]);
    }

    @Test
    public void channelListKeepsEveryDataElement() throws Exception {
        ShopMemberService.current.grantPlan(id, "SPORT", "2025-01-01", "2025-12-31", "Sports");
        // The query date falls inside the granted SPORT range, and both channel data elements must
        // survive parsing.
        assertEquals(2, ((List<?>) api.getUserChannelList(account.getToken(), "2025-06-01", "SPORT").getResult()).size());
    }

    @Test
    public void wrongPasswordAndUnknownToken() {
        APItwtvResult login = api.login(new SkykingAccount(id, "nope"));
        assertFalse(login.isSuccess());
        assertEquals("wrong password", login.getResult());
        // The three-argument constructor sets a token the server never issued, so the call fails
        // even though the id and password are valid.
        assertFalse(api.getUserinfo(new SkykingAccount(id, "pw1", "stale")).isSuccess());
    }
}
