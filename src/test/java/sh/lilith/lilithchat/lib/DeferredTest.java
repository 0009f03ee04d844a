package sh.lilith.lilithchat.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import sh.lilith.lilithchat.lib.async.Deferred;
import sh.lilith.lilithchat.lib.async.TaskBody;
import sh.lilith.lilithchat.lib.async.TaskCallback;
import sh.lilith.lilithchat.lib.async.TaskEmitter;

/** The deferred library under the two names its callers use. */
public class DeferredTest {

    /** As ChatStorage counts: all() waits for every task, emitted on other threads, and keeps the tasks' order. */
    @Test
    public void allGivesEveryValueInTaskOrderOnceTheLastHasEmitted() throws Exception {
        final CountDownLatch release = new CountDownLatch(1);
        Deferred<Integer> slow = Deferred.create(new TaskBody<Integer>() {
            @Override
            public void run(final TaskEmitter<Integer> emitter) {
                new Thread(() -> {
                    try {
                        release.await(5, TimeUnit.SECONDS);
                    } catch (InterruptedException ignored) {
                    }
                    emitter.emit(3);
                }).start();
            }
        });
        Deferred<Integer> quick = Deferred.create(new TaskBody<Integer>() {
            @Override
            public void run(TaskEmitter<Integer> emitter) {
                emitter.emit(4);
                emitter.emit(40); // a second emit changes nothing
            }
        });
        final List<Object[]> seen = new ArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        Deferred.all(new Deferred[]{slow, quick}).then(new TaskCallback<Object[]>() {
            @Override
            public Integer[] onAllDone(Object[] results) {
                seen.add(results);
                done.countDown();
                return null;
            }
        });
        assertEquals("nothing before the slow task emits", 0, seen.size());
        release.countDown();
        done.await(5, TimeUnit.SECONDS);
        assertEquals(1, seen.size());
        assertArrayEquals(new Object[]{3, 4}, seen.get(0));
    }

    /** As EnvConfigManager waits: a callback added after the value came runs at once; then() chains the callback's value. */
    @Test
    public void thenAfterTheValueRunsAtOnceAndChains() {
        sh.lilith.lilithchat.lib.task.Deferred<String> loader = sh.lilith.lilithchat.lib.task.Deferred.create(
                new sh.lilith.lilithchat.lib.task.TaskBody<String>() {
                    @Override
                    public void run(sh.lilith.lilithchat.lib.task.TaskEmitter<String> emitter) {
                        emitter.emit("config");
                    }
                });
        final List<String> seen = new ArrayList<>();
        loader.then(new sh.lilith.lilithchat.lib.task.TaskCallback<String>() {
            @Override
            public String apply(String value) {
                seen.add(value);
                return value + "+1";
            }
        }).then(new sh.lilith.lilithchat.lib.task.TaskCallback<String>() {
            @Override
            public String apply(String value) {
                seen.add(value);
                return null;
            }
        });
        assertEquals(2, seen.size());
        assertEquals("config", seen.get(0));
        assertEquals("config+1", seen.get(1));
    }

    /** As CustomImageUploader checks an upload: wrap() hands the one value as the first of an array. */
    @Test
    public void wrapHandsTheValueAsAOneElementArray() {
        final List<Object[]> seen = new ArrayList<>();
        final TaskEmitter<?>[] later = new TaskEmitter<?>[1];
        Deferred.wrap(Deferred.create(
                new TaskBody<Boolean>() {
                    @Override
                    public void run(TaskEmitter<Boolean> emitter) {
                        later[0] = emitter;
                    }
                })).then(new TaskCallback<Object[]>() {
            @Override
            public Object[] handle(Object[] results) {
                seen.add(results);
                return null;
            }
        });
        assertEquals(0, seen.size());
        @SuppressWarnings("unchecked")
        TaskEmitter<Boolean> emitter = (TaskEmitter<Boolean>) later[0];
        emitter.emit(true);
        assertEquals(1, seen.size());
        assertArrayEquals(new Object[]{true}, seen.get(0));
    }
}
