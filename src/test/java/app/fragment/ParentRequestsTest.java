package app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import retrofit.ActPromiseApi.ActPromiseApiResult;
import retrofit.ListPromiseApi.PromiseResultData;
import retrofit.QueryPromiseApi.QueryPromiseData;
import retrofit.parent.ListKidApi.ListKidApiResult;

/**
 * The parent's phone and the kid's device against the stand-in server: login, kids, rules and
 * promises, through the request classes as the screens call them.
 */
@RunWith(RobolectricTestRunner.class)
public class ParentRequestsTest {

    @Before
    public void setUp() throws Exception {
        Probe.server();
    }

    @Test
    public void parentAddsListsSwitchesAndRemovesKids() throws Exception {
        String first = Probe.registerDevice();
        String second = Probe.registerDevice();
        Probe.loginParent("13900000002");
        Probe.bindKid(first);
        Probe.bindKid(second);
        assertEquals(second, listKids().data.kid_now);

        Probe<String, String> change = new Probe<>();
        KidRoleUpdater.changeKidStatusWithCallback(change, false, first);
        change.await().in();
        ListKidApiResult switched = listKids();
        assertEquals(2, switched.data.kid_list.size());
        assertEquals(first, switched.data.kid_now);

        Probe<String, String> remove = new Probe<>();
        KidRoleUpdater.changeKidStatusWithCallback(remove, true, first);
        remove.await().in();
        ListKidApiResult left = listKids();
        assertEquals(1, left.data.kid_list.size());
        assertEquals(second, left.data.kid_now);
    }

    @Test
    public void kidRuleIsWhatTheKidQueryReadsBack() throws Exception {
        String ueid = Probe.registerDevice();
        Probe.loginParent("13900000003");
        Probe.bindKid(ueid);
        // Once bound the kid has a head image, the answer the callers wait for.
        Probe<String, String> meta = new Probe<>();
        KidMetaRequest.request(meta, null, "Ben", "2014");
        meta.await().in();

        Probe<String, String> rule = new Probe<>();
        KidRuleRequest.kidRule(rule, 3);
        rule.await().in();
        Probe<String, String> query = new Probe<>();
        QueryKidRequest.queryKid(query);
        assertEquals("Ben", query.await().in());
        assertEquals(3, GuideStore.getMaxHour());
        assertEquals("Ben", UserConfigStore.getKidName());
    }

    @Test
    public void promiseIsCreatedAckedStarredCountedClosedDeletedAndDenied() throws Exception {
        String ueid = Probe.registerDevice();
        Probe.loginParent("13900000004");
        Probe.bindKid(ueid);

        RoleStore.setParent(false);
        Probe<String, String> add = new Probe<>();
        // The parent's items go in kid, the kid's in seq, as the app's forms fill them.
        AddPromiseRequest.request(add, Arrays.asList("park"), Collections.singletonList("homework"), "ice cream");
        add.await().in();

        RoleStore.setParent(true);
        PromiseResultData waiting = listPromises().get(0);
        assertEquals(1, waiting.status);
        assertEquals("[\"homework\"]", waiting.ikdo);
        act(waiting.pid, "ack");
        Probe<PromiseResultData, String> shown = new Probe<>();
        DspPromiseRequest.request(shown, waiting.pid);
        assertTrue(shown.await().<PromiseResultData>in().isConduct());

        assertEquals("ice cream", act(waiting.pid, "star").data.motto);
        RoleStore.setParent(false);
        Probe<QueryPromiseData, String> stars = new Probe<>();
        QueryPromiseRequest.queryPromise(stars, "star");
        assertEquals(1, stars.await().<QueryPromiseData>in().star_me);
        assertTrue(listPromises().get(0).iHasStar());

        act(waiting.pid, "close");
        assertEquals(3, listPromises().get(0).status);
        act(waiting.pid, "delete");
        assertTrue(listPromises().isEmpty());
        Probe<ActPromiseApiResult, String> gone = new Probe<>();
        ActPromiseRequest.request(gone, waiting.pid, "ack");
        assertEquals(false, gone.await().input);

        RoleStore.setParent(true);
        Probe<String, String> offered = new Probe<>();
        AddPromiseRequest.request(offered, Collections.singletonList("tidy up"), Collections.<String>emptyList(), "");
        offered.await().in();
        RoleStore.setParent(false);
        PromiseResultData fromParent = listPromises().get(0);
        assertTrue(fromParent.isPOrigin());
        act(fromParent.pid, "deny");
        assertTrue(listPromises().isEmpty());
    }

    private static ListKidApiResult listKids() throws Exception {
        Probe<ListKidApiResult, String> probe = new Probe<>();
        ListKidRequest.listKid(probe);
        return probe.await().in();
    }

    private static List<PromiseResultData> listPromises() throws Exception {
        Probe<List<PromiseResultData>, String> probe = new Probe<>();
        ListPromiseRequest.listPromise(probe);
        return probe.await().in();
    }

    private static ActPromiseApiResult act(String pid, String act) throws Exception {
        Probe<ActPromiseApiResult, String> probe = new Probe<>();
        ActPromiseRequest.request(probe, pid, act);
        return probe.await().in();
    }
}
