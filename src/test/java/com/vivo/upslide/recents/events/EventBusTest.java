package com.vivo.upslide.recents.events;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class EventBusTest {

    /** Subscribes the way the app's classes do: a public final onBusEvent per event type. */
    public static class Subscriber {
        final List<EventBus.Event> received = new ArrayList<>();

        public final void onBusEvent(LoadTaskEvent event) {
            received.add(event);
        }
    }

    private final Subscriber subscriber = new Subscriber();

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(subscriber);
    }

    @Test
    public void sendDeliversOnlyEventsOfTheSubscribedType() {
        EventBus.getDefault().register(subscriber);
        LoadTaskEvent event = new LoadTaskEvent();

        EventBus.getDefault().send(new SpeedUpClickedEvent());
        EventBus.getDefault().send(event);

        assertEquals(1, subscriber.received.size());
        assertEquals(event, subscriber.received.get(0));
    }

    @Test
    public void postDeliversOnTheMainLooperLater() {
        EventBus.getDefault().register(subscriber);

        EventBus.getDefault().post(new LoadTaskEvent());
        assertEquals(0, subscriber.received.size());

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, subscriber.received.size());
    }

    @Test
    public void nothingArrivesAfterUnregister() {
        EventBus.getDefault().register(subscriber);
        EventBus.getDefault().post(new LoadTaskEvent());
        EventBus.getDefault().unregister(subscriber);

        EventBus.getDefault().send(new LoadTaskEvent());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, subscriber.received.size());
    }

    /** A subscriber whose handler is declared by its superclass, as tiles inherit theirs. */
    public static class InheritingSubscriber extends Subscriber {
    }

    @Test
    public void inheritedHandlerGetsEachEventOnceEvenWhenRegisteredTwice() {
        InheritingSubscriber inheriting = new InheritingSubscriber();
        EventBus.getDefault().register(inheriting);
        EventBus.getDefault().register(inheriting);

        EventBus.getDefault().send(new LoadTaskEvent());

        assertEquals(1, inheriting.received.size());
        EventBus.getDefault().unregister(inheriting);
    }
}
