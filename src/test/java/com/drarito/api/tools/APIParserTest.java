package com.drarito.api.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drarito.api.StandIn;
import com.drarito.api.data.AuthInfo;
import com.drarito.api.data.Content;
import com.drarito.api.data.Plan;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import krc.itv.auth.AuthClient;

import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** L7, APIParser on the stand-in's content and plan answers, fetched with Network. */
@RunWith(RobolectricTestRunner.class)
public class APIParserTest {

    private static String get(String url, Map<String, String> headers, Map<String, String> query) throws Exception {
        // The whole body is read as a String and passed on whatever the status code, so an error
        // body would reach the parser as is.
        return EntityUtils.toString(Network.getHttpClient().execute(Network.getHttpGet(url, headers, query)).getEntity());
    }

    /** The Bearer header of the tests' user, signed in as the app does. */
    private static Map<String, String> signIn(AuthInfo a) throws Exception {
        // AuthClient gets null as its first argument, and the token comes from the same client id,
        // secret and folder that StandIn gives every test.
        String token = new AuthClient(null, a.getApiRootUrl(), a.getClientId(), a.getClientSecret(), a.getFilePath())
                .getAccessToken().getToken();
        return Collections.singletonMap("Authorization", "Bearer " + token);
    }

    @Test
    public void parsesContentsAndPlans() throws Exception {
        AuthInfo a = StandIn.authInfo();
        Map<String, String> auth = signIn(a);
        List<Content> contents = APIParser.parserContentList(get(a.getApiRootUrl() + "/api/c1/content", auth, Collections.singletonMap("package", "pkg-news")));
        assertEquals(2, contents.size());
        Content c = contents.get(0);
        assertEquals("g-news-1", c.getGuid());
        assertEquals("new", c.getPropertyMap().get("tag").getPropertyItemList().get(0).getValue());
        assertEquals("marquee", c.getPropertyMap().get("style").getPropertyItemList().get(0).getValue());
        assertEquals("0", c.getPropertyMap().get("style").getPropertyItemList().get(0).getExtra());

        Plan plan = APIParser.parserPlan(get(a.getApiRootUrl() + "/api/c1/plan/plan-movie", auth, null));
        assertEquals(300, plan.getPrice());
        assertEquals("pkg-movie", plan.getApiPackageList().get(0).getId());

        // The plan list holds several plans, so the one priced 300 is picked out and must be
        // plan-movie.
        assertEquals("plan-movie", APIParser.parserPlanList(get(a.getApiRootUrl() + "/api/c1/plan", auth, null)).stream().filter(p -> p.getPrice() == 300).findFirst().get().getId());
        Plan own = APIParser.parserUserPlanList(get(a.getApiRootUrl() + "/user/plan", auth, null)).get(0);
        assertEquals("c1", own.getCompanyGuid());
        // Status is display text, not a code, and starts with a fixed Chinese valid-until prefix.
        assertTrue(own.getStatus().startsWith("有效期至"));
    }

    @Test
    public void contentWithoutPackage() throws Exception {
        AuthInfo a = StandIn.authInfo();
        // The content is added before signing in and has no package entry, so parserContent must
        // cope with the missing package object.
        StandIn.SERVICE.content(new JSONObject().put("id", "g-open-2").put("name", "Open notice").put("style", "plain"));
        Map<String, String> auth = signIn(a);
        assertEquals("Open notice", APIParser.parserContent(get(a.getApiRootUrl() + "/api/content/g-open-2", auth, null)).getName());
    }
}
