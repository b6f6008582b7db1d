/*
 * Places this device in one of three groups for experiment 231 based on its udid, and records the
 * choice as a client experiment.
 */
package flipboard.abtest.testcase;

import flipboard.abtest.Experiments;
import flipboard.abtest.PseudoRandom;
import flipboard.service.FlipboardManager;

public class OOMTest {
    public static TestGroup chooseTestGroup() {
        String udid = FlipboardManager.instance.getUdid();
        // Groups are tried in declaration order, and the first range that PseudoRandom accepts
        // wins; if none accepts, null is returned and nothing is recorded.
        for (TestGroup tg : TestGroup.values()) {
            boolean inPercent = PseudoRandom.isInPercentRange(231, udid, 100, tg.rangeStart, tg.rangeEnd);
            if (inPercent) {
                Experiments.addClientExperiment("231", String.valueOf(tg.groupNumber));
                return tg;
            }
        }
        return null;
    }

    public enum TestGroup {
        KEEP_BITMAPS(1, 10, 1, false),
        CONTROL_1(81, 90, 2, true),
        CONTROL_2(91, 100, 3, true);

        int rangeStart, rangeEnd;
        int groupNumber;
        public final boolean unloadFlippingBitmaps;

        TestGroup(int rangeStart, int rangeEnd, int groupNumber, boolean unloadFlippingBitmaps) {
            this.rangeStart = rangeStart;
            this.rangeEnd = rangeEnd;
            this.groupNumber = groupNumber;
            this.unloadFlippingBitmaps = unloadFlippingBitmaps;
        }
    }
}
