package com.raltatia.datacollection.device;

public class LibraryChecker {

    /**
     * True only if constructing the library class completes. Any Exception thrown, or the class
     * missing at run time, is logged and reported as false.
     */
    public static boolean areRequiredLibrariesPresent() {
        boolean areRequiredLibraiesPresent = false;

        try {

            // Check if a class from the 3rd party library can be instantiated
            new com.b.a.a.b_2();

            areRequiredLibraiesPresent = true;

        } catch (Exception | NoClassDefFoundError e) {
            Logger.log("RequiredLibrariesChecker", e);
        }

        return areRequiredLibraiesPresent;
    }
}
