// Stand-in for Crashlytics, the crash-report service's kit, which no registry here serves: it reports nothing.
package com.crashlytics.android;

public class Crashlytics {
}
