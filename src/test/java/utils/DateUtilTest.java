/*
 * Checks DateUtil's UTC handling: an ISO instant ending in Z is shown eight hours later as Beijing
 * time, while a space-separated time without Z gives an empty string. getTimeToTiny and
 * getTimeToBig must pick the earlier and the later time whichever argument comes first.
 */
package utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DateUtilTest {

    @Test
    void utcIsShownInBeijingTimeAndBadInputGivesEmpty() {
        assertEquals("2022-04-21 10:00:00", DateUtil.getUTCToBJ("2022-04-21T02:00:00Z"));
        assertEquals("", DateUtil.getUTCToBJ("2022-04-21 02:00:00"));
    }

    @Test
    void earlierAndLaterOfTwoTimesInEitherOrder() {
        String early = "2022-04-21T02:00:00Z";
        String late = "2022-04-21T03:30:00Z";
        assertEquals(early, DateUtil.getTimeToTiny(early, late));
        assertEquals(early, DateUtil.getTimeToTiny(late, early));
        assertEquals(late, DateUtil.getTimeToBig(early, late));
        assertEquals(late, DateUtil.getTimeToBig(late, early));
    }
}
