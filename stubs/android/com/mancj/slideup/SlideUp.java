// Stand-in for SlideUp-Android (not served here): written from what this app calls.
package com.mancj.slideup;

import android.view.View;

import java.util.Arrays;
import java.util.List;

/** Shows and hides a panel view by its visibility and tells the listeners. */
public class SlideUp {

    public enum State { HIDDEN, SHOWED }

    public interface Listener {

        interface Slide extends Listener {
            /** 0 when fully shown, 100 when hidden. */
            void onSlide(float percent);
        }

        interface Visibility extends Listener {
            void onVisibilityChanged(int visibility);
        }

        interface Events extends Slide, Visibility {
        }
    }

    private final View view;
    private final List<Listener> listeners;

    private SlideUp(Builder builder) {
        view = builder.view;
        listeners = builder.listeners;
        view.setVisibility(builder.startState == State.HIDDEN ? View.GONE : View.VISIBLE);
    }

    public void show() {
        setVisible(true);
    }

    public void hide() {
        setVisible(false);
    }

    private void setVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        view.setVisibility(visibility);
        for (Listener listener : listeners) {
            if (listener instanceof Listener.Slide) {
                ((Listener.Slide) listener).onSlide(visible ? 0f : 100f);
            }
            if (listener instanceof Listener.Visibility) {
                ((Listener.Visibility) listener).onVisibilityChanged(visibility);
            }
        }
    }

    public static class Builder {
        private final View view;
        private List<Listener> listeners = Arrays.asList();
        private State startState = State.SHOWED;

        public Builder(View view) {
            this.view = view;
        }

        public Builder withListeners(Listener... listeners) {
            this.listeners = Arrays.asList(listeners);
            return this;
        }

        /** The panel simply appears in place, so the gravity changes nothing. */
        public Builder withStartGravity(int gravity) {
            return this;
        }

        public Builder withLoggingEnabled(boolean enabled) {
            return this;
        }

        /** There is no swipe to hide: the app hides the panel from its own buttons. */
        public Builder withGesturesEnabled(boolean enabled) {
            return this;
        }

        public Builder withStartState(State state) {
            startState = state;
            return this;
        }

        public SlideUp build() {
            return new SlideUp(this);
        }
    }
}
