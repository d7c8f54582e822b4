/*
 * Holds byte counts for internal and external storage, which DeviceUtil.getDeviceSpace fills in.
 * It turns totals, free space and used space (total minus free) into short strings with two
 * decimals and a unit letter.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.utils;

import java.text.DecimalFormat;

public class DeviceSpace {
    /**
     * Unit steps in bytes, used by sizeStr both as thresholds and as divisors.
     */
    private double K = 1024;
    private double M = 1024 * K;
    private double G = 1024 * M;
    public long internalTotalSize = 0;
    public long internalAvailSize = 0;
    public long externalTotalSize = 0;
    public long externalAvailSize = 0;

    public String internalTotalSizeStr() {
        return sizeStr(internalTotalSize);
    }

    public String internalAvailSizeStr() {
        return sizeStr(internalAvailSize);
    }

    public String internalUsedSizeStr() {
        return sizeStr(internalTotalSize - internalAvailSize);
    }

    public String externalTotalSizeStr() {
        return sizeStr(externalTotalSize);
    }

    public String externalAvailSizeStr() {
        return sizeStr(externalAvailSize);
    }

    public String externalUsedSizeStr() {
        return sizeStr(externalTotalSize - externalAvailSize);
    }

    /**
     * Picks the largest unit that the size strictly exceeds: 1536 gives 1.50K, while exactly 1024
     * is not above K and prints as 1024.00B. The #.00 pattern drops a leading zero, so 0 prints as
     * .00B.
     */
    private String sizeStr(long theSize) {
        DecimalFormat formatter = new DecimalFormat("#.00");
        StringBuilder sb = new StringBuilder();
        if (theSize > G) {
            double size = theSize / G;
            String sizeStr = formatter.format(size);
            sb.append(sizeStr).append("G");
        } else if (theSize > M) {
            double size = theSize / M;
            String sizeStr = formatter.format(size);
            sb.append(sizeStr).append("M");
        } else if (theSize > K) {
            double size = theSize / K;
            String sizeStr = formatter.format(size);
            sb.append(sizeStr).append("K");
        } else {
            double size = theSize;
            String sizeStr = formatter.format(size);
            sb.append(sizeStr).append("B");
        }
        return sb.toString();
    }
}
