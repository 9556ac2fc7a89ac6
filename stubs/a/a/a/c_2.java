// Stands in for EventBus 2 (de.greenrobot.event.EventBus): a() is getDefault(), a(Object) is unregister.
package a.a.a;

import de.greenrobot.event.EventBus;

public class c_2 {

    private final EventBus bus;

    private c_2(EventBus bus) {
        this.bus = bus;
    }

    public static c_2 a() {
        return new c_2(EventBus.getDefault());
    }

    public void a(Object subscriber) {
        bus.unregister(subscriber);
    }
}
