/*
 * Immutable time window that starts at construction time and ends a given number of milliseconds
 * later, with a comparator that orders windows by end time.
 */
package lannotro.tagmanager.sdk.scheduler;

import java.util.Comparator;

public final class EventSchedule {
    private final long start;
    private final long end;

    /**
     * For a 5000 ms timer created at clock 1000, start is 1000 and end is 6000.
     */
    public EventSchedule(long timerInMillisec) {
        this.start = System.currentTimeMillis();
        this.end = start + timerInMillisec;
    }

    public static class EventScheduleComparator implements Comparator<EventSchedule> {
        @Override
        public int compare(EventSchedule eventSchedule, EventSchedule eventSchedule2) {
            // Orders by end alone, so two windows with the same end compare as 0 even when their
            // starts differ and equals is false.
            return eventSchedule.end < eventSchedule2.end ? -1
                    : eventSchedule.end > eventSchedule2.end ? 1 : 0;
        }
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof EventSchedule)) return false;

        EventSchedule that = (EventSchedule) o;

        if (end != that.end) return false;
        if (start != that.start) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = (int) (start ^ (start >>> 32));
        result = 31 * result + (int) (end ^ (end >>> 32));
        return result;
    }
}
