// Stand-in for the TScale scale SDK's scale (a device SDK with native code that can't be had here; see README, "Stand-ins").
// Readings come from a text file that a run or a test writes: target/scale/weight (under the working directory).
// Its last line is what the scale shows, e.g. "12.50kg" (or "UL"/"OL"); each time it changes the callback gets it
// on the stand-in's own thread, as the SDK's reading thread would.
package com.tscale.tsscale;

import com.tscale.tsscale.weightHandling.TADWeight;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JNIScale {

    /** The scale's settings: the decimals it shows. */
    public static class Parameters {
        private final int decimal;

        Parameters(int decimal) {
            this.decimal = decimal;
        }

        public int getDecimal() {
            return decimal;
        }
    }

    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.(\\d+))?");

    private final File feed;
    private volatile TADCallback callback;
    private volatile String shown = "";
    private Thread reader;

    private JNIScale(File feed) {
        this.feed = feed;
    }

    public static JNIScale getScale(int baudRate) {
        return new JNIScale(new File("target/scale/weight"));
    }

    public void setCallback(TADCallback callback) {
        this.callback = callback;
        if (reader == null) {
            reader = new Thread(this::read, "tscale");
            reader.setDaemon(true);
            reader.start();
        }
    }

    private void read() {
        String last = null;
        for (TADCallback cb = callback; cb != null; cb = callback) {
            String text = lastLine();
            if (text != null && !text.equals(last)) {
                last = text;
                shown = text;
                Matcher m = NUMBER.matcher(text);
                boolean zero = !m.find() || Double.parseDouble(m.group()) == 0;
                cb.onWeightUpdate(new TADWeight(text), true, text.contains("OL"), zero);
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private String lastLine() {
        try {
            List<String> lines = Files.readAllLines(feed.toPath(), StandardCharsets.UTF_8);
            for (int i = lines.size() - 1; i >= 0; i--) {
                if (!lines.get(i).trim().isEmpty()) {
                    return lines.get(i).trim();
                }
            }
        } catch (Exception e) {
            // no reading yet
        }
        return null;
    }

    public Parameters readParameters() {
        Matcher m = NUMBER.matcher(shown);
        return new Parameters(m.find() && m.group(2) != null ? m.group(2).length() : 0);
    }

    /** The reading in the scale's smallest steps. */
    public int getInternalCount() {
        Matcher m = NUMBER.matcher(shown);
        return m.find() ? (int) Math.round(Double.parseDouble(m.group()) * Math.pow(10, readParameters().getDecimal())) : 0;
    }

    public void deleteScale() {
        callback = null;
    }
}
