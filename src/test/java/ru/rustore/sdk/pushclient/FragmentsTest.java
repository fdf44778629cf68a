/*
 * Calls a few small event and callback classes directly, without Robolectric, and checks what they
 * hand on. Two analytics events are checked for name and params. Two callback wrappers must pass
 * success and failure through to a Task's listeners unchanged. A completion callback must run its
 * counter for both a null and a non-null throwable.
 */
package ru.rustore.sdk.pushclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.vk.push.common.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;

import org.junit.Test;

import ru.rustore.sdk.core.tasks.Task;
import ru.rustore.sdk.pay.internal.utils.l;
import ru.rustore.sdk.pushclient.v.d;
import ru.rustore.sdk.pushclient.v.m;

public class FragmentsTest {

    @Test
    public void analyticsEventsGiveNameAndParams() {
        // The params must keep the package names in the given order, joined with commas and no
        // spaces.
        ru.rustore.sdk.pushclient.c.d noHost = new ru.rustore.sdk.pushclient.c.d(new ArrayList<>(Arrays.asList("a.b", "c.d")));
        assertEquals("vkcm_sdk_client_no_master_host_found", noHost.getName());
        assertEquals(Map.of("installed_apps", "a.b,c.d"), noHost.getParams());

        // Only a token and two messages are given, yet the expected params also carry the reason
        // token_diff.
        ru.rustore.sdk.pushclient.e.d skip = new ru.rustore.sdk.pushclient.e.d("token-1",
                Arrays.asList(new RemoteMessage("m-1"), new RemoteMessage("m-2")));
        assertEquals("vkcm_sdk_client_skip_push", skip.getName());
        Map<String, String> expected = new HashMap<>();
        expected.put("push_token", "token-1");
        expected.put("push_ids", "m-1,m-2");
        expected.put("reason", "token_diff");
        assertEquals(expected, skip.getParams());
    }

    @Test
    public void taskOutcomesAreHandedOn() {
        // Listeners are added before the result arrives, so the Task keeps them and calls them on
        // completion. got is reused, and each check expects a value different from the one it
        // already holds, so a listener that never fired would fail.
        Task<Unit> unitTask = new Task<>();
        AtomicReference<Object> got = new AtomicReference<>();
        unitTask.addOnSuccessListener(got::set);
        new a_2(unitTask.getResultProvider()).onSuccess(Unit.INSTANCE);
        assertSame(Unit.INSTANCE, got.get());

        Task<Unit> failedTask = new Task<>();
        IllegalStateException error = new IllegalStateException("no host");
        failedTask.addOnFailureListener(got::set);
        new a_2(failedTask.getResultProvider()).onFailure(error);
        assertSame(error, got.get());

        Task<String> tokenTask = new Task<>();
        tokenTask.addOnSuccessListener(got::set);
        new m(new d(tokenTask.getResultProvider())).onSuccess("token-2");
        assertEquals("token-2", got.get());

        Task<String> tokenFailure = new Task<>();
        tokenFailure.addOnFailureListener(got::set);
        new m(new d(tokenFailure.getResultProvider())).onFailure(error);
        assertSame(error, got.get());
    }

    @Test
    public void completionDisposesForEitherKind() {
        AtomicInteger disposed = new AtomicInteger();
        // One call passes a null throwable and one passes an exception; the counter must reach 2.
        new l(disposed::incrementAndGet, 0).onComplete(null);
        new l(disposed::incrementAndGet, 1).onComplete(new RuntimeException());
        assertEquals(2, disposed.get());
    }
}
