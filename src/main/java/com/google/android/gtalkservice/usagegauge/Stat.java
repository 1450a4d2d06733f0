package com.google.android.gtalkservice.usagegauge;

/**
 * This class represents a simple counter that also supports reporting
 * sum over the last X milliseconds (based on wall-clock time), where X is the interval
 * set on this stat.
 *
 */
public class Stat {
  // number of intervals for which data is collected
  // larger the number, better is the estimate, but more memory is consumed.
  private static final int NUM_SLOTS = 30;

  /**
   * Ring buffer of NUM_SLOTS buckets; current is the newest, and older buckets sit at lower
   * indices, wrapping around.
   */
  private final Slot[] slots = new Slot[NUM_SLOTS];
  private int current;
  private long interval;
  private long slotMillis;

  // for efficiency, supplied interval should be a multiple of the number of slots
  public Stat(long intervalMillis) {
    setInterval(intervalMillis);
    this.current = 0; // not really useful but just to insist that current is 0
  }

  public long getInterval() {
    return interval;
  }

  public void setInterval(long intervalMillis) {
    interval = intervalMillis;
    slotMillis = intervalMillis / NUM_SLOTS;
  }

  public long get() {
    return get(System.currentTimeMillis());
  }

  public synchronized long get(long time) {
    // Only slots ending after this stamp count. E.g. interval 30000 (slotMillis 1000), time 45500:
    // boundary 46000, so slots ending at or before 16000 are skipped.
    long stampBefore = getSlotBoundary(time) - interval;

    long result = 0;
    int idx = current;
    for (int i = 0; i < NUM_SLOTS; i++) {
      Slot slot = slots[idx];
      // Slots get older walking backwards, so the first empty or expired one ends the sum.
      if (slot == null || slot.end <= stampBefore) {
        break;
      }
      result += slot.count;
      idx = (idx == 0) ? NUM_SLOTS - 1 : idx - 1;
    }
    return result;
  }

  public void incBy(long inc) {
    incBy(inc, System.currentTimeMillis());
  }

  public synchronized void incBy(long inc, long time) {
    Slot slot = getSlot();

    // A new slot reuses the oldest bucket, so its count must be reset before adding.
    if (time >= slot.end) {
      // advance the current slot
      current++;
      if (current == NUM_SLOTS) {
        current = 0;
      }

      slot = getSlot();
      slot.count = 0;
      slot.end = getSlotBoundary(time);
    }

    slot.count += inc;
  }

  private Slot getSlot() {
    Slot slot = slots[current];
    if (slot == null) {
      slot = new Slot();
      slots[current] = slot;
    }
    return slot;
  }

  private long getSlotBoundary(long time) {
    // End of the slot containing time, e.g. slotMillis 1000, time 45500 gives 46000.
    return (time / slotMillis) * slotMillis + slotMillis;
  }

  private static class Slot {
    public long end;
    public long count;
  }
}
