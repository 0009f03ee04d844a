package sh.lilith.lilithchat.common.message;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The event bus delivers events of one priority in the order they were posted, and a more urgent
 * event (lower priority number) that is waiting goes before them.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageQueueTest {

    @Test
    public void waitingEventsLeaveByPriorityThenPostingOrder() throws InterruptedException {
        final List<Object> received = new ArrayList<>();
        MessageListener listener = new MessageListener() {
            @Override
            public void onReceiveMessage(Message2 msg) {
                received.add(msg.obj);
            }
        };
        MessageQueue queue = MessageQueue.getInstance();
        queue.addListener(Message2.MessageType.UPDATE_CONFIG, listener);

        // While the test holds the bus, its thread waits with the first event and the others queue up.
        synchronized (queue) {
            queue.post(Message2.MessageType.UPDATE_CONFIG, "first", 1);
            Thread.sleep(200);
            for (int i = 0; i < 60; i++) {
                queue.post(Message2.MessageType.UPDATE_CONFIG, i, 1);
            }
            queue.post(Message2.MessageType.UPDATE_CONFIG, "urgent", 0);
        }

        for (int i = 0; i < 200 && received.size() < 62; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        queue.removeListenerFromAll(listener);

        List<Object> expected = new ArrayList<>();
        expected.add("first");
        expected.add("urgent");
        for (int i = 0; i < 60; i++) {
            expected.add(i);
        }
        assertEquals(expected, received);
    }
}
