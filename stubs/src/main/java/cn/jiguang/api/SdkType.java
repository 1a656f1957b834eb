/*
 * Stand-in for SdkType of the SDK maker's core library (JCore), which may not be used here:
 * the names under which an SDK registers its JAction with the core.
 */
package cn.jiguang.api;

public enum SdkType {
    JSHARE
}
