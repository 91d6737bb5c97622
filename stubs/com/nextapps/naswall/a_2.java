// Stand-in for the NASWall SDK's ad info class (not served by any registry), under the names the
// app calls.
package com.nextapps.naswall;

public class a_2 {
    private final String title;
    private final String iconUrl;
    private final String missionText;
    private final int adPrice;
    private final int rewardPrice;
    private final String rewardUnit;
    final String url;
    final boolean ended;
    boolean joined;

    public a_2(String title, String iconUrl, String missionText, int adPrice, int rewardPrice, String rewardUnit,
               String url, boolean ended) {
        this.title = title;
        this.iconUrl = iconUrl;
        this.missionText = missionText;
        this.adPrice = adPrice;
        this.rewardPrice = rewardPrice;
        this.rewardUnit = rewardUnit;
        this.url = url;
        this.ended = ended;
    }

    /** Title. */
    public String k() {
        return title;
    }

    /** Icon URL. */
    public String d() {
        return iconUrl;
    }

    /** Mission text. */
    public String f() {
        return missionText;
    }

    /** Ad price. */
    public int b() {
        return adPrice;
    }

    /** Reward price. */
    public int h() {
        return rewardPrice;
    }

    /** Reward unit. */
    public String i() {
        return rewardUnit;
    }
}
