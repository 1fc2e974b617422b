/*
 * Pairs a candidate column shift with how many nearly matching pixels it produced.
 */
package kr.co.zenvonex.stereogram_viewer;

public class DarkPixelInfo {
    int offset;
    int darkPixelCount;
    public DarkPixelInfo(int offset, int darkPixelCount) {
        this.offset = offset;
        this.darkPixelCount = darkPixelCount;
    }

}
