/*
 * Gathers CPU data from the device. The fingerprint is built once from /proc/cpuinfo. Tracking
 * data holds the current frequency of each core plus a parsed snapshot of the top command. Each
 * reader shells out or reads sysfs files, turns the text into JSON and swallows its own errors, so
 * an unreadable source becomes zeros, an empty array or an empty object. Parsed values keep the
 * raw strings printed by the tools.
 */
package ru.cydatia.sdk;

import android.content.Context;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CpuInfoCollector extends DataCollector {
    public CpuInfoCollector(Context context) {
        super(Cybertonica.Type.CPU, context);
    }

    @NonNull
    @Override
    public JSONObject collectFingerprintData() throws JSONException {
        // If cpuinfo could not be read the array is empty, and getJSONObject(0) throws
        // JSONException to the caller.
        JSONArray cpuInfo = readCpuInfo();
        JSONObject firstCpu = cpuInfo.getJSONObject(0);

        // coresCount is the number of blank-line-terminated blocks read from cpuinfo, not
        // availableProcessors, and only the first block's fields are reported.
        firstCpu.put("coresCount", cpuInfo.length());
        JSONObject outData = new JSONObject();
        JSONArray listJson = new JSONArray();
        listJson.put(firstCpu);
        outData.put("cpuInfo", listJson);
        return outData;
    }

    @NonNull
    @Override
    public JSONObject collectTrackingData() throws JSONException {
        JSONObject outData = new JSONObject();
        outData.put("frequencies", readFrequencies());
        outData.put("cpuUsage", collectTop());
        return outData;
    }

    private static int countCores() {
        return Runtime.getRuntime().availableProcessors();
    }

    @NonNull
    private static JSONArray readFrequencies() {
        JSONArray jsonArray = new JSONArray();
        // There is one entry per processor index, in index order; a missing or unreadable
        // scaling_cur_freq file records 0 for that core, so positions stay aligned.
        for (int i = 0; i < countCores(); i++) {
            try {
                String filename = "/sys/devices/system/cpu/cpu" + i + "/cpufreq/scaling_cur_freq";
                InputStream is = new FileInputStream(filename);
                // Closing the Scanner also closes the FileInputStream it wraps.
                try (Scanner scanner = new Scanner(is)) {
                    jsonArray.put(scanner.nextInt());
                }
            } catch (Exception e) {
                jsonArray.put(0);
            }
        }
        return jsonArray;
    }

    @NonNull
    private static JSONArray readCpuInfo() {
        JSONArray out = new JSONArray();
        try {
            String[] args = {"/system/bin/cat", "/proc/cpuinfo"};
            ProcessBuilder processBuilder = new ProcessBuilder(args);
            Process process = processBuilder.start();

            JSONObject curr = new JSONObject();
            Scanner scanner = new Scanner(process.getInputStream());

            // Each blank line closes the current block, so a last block with no trailing blank
            // line is never added to out.
            while (scanner.hasNextLine()) {
                String line = scanner.nextLine();
                if (line.isEmpty()) {
                    out.put(curr);
                    curr = new JSONObject();
                    continue;
                }

                String[] split = line.split(":");
                // Spaces in keys become underscores and values keep their leading space, so "model
                // name : X" becomes key model_name with value " X". A line with no colon maps to
                // an empty string, and text after a second colon is dropped.
                curr.put(split[0].trim().replace(" ", "_"), split.length == 1 ? "" : split[1]);
            }

            scanner.close();
        } catch (Exception ignored) {
        }

        return out;
    }

    /**
     * Extracts the mem, swap and tasks counts from top's header text. A line that doesn't match
     * leaves its object empty. Values stay strings and may carry a K suffix, e.g. "Tasks: 300
     * total, 2 running, ..." gives tasks.total "300".
     */
    private JSONObject parseTopHeader(String headerText) throws JSONException {
        Pattern memPattern = Pattern.compile("Mem: *([0-9K]+) *total, *([0-9K]+) *used, *([0-9K]+) *free, *([0-9K]+) *buffers", Pattern.CASE_INSENSITIVE);
        Pattern swapPattern = Pattern.compile("Swap: *([0-9K]+) *total, *([0-9K]+) *used, *([0-9K]+) *free, *([0-9K]+) *cached", Pattern.CASE_INSENSITIVE);
        Pattern threadPattern = Pattern.compile("Tasks: *([0-9]+) *total, *([0-9]+) *running, *([0-9]+) *sleeping, *([0-9]+) *stopped, *([0-9]+) *zombie", Pattern.CASE_INSENSITIVE);

        Matcher memmatcher = memPattern.matcher(headerText);
        Matcher swapmatcher = swapPattern.matcher(headerText);
        Matcher tasksMatcher = threadPattern.matcher(headerText);

        // Memory
        JSONObject memObject = new JSONObject();
        String[] memfields = {"total", "used", "free", "buffers"};
        if (memmatcher.find()) {
            for ( int i = 0; i<memfields.length; ++i) {
                memObject.put(memfields[i], headerText.substring(memmatcher.start(i+1), memmatcher.end(i+1)));
            }
        }

        // Swap
        JSONObject swapObject = new JSONObject();
        String[] swapfields = {"total", "used", "free", "cached"};
        if (swapmatcher.find()) {
            for ( int i = 0; i<swapfields.length; ++i) {
                swapObject.put(swapfields[i], headerText.substring(swapmatcher.start(i+1), swapmatcher.end(i+1)));
            }
        }

        // Threads
        JSONObject threadsObject = new JSONObject();
        String[] threadfields = {"total", "running", "sleeping", "stopped", "zombie"};
        if (tasksMatcher.find()) {
            for ( int i = 0; i<threadfields.length; ++i) {
                threadsObject.put(threadfields[i], headerText.substring(tasksMatcher.start(i+1), tasksMatcher.end(i+1)));
            }
        }

        JSONObject headersPart = new JSONObject();
        headersPart.put("mem", memObject);
        headersPart.put("swap", swapObject);
        headersPart.put("tasks", threadsObject);

        return headersPart;
    }

    /**
     * Maps the twelve regex groups of one top process row onto fields in order, or returns null
     * when the row doesn't match.
     */
    private JSONObject parseProcessLine(String line) throws JSONException {
        String[] fields = {"pid", "user", "pr", "ni", "virt", "res", "shr", "s", "cpu", "mem", "time", "cmd"};
        String regex = "([0-9]+) +([^ ]+) +([-0-9]+) +([-0-9]+) +(\\S+) +(\\S+) +(\\S+) +(\\S+) +([.0-9]+) +([.0-9]+) +([.:0-9]+) +(.+)";
        Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(line);
        JSONObject processObj = new JSONObject();

        if (matcher.find()) {
            for(int i = 0; i<fields.length; ++i) {
                processObj.put(fields[i], line.substring(matcher.start(i+1), matcher.end(i+1)));
            }
        } else {
            return null;
        }
        return processObj;
    }

    @NonNull
    private JSONObject collectTop() {
        JSONObject topObj = new JSONObject();
        try {
            String[] argv = {"sh", "-c", "top -m 1000 -d 1 -n 1"};
            Process proc = Runtime.getRuntime().exec(argv);
            InputStream output = proc.getInputStream();
            Scanner scanner = new Scanner(output);

            StringBuilder headerText = new StringBuilder();

            /// Read header
            while (scanner.hasNextLine()) {
                String line = scanner.nextLine();
                // Header lines are gathered until the column-title row, which is recognised by
                // PID, VSS or RSS; that row is consumed and not kept.
                if (line.contains("PID") || line.contains("VSS") || line.contains("RSS")) {
                    break;
                }
                headerText.append(line);
                headerText.append('\n');
            }

            // Read process lines
            JSONArray processArray = new JSONArray();
            final int LinesCount = 10;
            // At most ten lines after the title row are read, and rows that fail to parse are
            // skipped but still count toward the ten.
            for (int i = 1; i <= LinesCount && scanner.hasNextLine(); i++) {
                String line = scanner.nextLine();
                JSONObject processObj = parseProcessLine(line);
                if (processObj != null) {
                    processArray.put(processObj);
                }
            }
            scanner.close();

            // Parsing header fields
            JSONObject headersPart = parseTopHeader(headerText.toString().trim());

            // Fill return object
            topObj.put("header", headersPart);
            topObj.put("processes", processArray);

        } catch (Exception e) {
            return new JSONObject();
        }
        return topObj;
    }

    private static boolean isCpuDirectory(File pathname) {
        return Pattern.matches("cpu[0-9]+", pathname.getName());
    }

}
