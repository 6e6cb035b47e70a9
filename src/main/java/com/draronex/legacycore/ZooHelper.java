/*
 * Decides from a product banner and a VCI type code whether the Zoo feature applies.
 * modelSupportZoo uppercases the banner and dispatches to a per-model check. Every path ends in
 * either the common type set or the smaller st100 set. The other model sets are fixed lists of
 * type codes, each a subset of the common set.
 */
package com.draronex.legacycore;

/**
 *@Description 根据VCIType判断产品是否需要Zoo功能
 */
public class ZooHelper {

    /**
     * 根据产品型号和VCI类型判断是否需要Zoo功能
     * @param banner 产品型号
     * @param vciType
     * @return
     */
    public static boolean modelSupportZoo(String banner, int vciType){
        // banner must be non-null; uppercasing makes the match case-insensitive, so "gt" matches
        // "GT".
        banner = banner.toUpperCase();
        // These four banners, and the banner in the later elite branch, reach commonModelNeedZoo,
        // giving the same answer as an unmatched banner.
        if("GT".equals(banner) || "G2T".equals(banner) || "NITRO".equals(banner) || "NITROHDT".equals(banner)){
            return gtAndNitroModelNeedZoo(vciType);
        } else if("ST100".equals(banner)){
            // Uses the smaller set, so 0x81 is true for other banners but false here.
            return st100ModelNeedZoo(vciType);
        } else if("H6ELITE".equals(banner)){
            return h6eliteModelNeedZoo(vciType);
        }
        return commonModelNeedZoo(vciType);
    }

    /**
     * vci类型校验
     * @param vciType
     * @return
     */
    private static boolean gtAndNitroModelNeedZoo(int vciType){
        return commonModelNeedZoo(vciType);
    }

    /**
     * Same result as the common set.
     */
    private static boolean h6ProMasterModelNeedZoo(int vciType){
        return  commonModelNeedZoo(vciType);
    }

    private static boolean h6eliteModelNeedZoo(int vciType) {
        return commonModelNeedZoo(vciType);
    }

    /**
     * Shares the st100 set.
     */
    private static boolean ps70proenModelNeedZoo(int vciType){
        return st100ModelNeedZoo(vciType);
    }

    /**
     * 普通产品对应的VCI类型
     * @param vciType vci类型
     * @return
     */
    private static boolean commonModelNeedZoo(int vciType) {
        // Holds 32 accepted codes; any other value, including negatives, falls through with false.
        // 0x38, 0x3A, 0x3C, 0x40, 0x4C and 0x5C appear in every set in this class.
        boolean bRet = false;
        switch (vciType) {
            case 0x81:
            case 0x82:
            case 0x83:
            case 0x84:
            case 0x85:
            case 0x86:
            case 0x87:
            case 0x88:
            case 0x89:
            case 0x8A:
            case 0x8B:
            case 0x8C:
            case 0x4A:
            case 0x4B:
            case 0x4C:
            case 0x92:
            case 0x9C:
            case 0x9D:
            case 0x90:
            case 0x91:
            case 0x7E:
            case 0x38:
            case 0x3A:
            case 0x3C:
            case 0x40:
            case 0x5C:
            case 0x70:
            case 0x7A:
            case 0x7C:
            case 0x8E:
            case 0x98:
            case 0x9A:
                bRet = true;
                break;
        }
        return bRet;
    }

    /**
     * H6DPro支持的VCI
     */
    private static boolean h6DProModelNeedZoo(int vciType) {
        // 18 codes, all also in the common set.
        boolean bRet = false;
        switch (vciType) {
            case 0x4A:
            case 0x4C:
            case 0x7A:
            case 0x7C:
            case 0x87:
            case 0x88:
            case 0x8A:
            case 0x8C:
            case 0x89:
            case 0x8E:
            case 0x38:
            case 0x40:
            case 0x5C:
            case 0x9A:
            case 0x9C:
            case 0x9D:
            case 0x3A:
            case 0x3C:
                bRet = true;
                break;
            default:
                break;
        }
        return bRet;
    }

    /**
     * H6支持的VCI
     */
    private static boolean h6ModelNeedZoo(int vciType) {
        // 13 codes, all also in the common set.
        boolean bRet = false;
        switch (vciType) {
            case 0x4C:
            case 0x38:
            case 0x40:
            case 0x5C:
            case 0x9C:
            case 0x9D:
            case 0x3A:
            case 0x3C:
            case 0x4A:
            case 0x4B:
            case 0x81:
            case 0x82:
            case 0x83:
                bRet = true;
                break;
            default:
                break;
        }
        return bRet;
    }

    /**
     * H6PRO支持的VCI
     */
    private static boolean h6ProModelNeedZoo(int vciType) {
        // 9 codes, all also in the common set.
        boolean bRet = false;
        switch (vciType) {
            case 0x81:
            case 0x82:
            case 0x38:
            case 0x40:
            case 0x5C:
            case 0x7C:
            case 0x3A:
            case 0x3C:
            case 0x4C:
                bRet = true;
                break;
            default:
                break;
        }
        return bRet;
    }

    /**
     * ST100支持的VCI
     */
    private static boolean st100ModelNeedZoo(int vciType) {
        // 7 codes: the six shared by every set plus 0x83.
        boolean bRet = false;
        switch (vciType) {
            case 0x38:
            case 0x40:
            case 0x5C:
            case 0x3A:
            case 0x3C:
            case 0x4C:
            case 0x83:
                bRet = true;
                break;
            default:
                break;
        }
        return bRet;
    }
}
