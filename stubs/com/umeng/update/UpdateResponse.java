// Stand-in for Umeng's update SDK: the latest release as the update service describes it.
package com.umeng.update;

public class UpdateResponse {
    public String version;
    public String updateLog;
    /** Where the release file is downloaded from. */
    public String path;
    public int versionCode;
}
