// Stand-in for androidx.appcompat's AppCompatActivity (appcompat can't be had here): a plain
// android.app.Activity that is also a LifecycleOwner. Its Lifecycle keeps its observers and hands
// them the activity's lifecycle events: ON_CREATE/ON_START/ON_RESUME after onCreate/onStart/
// onResume, ON_PAUSE/ON_STOP/ON_DESTROY before onPause/onStop/onDestroy. An observer added later
// is first brought up to the current state, as androidx does.
package androidx.appcompat.app;

import android.app.Activity;
import android.os.Bundle;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class AppCompatActivity extends Activity implements LifecycleOwner {
    private final ActivityLifecycle lifecycle = new ActivityLifecycle(this);

    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycle.handle(Lifecycle.Event.ON_CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycle.handle(Lifecycle.Event.ON_START);
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycle.handle(Lifecycle.Event.ON_RESUME);
    }

    @Override
    protected void onPause() {
        lifecycle.handle(Lifecycle.Event.ON_PAUSE);
        super.onPause();
    }

    @Override
    protected void onStop() {
        lifecycle.handle(Lifecycle.Event.ON_STOP);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        lifecycle.handle(Lifecycle.Event.ON_DESTROY);
        super.onDestroy();
    }

    /** The activity's Lifecycle: its state, and each observer's state, moved one event at a time. */
    private static final class ActivityLifecycle extends Lifecycle {
        private final LifecycleOwner owner;
        private final Map<LifecycleObserver, State> observers = new LinkedHashMap<>();
        private State state = State.INITIALIZED;

        ActivityLifecycle(LifecycleOwner owner) {
            this.owner = owner;
        }

        @Override
        public State getCurrentState() {
            return state;
        }

        /**
         * Nothing here checks the calling thread, unlike androidx's LifecycleRegistry, which
         * throws IllegalStateException when addObserver is called off the main thread.
         */
        @Override
        public void addObserver(LifecycleObserver observer) {
            if (observer == null || observers.containsKey(observer)) return;
            observers.put(observer, state == State.DESTROYED ? State.DESTROYED : State.INITIALIZED);
            sync(observer);
        }

        @Override
        public void removeObserver(LifecycleObserver observer) {
            observers.remove(observer);
        }

        void handle(Event event) {
            state = event.getTargetState();
            for (LifecycleObserver observer : new ArrayList<>(observers.keySet())) {
                sync(observer);
            }
        }

        /** Moves one observer, event by event, to the lifecycle's state (unless it was removed). */
        private void sync(LifecycleObserver observer) {
            State observed = observers.get(observer);
            while (observed != null && observed != state) {
                Event event = observed.compareTo(state) < 0 ? Event.upFrom(observed) : Event.downFrom(observed);
                if (event == null) return;
                observed = event.getTargetState();
                observers.put(observer, observed);
                dispatch(observer, event);
                observed = observers.get(observer);
            }
        }

        private void dispatch(LifecycleObserver observer, Event event) {
            if (observer instanceof DefaultLifecycleObserver) {
                DefaultLifecycleObserver callbacks = (DefaultLifecycleObserver) observer;
                switch (event) {
                    case ON_CREATE: callbacks.onCreate(owner); break;
                    case ON_START: callbacks.onStart(owner); break;
                    case ON_RESUME: callbacks.onResume(owner); break;
                    case ON_PAUSE: callbacks.onPause(owner); break;
                    case ON_STOP: callbacks.onStop(owner); break;
                    case ON_DESTROY: callbacks.onDestroy(owner); break;
                    default: break;
                }
            }
            if (observer instanceof LifecycleEventObserver) {
                ((LifecycleEventObserver) observer).onStateChanged(owner, event);
            }
        }
    }
}
