// Stand-in for the maker's component library (sh.lilith.component): the set of components one activity
// uses, built with their listeners and handed the activity's lifecycle calls.
package sh.lilith.component.base;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

public class Components {
    /** Names one kind of component and makes it for an activity. */
    public interface Key<T extends Component<?>> {
        T create(Activity activity);
    }

    private final Activity activity;
    private final Map<Key<?>, Component<?>> components = new LinkedHashMap<>();

    private Components(Activity activity) {
        this.activity = activity;
    }

    public static class Builder {
        private final Components components;

        public Builder(Activity activity) {
            components = new Components(activity);
        }

        @SuppressWarnings("unchecked")
        public <T extends Component<?>> Builder withComponent(Key<T> key, Object listener) {
            Component<Object> component = (Component<Object>) components.components.get(key);
            if (component == null) {
                component = (Component<Object>) key.create(components.activity);
                component.activity = components.activity;
                components.components.put(key, component);
            }
            if (listener != null) {
                component.listeners.add(listener);
            }
            return this;
        }

        public Components build() {
            return components;
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends Component<?>> T getComponent(Key<T> key) {
        return (T) components.get(key);
    }

    public void unregisterComponent(Key<?> key, Object listener) {
        Component<?> component = components.get(key);
        if (component != null) {
            component.listeners.remove(listener);
        }
    }

    public void onActivityCreate(Activity activity, Bundle savedState) {
        for (Component<?> component : components.values()) {
            component.activity = activity;
            component.onCreate(savedState);
        }
    }

    public void onActivityWindowFocusChanged(Activity activity, boolean hasFocus) {
        for (Component<?> component : components.values()) {
            component.onWindowFocusChanged(hasFocus);
        }
    }

    public void onActivityConfigurationChanged(Activity activity, Configuration newConfig) {
        for (Component<?> component : components.values()) {
            component.onConfigurationChanged(newConfig);
        }
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (Component<?> component : components.values()) {
            component.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onActivityDestroy(Activity activity) {
        for (Component<?> component : components.values()) {
            component.onDestroy();
        }
    }
}
