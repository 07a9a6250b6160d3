/*
 * print only records the job name and returns null, whereas PrintManager itself would drive the
 * adapter to print.
 */
package com.telmevio.free.lawinfo.stubs;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device's print service: under Robolectric no print service stands behind
 * PrintManager, so this shadow keeps the name of each job handed to print().
 */
@Implements(PrintManager.class)
public class ShadowPrintManager {

    private static final List<String> JOB_NAMES = new ArrayList<>();

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
        JOB_NAMES.add(printJobName);
        return null;
    }

    public static List<String> getJobNames() {
        return JOB_NAMES;
    }

    @Resetter
    public static void reset() {
        JOB_NAMES.clear();
    }
}
