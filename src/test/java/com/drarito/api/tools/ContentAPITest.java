package com.drarito.api.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drarito.api.StandIn;
import com.drarito.api.data.AuthInfo;
import com.drarito.api.data.Content;
import com.drarito.api.data.ContentItem;
import com.drarito.api.tools.ContentAPI.APIContentResult;

import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;

import krc.itv.auth.AuthClient;
import krc.itv.auth.ClientCredentialException;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * L2, the content API calls the app makes, against ContentService: user info (plans to package
 * map), search then detail then playable and final URL, prepaid cards; 403, 404 and 401 become
 * their exceptions.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentAPITest {

    private AuthInfo info;
    private ContentAPI api;

    @Before
    public void setUp() throws Exception {
        info = StandIn.authInfo();
        api = new ContentAPI(RuntimeEnvironment.getApplication(), info);
    }

    /**
     * Redeems a new card bound to planId, which entitles the signed-in user to that plan's
     * packages; the nanoTime suffix keeps each card id unused.
     */
    private APIContentResult redeem(String planId) {
        String card = "card-" + System.nanoTime();
        StandIn.SERVICE.addCard(card, planId);
        return api.setPrepaidCard(card);
    }

    @Test
    public void initUserInfoMapsEntitledPackagesToCompanies() {
        assertTrue(redeem("plan-movie").isSuccess());
        // The result is a HashMap from package id to company id; only entitled packages are
        // expected, e.g. plan-movie gives pkg-movie to c1.
        APIContentResult r = api.initUserInfo(null, true);
        assertTrue(r.isSuccess());
        assertEquals("c1", ((HashMap<?, ?>) r.getResult()).get("pkg-movie"));
        // A fresh APIClient reads what initUserInfo stored, so this checks the persisted cache and
        // not the returned map.
        APIClient cache = new APIClient(RuntimeEnvironment.getApplication());
        assertEquals("plan-movie", cache.getPlanIdByPackageId("pkg-movie"));
        // The plan's status (what the home screen shows) is cached for each of its packages.
        assertTrue(cache.getPlanStatusByPackageId("pkg-movie").startsWith("有效期至"));
    }

    @Test
    public void prepaidCardAddsItsPlanOnce() {
        String card = "card-" + System.nanoTime();
        StandIn.SERVICE.addCard(card, "plan-free");
        APIContentResult first = api.setPrepaidCard(card);
        assertTrue((String) first.getResult(), first.isSuccess());
        APIContentResult again = api.setPrepaidCard(card);
        assertFalse(again.isSuccess());
        // assertEquals on the class means the second redemption must fail with a plain Exception,
        // not with any subclass such as NotFoundException.
        assertEquals(Exception.class, again.getException().getClass());
        assertTrue(api.setPrepaidCard("no-such-card").getException() instanceof NotFoundException);
    }

    @Test
    public void searchThenDetailThenPlayableUrl() {
        assertTrue(redeem("plan-free").isSuccess());
        // IdentityHashMap compares keys by reference, so the two distinct new String("style")
        // objects are two entries and the filter carries style twice, once per value.
        IdentityHashMap<String, String> filter = new IdentityHashMap<>();
        filter.put(new String("style"), "marquee");
        filter.put(new String("style"), "streaming");
        APIContentResult search = api.searchContent("c1", null, "article", Arrays.asList("pkg-news", "pkg-movie"), 0, 10, filter);
        assertTrue(search.isSuccess());
        assertEquals(2, search.getTotalCount());
        // Of the two hits, the second is the news content; its style property keeps the marquee
        // value as its first item.
        Content found = ((List<Content>) search.getResult()).get(1);
        assertEquals("g-news-1", found.getGuid());
        assertEquals("marquee", found.getPropertyMap().get("style").getPropertyItemList().get(0).getValue());

        Content detail = (Content) api.getContentDetail(found.getGuid()).getResult();
        assertEquals("Morning news", detail.getName());
        // getContentUrl fills the content's items in place, here with a URL carrying an
        // access_token query.
        api.getContentUrl(detail);
        ContentItem item = detail.getContentItemList().get(0);
        assertTrue(item.getUrl().contains("?access_token="));
        // getContentFinalUrl rewrites the same item's URL, which afterwards points at the stream
        // address for g-news-1.
        assertTrue(api.getContentFinalUrl(item).isSuccess());
        assertTrue(item.getUrl(), item.getUrl().startsWith("https://api.tvpay.example/stream/g-news-1/"));
    }

    @Test
    public void refusalsBecomeTheirExceptions() throws Exception {
        // g-kids-1 exists but no redeemed plan covers it, so the 403 becomes
        // PermissionDeniedException; an unknown id gives 404 and NotFoundException.
        assertTrue(api.getContentDetail("g-kids-1").getException() instanceof PermissionDeniedException);
        assertTrue(api.getContentDetail("no-such-content").getException() instanceof NotFoundException);
        // With the service's tokens expired, the 401 is expected as ClientCredentialException.
        StandIn.SERVICE.expireTokens();
        try {
            assertTrue(api.getContentDetail("g-news-1").getException() instanceof ClientCredentialException);
        } finally {
            // Invalidates the access token stored at the shared file path, so the next test signs
            // in again instead of reusing the expired one.
            new AuthClient(null, info.getApiRootUrl(), info.getClientId(), info.getClientSecret(), info.getFilePath())
                    .getAccessToken().invalidate();
        }
    }

    @Test
    public void contentWithoutPackageIsStillRead() throws Exception {
        // The content has no package key; reading its detail must still succeed.
        StandIn.SERVICE.content(new JSONObject().put("id", "g-open-1").put("name", "Open notice").put("style", "plain"));
        APIContentResult detail = api.getContentDetail("g-open-1");
        assertTrue(detail.isSuccess());
        assertEquals("Open notice", ((Content) detail.getResult()).getName());
    }
}
