// Stand-in for NeoForge 1.20.4's FMLCommonSetupEvent: work enqueued here runs on the main thread after the event.
package net.neoforged.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.neoforged.bus.api.Event;

public class FMLCommonSetupEvent extends Event {
    private final List<Runnable> work = new ArrayList<>();

    public CompletableFuture<Void> enqueueWork(Runnable runnable) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        work.add(() -> {
            runnable.run();
            done.complete(null);
        });
        return done;
    }

    /** The host runs the enqueued work after posting the event. */
    public void runEnqueuedWork() {
        work.forEach(Runnable::run);
        work.clear();
    }
}
