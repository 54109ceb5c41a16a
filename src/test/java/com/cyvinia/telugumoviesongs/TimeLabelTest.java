/*
 * Tests TimeFormatter's minutes:seconds text and BlinkController's ticks, which fire every half
 * second on the main looper until the controller is stopped.
 */
package com.cyvinia.telugumoviesongs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeLabelTest {

    @Test
    public void formatsMillisecondsAsMinutesAndSeconds() {
        assertEquals("0:00", TimeFormatter.format(0));
        // 9999 ms is truncated to 9 seconds, not rounded up to 10.
        assertEquals("0:09", TimeFormatter.format(9999));
        // 3665000 ms is 3665 s, which is 61 min 5 s; minutes are not carried into hours.
        assertEquals("61:05", TimeFormatter.format(3665000));
    }

    @Test
    public void blinksEveryHalfSecondUntilStopped() {
        AtomicInteger ticks = new AtomicInteger();
        BlinkController blinker = new BlinkController(ticks::incrementAndGet);
        blinker.start();
        // A second start must not add a second timer, or the count below would double.
        blinker.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        // In 1600 ms ticks fall at 500, 1000 and 1500 ms, giving 3, which also shows there is no
        // tick at time 0.
        assertEquals(3, ticks.get());
        blinker.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(3, ticks.get());
    }
}
