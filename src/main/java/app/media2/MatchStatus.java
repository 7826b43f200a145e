/*
 * Turns numeric status and period codes into short display labels. A code with no matching case
 * yields an empty string.
 */
package app.media2;

public class MatchStatus {
    public static String getStatusLabel(int status) {
        String label = "";

        switch (status) {
            case 2:
                label = "中场"; // 半场
                break;
            case 4:
                label = "加时";
                break;
            case 5:
                label = "点球";
                break;
            case -1:
                label = "完赛";
                break;
            case 0:
                label = "未";
                break;
            case -10:
                label = "取消";
                break;
            case -11:
                label = "待定";
                break;
            case -12:
                label = "腰斩";
                break;
            case -13:
                label = "中断";
                break;
            case -14:
                label = "推迟";
                break;
        }

        return label;
    }

    public static String getPeriodLabel(int period) {
        String label = "";

        // The default branch sits in the middle of the switch, but it only catches values that
        // match no case. The values -3, -4 and -5 therefore still get their own labels.
        switch (period) {
            case -1:
                label = "完赛";
                break;
            case -2:
                label = "待";
                break;
            case 0:
                label = "未";
                break;
            default:
                label = "";
                break;

            case -3:
                label = "断";
                break;
            case -4:
                label = "取消";
                break;
            case -5:
                label = "推迟";
                break;
        }

        // This second switch overrides the first for 1 to 7 and for 50, and other values keep the
        // first switch's result. Period 3 hits the first switch's default, giving an empty string,
        // and then becomes "3rd  ". Period -3 keeps its first-switch label, and period 8 stays
        // empty.
        switch (period) {
            case 1:
                label = "1st  ";
                break;
            case 2:
                label = "2nd  ";
                break;
            case 3:
                label = "3rd  ";
                break;
            case 4:
                label = "4th  ";
                break;
            case 5:
                // The values 5, 6 and 7 share one label. These labels carry two trailing spaces.
                label = "OT  ";
                break;
            case 6:
                label = "OT  ";
                break;
            case 7:
                label = "OT  ";
                break;
            case 50:
                label = "中场"; // 半场
                break;
        }

        return label;
    }
}
