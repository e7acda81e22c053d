/*
 * Stand-in for the Xposed framework's API: what the framework hands a module about the package it
 * is loading.
 */
package de.robv.android.xposed.callbacks;

public abstract class XC_LoadPackage {
    public static class LoadPackageParam {
        public String packageName;
        public String processName;
        public ClassLoader classLoader;
    }
}
