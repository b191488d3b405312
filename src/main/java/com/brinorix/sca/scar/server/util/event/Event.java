package com.brinorix.sca.scar.server.util.event;

/**
 * An event sent to an {@link EventListener}; it dispatches itself to the matching overload of its
 * visitor type.
 */
public abstract class Event<V extends Event.EventVisitor> {

    /**
     * Each event calls the visitor overload for its own type, so listeners need no cast per event.
     */
    public abstract void accept(V visitor);

    /**
     * V is inferred at the call site, which lets one finish event fit any family.
     */
    public static <V extends EventVisitor> Finish<V> finish(Class<?> source) {
        return new Finish<>(source);
    }

    /**
     * Marker of the visitors of an event family.
     */
    public interface EventVisitor {
    }

    /**
     * Sent by a process (the source) when it has completed; listeners test for it with instanceof.
     * It fits any event family, hence its visitor type parameter.
     */
    public static class Finish<V extends EventVisitor> extends Event<V> {

        private final Class<?> source;

        /**
         * Private, so a Finish can only be made through finish().
         */
        private Finish(Class<?> source) {
            this.source = source;
        }

        public Class<?> getSource() {
            return source;
        }

        @Override
        public void accept(V visitor) {
            // no visit overload: the finish event carries no data besides its source
        }
    }
}
