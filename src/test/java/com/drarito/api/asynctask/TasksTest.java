package com.drarito.api.asynctask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import com.drarito.api.StandIn;
import com.drarito.api.data.AuthInfo;
import com.drarito.api.data.Content;
import com.drarito.api.data.ContentItem;
import com.drarito.api.data.Plan;
import com.drarito.api.tools.ContentAPI;
import com.drarito.api.tools.NotFoundException;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.net.ntp.TimeInfo;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * L3 and L4: each of the eleven tasks executed as an AsyncTask against ContentService (and
 * NtpService for the network time), its result taken from its listener.
 */
@RunWith(RobolectricTestRunner.class)
public class TasksTest {

    private Context ctx;
    /**
     * This is the same AuthInfo in every test, since StandIn hands out one client id and one temp
     * folder per JVM.
     */
    private AuthInfo info;
    /** What the listener's OnPostExcute got. */
    private Object[] post;

    /**
     * The card name takes System.nanoTime, so each setUp registers a new card rather than reusing
     * one the service has already redeemed. The assert stops the test before any task runs if the
     * redemption fails.
     */
    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        info = StandIn.authInfo();
        String card = "card-" + System.nanoTime();
        StandIn.SERVICE.addCard(card, "plan-movie");
        assertTrue(new ContentAPI(ctx, info).setPrepaidCard(card).isSuccess());
    }

    /** Runs the task as the app would and delivers its result on the main looper. */
    private Object[] run(AsyncTask<Void, Void, Void> task) throws Exception {
        // Cleared so that a listener that never fires yields null instead of the result of the
        // previous run, which matters where one test calls run twice.
        post = null;
        task.execute();
        // get blocks this thread until doInBackground has finished, or throws TimeoutException
        // after 60 seconds. The listener may not have been called yet, because onPostExecute is
        // posted to the main looper.
        task.get(60, TimeUnit.SECONDS);
        // Idling the main looper runs the posted onPostExecute, which calls the listener and fills
        // post. Without this step, run would return null.
        shadowOf(Looper.getMainLooper()).idle();
        return post;
    }

    @Test
    public void initUserInfoMapsPackagesAndDetailsPlans() throws Exception {
        Object[] r = run(InitUserInfoTask.newInstance(ctx, info, new InitUserInfoTask.InitUserInfoTask_OnPrePostExcute() {
            public void OnPreExcute() {
            }

            public void OnPostExcute(boolean success, Exception e, HashMap<String, String> map, List<Plan> plans) {
                post = new Object[] {success, map, plans};
            }
        }));
        assertTrue((Boolean) r[0]);
        // pkg-movie maps to company c1, the package that plan-movie from setUp's card includes.
        assertEquals("c1", ((HashMap<?, ?>) r[1]).get("pkg-movie"));
        List<Plan> plans = (List<Plan>) r[2];
        assertEquals(300, plans.get(plans.size() - 1).getPrice());
    }

    @Test
    public void userPlanListsValidPlans() throws Exception {
        Object[] r = run(GetUserPlanTask.newInstance(ctx, info, new GetUserPlanTask.GetUserPlanTask_OnPrePostExcute() {
            public void OnPreExcute() {
            }

            public void OnPostExcute(boolean ok, Exception e, List<Plan> plans) {
                post = new Object[] {ok, plans};
            }
        }, true));
        assertTrue((Boolean) r[0]);
        assertEquals("c1", ((List<Plan>) r[1]).get(0).getCompanyGuid());
    }

    @Test
    public void userDetailTellsTheAccountIsEnabled() throws Exception {
        Object[] r = run(GetUserDetailTask.newInstance(ctx, info, new GetUserDetailTask.GetUserDetailTask_OnPrePostExcute() {
            public void OnPreExcute() {
            }

            public void OnPostExcute(boolean ok, Exception e, boolean enabled) {
                post = new Object[] {ok, enabled};
            }
        }));
        assertTrue((Boolean) r[0]);
        assertTrue((Boolean) r[1]);
    }

    @Test
    public void buyFreePlanEntitlesTheFreePackage() throws Exception {
        Object[] r = run(BuyFreePlanTask.newInstance(ctx, info, new BuyFreePlanTask.BuyFreePlanTask_OnPrePostExcute() {
            public void OnPreExcute() {
            }

            public void OnPostExcute(boolean ok, Exception e) {
                post = new Object[] {ok};
            }
        }));
        assertTrue((Boolean) r[0]);
        // A direct synchronous ContentAPI call checks that, after the purchase, the account can
        // read g-news-1's detail.
        assertTrue(new ContentAPI(ctx, info).getContentDetail("g-news-1").isSuccess());
    }

    @Test
    public void propertyGivesTheRawAnswer() throws Exception {
        Object[] r = run(GetPropertyTask.newInstance(ctx, info, "default_company", new GetPropertyTask.GetPropertyTask_OnPrePostExcute() {
            public void OnPreExcute() {
            }

            public void OnPostExcute(boolean ok, Exception e, String body) {
                post = new Object[] {ok, body};
            }
        }));
        assertTrue((Boolean) r[0]);
        // The body is the server's raw text, so the check looks for c1 as a quoted JSON string
        // instead of parsing it.
        assertTrue(((String) r[1]).contains("\"c1\""));
    }

    @Test
    public void contentListSkipsPackagesNotEntitled() throws Exception {
        // The keys are package ids and the values are companies. Only pkg-movie is entitled by
        // setUp's card, so the total is 1 and pkg-kids adds nothing.
        HashMap<String, String> packages = new HashMap<>();
        packages.put("pkg-movie", "c1");
        packages.put("pkg-kids", "c2");
        Object[] r = run(GetContentListTask.newInstance(ctx, info, packages, new GetContentListTask.GetContentListTask_OnPrePostExcute() {
            public void OnPreExcute(AsyncTask<?, ?, ?> task) {
            }

            public void OnPostExcute(boolean ok, Exception e, int total, List<Content> list) {
                post = new Object[] {ok, total, list};
            }
        }));
        assertTrue((Boolean) r[0]);
        assertEquals(1, r[1]);
        assertEquals("g-movie-1", ((List<Content>) r[2]).get(0).getGuid());
    }

    @Test
    public void searchFiltersByStyle() throws Exception {
        // IdentityHashMap matches keys by reference, so a filter can carry the same key name more
        // than once. new String makes this key its own object rather than the shared literal.
        IdentityHashMap<String, String> filter = new IdentityHashMap<>();
        filter.put(new String("style"), "logo");
        Object[] r = run(SearchContentTask.newInstance(ctx, new SearchContentTask.SearchMediaTask_OnPrePostExcute() {
            public void OnPreExcute() {
            }

            public void OnPostExcute(boolean ok, Exception e, int total, List<Content> list) {
                post = new Object[] {ok, total, list};
            }
        }, info, "c1", null, "article", filter, 0, 10));
        assertTrue((Boolean) r[0]);
        // Two articles in c1 carry the logo style, and g-news-2 is listed first.
        assertEquals(2, r[1]);
        assertEquals("g-news-2", ((List<Content>) r[2]).get(0).getGuid());
    }

    /**
     * Unlike the other listeners, this one keeps the Exception at index 1 so that callers can
     * check the failure type, and it keeps the Content at index 2.
     */
    private Object[] detail(String guid) throws Exception {
        return run(GetContentDetailTask.newInstance(ctx, info, new GetContentDetailTask.GetContentDetailTask_OnPrePostExcute() {
            public void OnPreExcute(AsyncTask<?, ?, ?> task) {
            }

            public void OnPostExcute(boolean ok, Exception e, Content content) {
                post = new Object[] {ok, e, content};
            }
        }, guid));
    }

    @Test
    public void contentDetailCarriesItemsAndMedia() throws Exception {
        Object[] r = detail("g-movie-1");
        assertTrue((Boolean) r[0]);
        assertEquals("http", ((Content) r[2]).getMediaItemList().get(0).getType());
        // An unknown guid comes back through the listener as a NotFoundException; run itself does
        // not throw.
        assertTrue(detail("no-such-content")[1] instanceof NotFoundException);
    }

    @Test
    public void contentUrlCarriesTheToken() throws Exception {
        // The URL task needs a Content already filled in by the detail task, so the detail runs
        // first. run clears post between the two tasks.
        Content content = (Content) detail("g-movie-1")[2];
        Object[] r = run(GetContentUrlTask.newInstance(ctx, info, new GetContentUrlTask.GetContentUrlTask_OnPrePostExcute() {
            public void OnPreExcute() {
            }

            public void OnPostExcute(boolean ok, Exception e, Content c) {
                post = new Object[] {ok, c};
            }
        }, content));
        assertTrue((Boolean) r[0]);
        assertTrue(((Content) r[1]).getContentItemList().get(0).getUrl().contains("?access_token="));
    }

    @Test
    public void finalUrlIsTheRedirectTarget() throws Exception {
        // The content and its tokenized URL are fetched synchronously through ContentAPI, so only
        // the final-URL step runs as a task.
        ContentAPI api = new ContentAPI(ctx, info);
        Content content = (Content) api.getContentUrl((Content) api.getContentDetail("g-movie-1").getResult()).getResult();
        ContentItem item = content.getContentItemList().get(0);
        Object[] r = run(GetContentFinalUrlTask.newInstance(new GetContentFinalUrlTask.GetContentFinalUrlTask_OnPrePostExcute() {
            public void OnPreExcute() {
            }

            public void OnPostExcute(boolean ok, Exception e, ContentItem i) {
                post = new Object[] {ok, i};
            }
        }, item));
        assertTrue((Boolean) r[0]);
        // The assertions read item, not r[1], so they rely on the task writing the redirect target
        // back into this ContentItem. The access_token query from the tokenized URL is gone there.
        // The message argument prints the actual URL on failure.
        assertTrue(item.getUrl(), item.getUrl().startsWith("https://api.tvpay.example/stream/g-movie-1/"));
        assertFalse(item.getUrl().contains("access_token"));
    }

    @Test
    public void networkTimeComesFromTheFirstServer() throws Exception {
        Object[] r = run(GetNTPServerTimeTask.newInstance(new GetNTPServerTimeTask.GetNTPServerTimeTask_OnPrePostExcute() {
            public void OnPreExcute() {
            }

            public void OnPostExcute(boolean ok, TimeInfo timeInfo) {
                post = new Object[] {ok, timeInfo};
            }
        }));
        TimeInfo time = (TimeInfo) r[1];
        // TimeInfo offsets are in milliseconds, so the returned time may differ from the local
        // clock by less than one second.
        assertTrue(Math.abs(time.getOffset()) < 1000);
    }

    /** A search by name in company c1 for articles, with no other filter. */
    private Object[] search(String name) throws Exception {
        return run(SearchContentTask.newInstance(ctx, new SearchContentTask.SearchMediaTask_OnPrePostExcute() {
            public void OnPreExcute() {
            }

            public void OnPostExcute(boolean ok, Exception e, int total, List<Content> list) {
                post = new Object[] {ok, total, list};
            }
        }, info, "c1", name, "article", new IdentityHashMap<String, String>(), 0, 10));
    }

    /** A content that is in no package comes without a package object. */
    private void addContentWithoutPackage() throws Exception {
        // The JSON has an id, a name and a style but no package entry, which is the case that the
        // search and detail tests cover.
        StandIn.SERVICE.content(new JSONObject().put("id", "g-loose-1").put("name", "Loose note").put("style", "plain"));
    }

    @Test
    public void searchKeepsAContentWithoutPackage() throws Exception {
        addContentWithoutPackage();
        // Searching by the exact name puts the new content first in the list.
        Object[] r = search("Loose note");
        assertTrue((Boolean) r[0]);
        assertEquals("g-loose-1", ((List<Content>) r[2]).get(0).getGuid());
    }

    @Test
    public void searchBuildsAPropertyOfPlainValues() throws Exception {
        // One property array mixes a string and a number.
        StandIn.SERVICE.content(new JSONObject().put("id", "g-plain-1").put("name", "Plain grades")
                .put("style", "plain").put("props", new JSONObject().put("grade", new JSONArray().put("a").put(2))));
        Object[] r = search("Plain grades");
        assertTrue((Boolean) r[0]);
        List<Content.Property.PropertyItem> items = ((List<Content>) r[2]).get(0).getPropertyMap().get("grade").getPropertyItemList();
        // Each array element becomes one PropertyItem, in order, and the number 2 is read back as
        // the string "2".
        assertEquals("a", items.get(0).getValue());
        assertEquals("2", items.get(1).getValue());
    }

    @Test
    public void contentDetailKeepsAContentWithoutPackage() throws Exception {
        addContentWithoutPackage();
        Object[] r = detail("g-loose-1");
        assertTrue((Boolean) r[0]);
        assertEquals("Loose note", ((Content) r[2]).getName());
    }
}
