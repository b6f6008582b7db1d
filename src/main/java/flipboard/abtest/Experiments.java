/*
 * Tracks A/B experiments from two sources and reports them as one comma-separated list of
 * key_group ids. addClientExperiment appends client-chosen ids to the settings preference
 * "experiments_from_client". Server experiments arrive as a map: saveServerExperiments stores them
 * as JSON under "experiments_from_server", and loadServerExperiments later rebuilds them from a
 * given preferences object. Both server paths run applyServerExperiments, which sets
 * ExperimentFlags for entries marked client_test and rebuilds the two static strings.
 * getAppliedExperiments joins the persisted client list with those strings, so server ids appear
 * only after a save or load has run in this process.
 */
package flipboard.abtest;

import android.content.SharedPreferences;
import android.text.format.DateUtils;

import flipboard.app.FlipboardApplication;
import flipboard.json.JsonSerializationWrapper;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.Format;
import flipboard.toolbox.JavaUtil;
import flipboard.util.FlipboardUtil;

import java.util.Map;

public class Experiments {

    // Server info
    private static String serverExperiments;

    // Client test experiments applied on this device
    private static StringBuilder clientTestExperiments = new StringBuilder();

    /**
     * Add the experiments applied from client.
     *
     * @param experimentId Experiment name id.
     * @param group        Experiment group name id.
     */
    public static void addClientExperiment(String experimentId, String group) {
        // A null or empty part fails at once with IllegalArgumentException, so no malformed id is
        // stored.
        if (JavaUtil.isNullOrEmpty(experimentId) || JavaUtil.isNullOrEmpty(group)) {
            throw new IllegalArgumentException("Experiment Id:" + experimentId + " or group id:" + group + " is null or empty");
        }
        // For example, experiment "231" with group "2" becomes "231_2".
        String id = Format.format("%s_%s", experimentId, group);

        SharedPreferences prefs = FlipboardManager.instance.getSettingsPreferences();
        // The list lives in SharedPreferences rather than in memory, so an id added once stays
        // reported across restarts.
        String experiments = prefs.getString("experiments_from_client", null);
        if (experiments == null || experiments.length() == 0) {
            experiments = id;
        } else {
            // Do not permit to add duplicate experiment.
            if (!("," + experiments + ",").contains("," + id + ",")) {
                // Reached only when the comma-padded list lacks the comma-padded id, so only whole
                // entries count as duplicates: with "231_10" stored, ",231_10," does not contain
                // ",231_1,", so "231_1" is appended, giving "231_10,231_1".
                experiments = Format.format("%s,%s", experiments, id);
            }
        }
        // apply() queues the write and returns at once; a duplicate id just rewrites the same
        // string.
        FlipboardManager.instance.getSettingsPreferences().edit().putString("experiments_from_client", experiments).apply();
    }

    /**
     * Save server experiments info. Experiments info save to preference if experiments is not null.
     *
     * @param experiments Experiments map.
     */
    public static void saveServerExperiments(Map<String, Object> experiments) {
        // A null map returns straight away, leaving the stored JSON, the flags and both static
        // strings as they were.
        if (experiments != null) {
            // The map is written before it is applied, so loadServerExperiments can later rebuild
            // the same flags from the JSON.
            FlipboardManager.instance.getSettingsPreferences().edit()
                    .putString("experiments_from_server", JsonSerializationWrapper.toJson(experiments))
                    .apply();
            applyServerExperiments(experiments);
        }
    }

    /**
     * Load server experiments from the given preferences.
     */
    public static void loadServerExperiments(SharedPreferences prefs) {
        // Nothing is stored until saveServerExperiments has run with a non-null map; until then
        // this returns with no state changed.
        String experiments = prefs.getString("experiments_from_server", null);
        if (experiments != null) {
            // The JSON is parsed into a raw Map and passed on as is, so each value is expected to
            // be a nested map holding "group" and optionally "client_test".
            Map map = JsonSerializationWrapper.fromJson(experiments, Map.class);
            if (map != null) {
                applyServerExperiments(map);
            } else {
                // JSON that parses to null is reported together with the raw string, and no flag
                // is touched.
                FlipboardUtil.reportError(new RuntimeException("Experiments was null, but json was not"), experiments);
            }
        }
    }

    /**
     * Get the string of the experiments applied in this build.
     */
    @SuppressWarnings("unused")
    public static String getAppliedExperiments() {
        // Parts are joined in a fixed order: persisted client ids, then server ids, then
        // client-test ids, with a comma only between non-empty parts. For example, "231_2",
        // "100_2" and "261_4" give "231_2,100_2,261_4", while a server part "100_2" alone gives
        // just "100_2".
        StringBuilder sb = new StringBuilder();

        String clientExperiments = FlipboardManager.instance.getSettingsPreferences().getString("experiments_from_client", null);
        if (clientExperiments != null && clientExperiments.length() > 0) {
            sb.append(clientExperiments);
        }

        if (serverExperiments != null) {
            if (sb.length() != 0) {
                sb.append(",");
            }
            sb.append(serverExperiments);
        }

        if (clientTestExperiments != null && clientTestExperiments.length() > 0) {
            if (sb.length() != 0) {
                sb.append(",");
            }
            sb.append(clientTestExperiments);
        }
        return sb.toString();
    }

    /**
     * Apply the experiment info from server.
     */
    private static synchronized void applyServerExperiments(Map<String, Object> experimentData) {
        // This local builder shadows the static field of the same name, which is why the final
        // assignment qualifies the field with the class name; the field keeps its old value until
        // the loop ends.
        StringBuilder serverExperiments = new StringBuilder();
        // Reset before the loop so that a key missing from the new map is no longer reported,
        // although any ExperimentFlags it set keep their last values.
        clientTestExperiments = new StringBuilder();

        // Map iteration order decides the order of ids in both strings.
        for (String key : experimentData.keySet()) {
            Map<String, Object> experiment = JavaUtil.getMap(experimentData, key);
            // An entry without "client_test" counts as a server experiment.
            boolean clientTest = JavaUtil.getBoolean(experiment, "client_test", false);

            String group = JavaUtil.getString(experiment, "group");
            // Entries with a null or empty group are skipped entirely: no flag changes and no id
            // in either string.
            if (!JavaUtil.isNullOrEmpty(group)) {
                // Client test
                if (clientTest) {
                    // applied stays true only when the switch recognises both key and group and
                    // the device qualifies; false keeps the id out of clientTestExperiments,
                    // though some fallback branches still assign default flag values.
                    boolean applied = true;
                    switch (key) {
                        case "261":
                            if ("1".equals(group)) {
                                ExperimentFlags.experiment261Enabled = false;
                            } else if ("2".equals(group)) {
                                ExperimentFlags.experiment261Enabled = false;
                            } else if ("3".equals(group)) {
                                ExperimentFlags.experiment261Enabled = true;
                                // Groups 3 to 7 enable the flag with an interval in milliseconds;
                                // group 4, for example, gives 8 × 3,600,000 = 28,800,000.
                                ExperimentFlags.experiment261Interval = 4 * DateUtils.HOUR_IN_MILLIS;
                            } else if ("4".equals(group)) {
                                ExperimentFlags.experiment261Enabled = true;
                                ExperimentFlags.experiment261Interval = 8 * DateUtils.HOUR_IN_MILLIS;
                            } else if ("5".equals(group)) {
                                ExperimentFlags.experiment261Enabled = true;
                                ExperimentFlags.experiment261Interval = 12 * DateUtils.HOUR_IN_MILLIS;
                            } else if ("6".equals(group)) {
                                ExperimentFlags.experiment261Enabled = true;
                                ExperimentFlags.experiment261Interval = 18 * DateUtils.HOUR_IN_MILLIS;
                            } else if ("7".equals(group)) {
                                ExperimentFlags.experiment261Enabled = true;
                                ExperimentFlags.experiment261Interval = 24 * DateUtils.HOUR_IN_MILLIS;
                            } else {
                                // An unknown group still enables the flag, with -1 as its
                                // interval, but the id is not reported.
                                ExperimentFlags.experiment261Enabled = true;
                                ExperimentFlags.experiment261Interval = -1l;
                                applied = false;
                            }
                            break;
                        case "265":
                            if ("1".equals(group)) {
                                ExperimentFlags.experiment265Enabled = false;
                            } else if ("2".equals(group)) {
                                ExperimentFlags.experiment265Enabled = false;
                            } else if ("3".equals(group)) {
                                ExperimentFlags.experiment265Enabled = true;
                            } else {
                                ExperimentFlags.experiment265Enabled = true;
                                applied = false;
                            }
                            break;
                        case "240":
                            // Experiment 240 takes effect only on a first launch; on later
                            // launches, or for an unknown group, its flag keeps its previous value
                            // and the id is not reported.
                            if (FlipboardManager.instance.isFirstLaunch()) {
                                if ("1".equals(group) || "2".equals(group)) {
                                    ExperimentFlags.experiment240Enabled = false;
                                } else if ("3".equals(group)) {
                                    ExperimentFlags.experiment240Enabled = true;
                                } else {
                                    applied = false;
                                }
                            } else {
                                applied = false;
                            }
                            break;
                        case "269":
                            // Tablets are excluded before the group is read, so their flags stay
                            // as they were.
                            if (FlipboardApplication.instance.isTablet()) {
                                applied = false;
                            } else if ("1".equals(group)) {
                                ExperimentFlags.experiment269PrimaryEnabled = true;
                                ExperimentFlags.experiment269SecondaryEnabled = false;
                            } else if ("2".equals(group)) {
                                ExperimentFlags.experiment269PrimaryEnabled = false;
                                ExperimentFlags.experiment269SecondaryEnabled = true;
                            } else if ("3".equals(group)) {
                                ExperimentFlags.experiment269PrimaryEnabled = true;
                                ExperimentFlags.experiment269SecondaryEnabled = true;
                            } else if ("4".equals(group)) {
                                ExperimentFlags.experiment269PrimaryEnabled = false;
                                ExperimentFlags.experiment269SecondaryEnabled = false;
                            } else if ("5".equals(group)) {
                                ExperimentFlags.experiment269PrimaryEnabled = false;
                                ExperimentFlags.experiment269SecondaryEnabled = false;
                            } else {
                                ExperimentFlags.experiment269PrimaryEnabled = true;
                                ExperimentFlags.experiment269SecondaryEnabled = true;
                                applied = false;
                            }
                            break;
                        case "246":
                            if ("1".equals(group)) {
                                ExperimentFlags.experiment246Enabled = false;
                            } else if ("2".equals(group)) {
                                ExperimentFlags.experiment246Enabled = false;
                            } else if ("3".equals(group)) {
                                ExperimentFlags.experiment246Enabled = true;
                            } else {
                                ExperimentFlags.experiment246Enabled = false;
                                applied = false;
                            }
                            break;
                        case "260":
                            if ("1".equals(group)) {
                                ExperimentFlags.experiment260Enabled = false;
                            } else if ("2".equals(group)) {
                                ExperimentFlags.experiment260Enabled = false;
                            } else if ("3".equals(group)) {
                                ExperimentFlags.experiment260Enabled = true;
                            } else {
                                ExperimentFlags.experiment260Enabled = false;
                                applied = false;
                            }
                            break;
                        case "268":
                            if ("1".equals(group)) {
                                ExperimentFlags.experiment268Variant = 1;
                            } else if ("2".equals(group)) {
                                ExperimentFlags.experiment268Variant = 1;
                            } else if ("3".equals(group)) {
                                ExperimentFlags.experiment268Variant = 2;
                            } else if ("4".equals(group)) {
                                ExperimentFlags.experiment268Variant = 3;
                            } else {
                                // An unknown group clears the variant to null, while groups 1 and
                                // 2 share variant 1.
                                ExperimentFlags.experiment268Variant = null;
                                applied = false;
                            }
                            break;
                        case "273":
                            // This case and case 275 act only when the device is not a tablet; on
                            // tablets they assign nothing and report nothing.
                            if (!FlipboardApplication.instance.isTablet()) {
                                if ("1".equals(group)) {
                                    ExperimentFlags.experiment273Enabled = true;
                                } else if ("2".equals(group)) {
                                    ExperimentFlags.experiment273Enabled = true;
                                } else if ("3".equals(group)) {
                                    ExperimentFlags.experiment273Enabled = false;
                                } else {
                                    ExperimentFlags.experiment273Enabled = true;
                                    applied = false;
                                }
                            } else {
                                applied = false;
                            }
                            break;
                        case "275":
                            if (!FlipboardApplication.instance.isTablet()) {
                                if ("1".equals(group)) {
                                    ExperimentFlags.experiment275Count = 5;
                                } else if ("2".equals(group)) {
                                    ExperimentFlags.experiment275Count = 7;
                                } else if ("3".equals(group)) {
                                    ExperimentFlags.experiment275Count = 9;
                                } else if ("4".equals(group)) {
                                    ExperimentFlags.experiment275Count = 11;
                                } else if ("5".equals(group)) {
                                    ExperimentFlags.experiment275Count = 13;
                                } else if ("6".equals(group)) {
                                    ExperimentFlags.experiment275Count = 15;
                                } else if ("7".equals(group)) {
                                    // Groups 7 and 8 and the fallback all give a count of 10, but
                                    // only groups 1 to 8 are reported.
                                    ExperimentFlags.experiment275Count = 10;
                                } else if ("8".equals(group)) {
                                    ExperimentFlags.experiment275Count = 10;
                                } else {
                                    ExperimentFlags.experiment275Count = 10;
                                    applied = false;
                                }
                            } else {
                                applied = false;
                            }
                            break;
                        case "266":
                            if ("1".equals(group)) {
                                ExperimentFlags.experiment266Enabled = false;
                            } else if ("2".equals(group)) {
                                ExperimentFlags.experiment266Enabled = false;
                            } else if ("3".equals(group)) {
                                ExperimentFlags.experiment266Enabled = true;
                            } else {
                                ExperimentFlags.experiment266Enabled = false;
                                applied = false;
                            }
                            break;
                        default:
                            // Keys with no case here change no flags and are not reported.
                            applied = false;
                    }

                    // Put client test info
                    if (applied) {
                        // Ids are written as key_group and comma-separated, the same shape
                        // addClientExperiment stores.
                        if (clientTestExperiments.length() != 0) {
                            clientTestExperiments.append(',');
                        }
                        clientTestExperiments.append(key);
                        clientTestExperiments.append('_');
                        clientTestExperiments.append(group);
                    }
                } else {
                    // Put server info
                    if (serverExperiments.length() != 0) {
                        serverExperiments.append(",");
                    }
                    // Server entries are recorded whatever their key, so any key with a group
                    // appears here even if no flag reads it.
                    serverExperiments.append(key);
                    serverExperiments.append("_");
                    serverExperiments.append(group);
                }
            }
        }
        // If no server entries are present, the previous server string is cleared.
        Experiments.serverExperiments = serverExperiments.length() > 0 ? serverExperiments.toString() : null;
    }
}
